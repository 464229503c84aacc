/*
 * Builds the post composer, pairing a text field with a four-column media grid and a folder list.
 * Once the storage permission is held, a background task collects media, groups them by folder and
 * hands the lists to the UI thread, where entry 0 is shown. paths and folderMedia are parallel
 * lists indexed by the position the folder list reports. Posting sends token, uid, text and each
 * selected file, shows a spinner, and back on the UI thread either re-enables the button after a
 * failure or returns the result and finishes.
 */
package im.weshine.stickers.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.bean.GalleryPathBean;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.adapter.gallery.GalleryAdapter;
import im.weshine.stickers.ui.adapter.gallery.GalleryPathAdapter;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a post: text plus up to nine of the device's images, GIFs and videos, picked in a
 * numbered multi-select grid with a folder switcher. The post goes to /v3.0/post as multipart;
 * on success the server's JSON of the created post is returned as "server_result".
 *
 * Media come from MediaStore, newest first; where no media provider answers or it lists none,
 * the DCIM and Pictures folders are scanned.
 */
public class PostActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result extra key; its value is the created post's data as a JSON string.
     */
    private static final String SERVER_RESULT = "server_result";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_STORAGE = 1;
    /**
     * Passed to the grid adapter as its selection limit.
     */
    private static final int MAX_COUNT = 9;
    /**
     * Folder levels below DCIM or Pictures that scanFolders descends: with 4, a file in
     * DCIM/a/b/c/d is found, one in DCIM/a/b/c/d/e is not.
     */
    private static final int SCAN_DEPTH = 4;

    private EditText postEdit;
    private TextView folderText;
    private View postButton;
    private RecyclerView pathList;
    private GalleryAdapter galleryAdapter;
    private GalleryPathAdapter pathAdapter;
    /**
     * Replaced as a whole on the UI thread once loading finishes, never changed in place.
     */
    private ArrayList<GalleryPathBean> paths = new ArrayList<>();
    // The media of each entry of paths, in the same order; entry 0 is every medium.
    private ArrayList<ArrayList<CustomGalleryBean>> folderMedia = new ArrayList<>();
    /**
     * Kept so onDestroy can cancel a post still in flight.
     */
    private HttpRequest<JsonElement> postRequest;

    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PostActivity.class),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        postEdit = (EditText) findViewById(R.id.edit_post);
        folderText = (TextView) findViewById(R.id.text_folder);
        postButton = findViewById(R.id.btn_post);
        pathList = (RecyclerView) findViewById(R.id.list_path);
        RecyclerView galleryList = (RecyclerView) findViewById(R.id.list_gallery);
        findViewById(R.id.btn_back).setOnClickListener(this);
        folderText.setOnClickListener(this);
        postButton.setOnClickListener(this);

        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setMultiSelect(true);
        galleryAdapter.setMaxCount(MAX_COUNT);
        // Each tap is forwarded to toggleSelect, so selection state lives only in the adapter.
        galleryAdapter.setOnItemSelectListener(new GalleryAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelect(View view, int position, boolean multiSelectMode) {
                galleryAdapter.toggleSelect(view, position);
            }
        });
        galleryList.setLayoutManager(new GridLayoutManager(this, 4));
        galleryList.setAdapter(galleryAdapter);

        pathAdapter = new GalleryPathAdapter(this);
        pathAdapter.setOnPathClickListener(new GalleryPathAdapter.OnPathClickListener() {
            @Override
            public void onPathClick(int position) {
                showFolder(position);
            }
        });
        pathList.setLayoutManager(new LinearLayoutManager(this));
        pathList.setAdapter(pathAdapter);

        // Media load at once when permission is already held; otherwise onRequestPermissionsResult
        // starts the load.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadMedia();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadMedia();
            } else {
                // On denial nothing is loaded, so the grid and folder list stay empty.
                ToastUtils.show(R.string.web_post_no_permission);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.text_folder:
                // The folder label toggles the folder list open and closed.
                pathList.setVisibility(pathList.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                break;
            case R.id.btn_post:
                post();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder list; only the next back leaves with RESULT_CANCELED.
        if (pathList.getVisibility() == View.VISIBLE) {
            pathList.setVisibility(View.GONE);
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling suppresses the callback, so onPosted is not started for a destroyed activity.
        if (postRequest != null) {
            postRequest.cancel();
        }
        super.onDestroy();
    }

    private void showFolder(int position) {
        // Ignores positions outside the current folder list.
        if (position < 0 || position >= paths.size()) {
            return;
        }
        // The same index into both parallel lists keeps the grid and the label on one folder.
        galleryAdapter.setBeans(folderMedia.get(position));
        folderText.setText(paths.get(position).path);
        pathList.setVisibility(View.GONE);
    }

    private void loadMedia() {
        // Queries and file scans run off the main thread; only the final swap of lists happens on
        // the UI thread.
        ThreadUtils.runInBackground(new UiTask() {
            @Override
            public void run() {
                ArrayList<CustomGalleryBean> media = queryMediaStore();
                if (media == null || media.isEmpty()) {
                    media = scanFolders();
                }
                // Folders in order of their newest medium; entry 0 holds every medium.
                LinkedHashMap<String, ArrayList<CustomGalleryBean>> folders = new LinkedHashMap<>();
                for (CustomGalleryBean bean : media) {
                    // The grouping key is the parent directory: /DCIM/Camera/a.jpg,
                    // /Pictures/b.png and /DCIM/Camera/c.mp4 give /DCIM/Camera with two media and
                    // /Pictures with one.
                    String folder = new File(bean.path).getParent();
                    ArrayList<CustomGalleryBean> list = folders.get(folder);
                    if (list == null) {
                        list = new ArrayList<>();
                        folders.put(folder, list);
                    }
                    list.add(bean);
                }
                final ArrayList<GalleryPathBean> newPaths = new ArrayList<>();
                final ArrayList<ArrayList<CustomGalleryBean>> newMedia = new ArrayList<>();
                // The all-media entry is added first so it is index 0; with the example above the
                // list becomes All (3), /DCIM/Camera (2), /Pictures (1).
                newPaths.add(pathBean(getString(R.string.web_post_all_media), media));
                newMedia.add(media);
                for (Map.Entry<String, ArrayList<CustomGalleryBean>> entry : folders.entrySet()) {
                    newPaths.add(pathBean(entry.getKey(), entry.getValue()));
                    newMedia.add(entry.getValue());
                }
                ThreadUtils.runOnUiThread(new UiTask() {
                    @Override
                    public void run() {
                        // Skips the update when the activity is closing by the time the background
                        // work is done.
                        if (isFinishing()) {
                            return;
                        }
                        // Both lists are swapped together so their indices stay aligned for
                        // showFolder.
                        paths = newPaths;
                        folderMedia = newMedia;
                        pathAdapter.setPaths(newPaths);
                        // Each load opens on the all-media entry.
                        showFolder(0);
                    }
                });
            }
        });
    }

    /**
     * Summarises a folder: its name, a cover taken from its first and so newest medium, and its
     * count.
     */
    private static GalleryPathBean pathBean(String path, List<CustomGalleryBean> media) {
        GalleryPathBean bean = new GalleryPathBean();
        bean.path = path;
        // An empty list, as when no media were found at all, gives no cover.
        bean.coverPath = media.isEmpty() ? null : media.get(0).path;
        bean.imageCount = media.size();
        return bean;
    }

    /**
     * Images (GIFs among them) and videos from MediaStore, newest first; null when no media
     * provider answers.
     */
    private ArrayList<CustomGalleryBean> queryMediaStore() {
        // The Files table holds images and videos in one query, so one sort gives a mixed list
        // newest first.
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION};
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] args = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        Cursor cursor;
        try {
            cursor = getContentResolver().query(uri, projection, selection, args,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A null cursor means no provider answered, which the caller handles the same way as a
        // thrown exception.
        if (cursor == null) {
            return null;
        }
        ArrayList<CustomGalleryBean> media = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file no longer exists on disk are skipped.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                String mime = cursor.getString(1);
                int kind = mime == null ? Math.max(0, kindOf(path))
                        : "image/gif".equals(mime) ? 1 : mime.startsWith("video/") ? 2 : 0;
                // Column indices follow the projection: 2 is the size, 3 the duration.
                media.add(galleryBean(path, kind, cursor.getLong(2), cursor.getLong(3)));
            }
        } finally {
            cursor.close();
        }
        return media;
    }

    /**
     * Media files under DCIM and Pictures, newest first.
     */
    private ArrayList<CustomGalleryBean> scanFolders() {
        ArrayList<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files,
                SCAN_DEPTH);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                files, SCAN_DEPTH);
        // Sorted by last-modified time, newest first, to match the MediaStore order.
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<CustomGalleryBean> media = new ArrayList<>();
        for (File file : sorted) {
            int kind = kindOf(file.getName());
            // Only videos are opened to read a duration; images and GIFs get 0.
            long duration = kind == 2 ? videoDuration(file.getAbsolutePath()) : 0;
            media.add(galleryBean(file.getAbsolutePath(), kind, file.length(), duration));
        }
        return media;
    }

    private static void collect(File dir, List<File> files, int depth) {
        File[] children = dir == null ? null : dir.listFiles();
        // A missing or unreadable directory lists as null and is skipped; a depth below 0 stops
        // the descent.
        if (children == null || depth < 0) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Folders whose name starts with a dot are skipped; files starting with a dot are
                // still checked by extension.
                if (!child.getName().startsWith(".")) {
                    collect(child, files, depth - 1);
                }
            } else if (kindOf(child.getName()) >= 0) {
                // Only files with a known media extension are collected.
                files.add(child);
            }
        }
    }

    // 0 image, 1 GIF, 2 video, -1 neither, by file extension.
    private static int kindOf(String name) {
        // Locale.US keeps lower-casing independent of the device language.
        String lower = name.toLowerCase(Locale.US);
        int dot = lower.lastIndexOf('.');
        // Takes the text after the last dot: IMG.JPG gives jpg (0), clip.tar.gz gives gz (-1), and
        // README has no dot and gives -1.
        String ext = dot < 0 ? "" : lower.substring(dot + 1);
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
            case "bmp":
                return 0;
            case "gif":
                return 1;
            case "mp4":
            case "3gp":
            case "mkv":
            case "webm":
            case "mov":
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Returns the duration in milliseconds as stored in the metadata, or 0 when it is missing or
     * unparsable or the file cannot be read.
     */
    private static long videoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // release() is wrapped so a failure there cannot replace the value already
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static CustomGalleryBean galleryBean(String path, int kind, long fileSize,
                                                 long duration) {
        CustomGalleryBean bean = new CustomGalleryBean();
        bean.path = path;
        bean.kind = kind;
        bean.duration = duration;
        bean.fileSize = fileSize;
        return bean;
    }

    private void post() {
        // Text is trimmed, so whitespace-only text counts as empty.
        String text = postEdit.getText().toString().trim();
        ArrayList<CustomGalleryBean> selected = galleryAdapter.getSelectedBeans();
        // A post needs text or at least one medium; with neither, a toast is shown and nothing is
        // sent.
        if (text.isEmpty() && (selected == null || selected.isEmpty())) {
            ToastUtils.show(R.string.web_post_empty);
            return;
        }
        // Disabled until the call ends, so a second tap cannot send the post twice; only a failure
        // enables it again.
        postButton.setEnabled(false);
        showLoading();
        // The multipart type is only used when files are added; with no files HttpRequest sends a
        // url-encoded body. JsonElement keeps the server's data as raw JSON.
        postRequest = new HttpRequest<JsonElement>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/post").buildUrl())
                .setMethod("POST")
                .setContentType("multipart/form-data")
                .setResponseType(new TypeToken<BaseBean<JsonElement>>() {
                }.getType())
                .param("token", AccountManager.getToken())
                .param("uid", AccountManager.getUid())
                .param("text", text);
        if (selected != null) {
            for (CustomGalleryBean bean : selected) {
                // Every selected file goes under the same field name, file, as its own part.
                postRequest.addFile("file", bean.path);
            }
        }
        postRequest.setCallback(new HttpRequest.HttpCallback<JsonElement>() {
            @Override
            public void onFailure(Exception e) {
                onPosted(null);
            }

            @Override
            public void onSuccess(JsonElement data, BaseBean.Pagination pagination) {
                // Missing or JSON-null data is treated like a failure.
                onPosted(data == null || data.isJsonNull() ? null : data.toString());
            }
        }).execute();
    }

    // Called on the request's thread; a null result means the post failed.
    private void onPosted(final String serverResult) {
        // Callbacks arrive on a pool thread, so all view work is posted to the UI thread.
        ThreadUtils.runOnUiThread(new UiTask() {
            @Override
            public void run() {
                // A closing activity gets no toast, spinner change or result.
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                if (serverResult == null) {
                    postButton.setEnabled(true);
                    ToastUtils.show(R.string.web_post_failed);
                    return;
                }
                ToastUtils.show(R.string.web_post_success);
                // The data goes back as JSON text under server_result before the screen closes.
                setResult(RESULT_OK, new Intent().putExtra(SERVER_RESULT, serverResult));
                finish();
            }
        });
    }
}
