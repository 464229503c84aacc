/*
 * Routes a ShareContent to the target named by its shareMethod: WeChat chat or timeline, a WeChat
 * mini program, QQ, QZone, DingTalk, or saving an image or video to the download folder. Reporting
 * is also routed here and may ask the user to log in first. shareContent is the entry point: it
 * logs a custom stat event and handles the methods that need no local image. Otherwise it makes
 * sure the image at imageUrl exists at its mapped local path before dispatchByPlatform calls the
 * sender for that platform. getShareUrl is the one mapping from a remote URL to that path, so the
 * senders, downloadImage and fetchAndShare all read and write the same file. The QQ and WeChat API
 * objects are static and created lazily, and one static QQ listener serves every QQ and QZone
 * share.
 */
package im.weshine.stickers.c;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import im.weshine.gif.R;
import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileNameUtils;
import im.weshine.stickers.util.FileUtil;
import im.weshine.stickers.util.ImageLoader;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.dialog.ReportDialog;
import im.weshine.stickers.ui.service.DownloadVideoService;
import im.weshine.stickers.wxapi.WXEntryActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class ShareHelper {
    /**
     * Set on the first getTencent call. The QQ and QZone senders call getTencent and then read
     * this field directly.
     */
    private static Tencent tencentApi;

    /**
     * Builds the instance with the application context on the first call and returns the same
     * object on every later call.
     */
    public static Tencent getTencent() {
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", GifApplication.getApp());
        }
        return tencentApi;
    }

    /**
     * The key is appended as-is to the end of a fixed query string. Returns true when
     * startActivity does not throw. If it throws, for example because no installed app handles the
     * scheme, it shows a toast and returns false.
     */
    public static boolean openQqQrPage(Activity activity, String key) {

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?" +
                "url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            ToastUtils.show("请安装最新版qq");
            return false;
        }

    }

    /**
     * Stays null until getWxApi first runs initWxApi.
     */
    private static IWXAPI wxApi;

    /**
     * 获取微信api
     */
    public static IWXAPI getWxApi() {
        if (wxApi == null) {
            initWxApi();
        }
        return wxApi;
    }

    /**
     * Registers the app id right after creating the API, so every later sendReq goes through a
     * registered instance.
     */
    private static void initWxApi() {

        wxApi = WXAPIFactory.createWXAPI(GifApplication.getApp(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * 分享给微信好友或微信朋友圈
     */
    private static void shareToWeChat(ShareContent shareContent) {
        if (getWxApi() == null || !wxApi.isWXAppInstalled()) {
            ToastUtils.show("请安装最新版微信");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = shareContent.shareMethod.equals("WeChatTimeline") ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        String path = getShareUrl(shareContent.imageUrl);
        sendWeChatMessage(path, shareContent, req);
    }

    /**
     * 启动小程序
     */
    private static void launchMiniProgram(ShareContent content) {
        if (getWxApi() == null || !wxApi.isWXAppInstalled()) {
            ToastUtils.show("请安装最新版微信");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        if (!TextUtils.isEmpty(content.contentId)) {
            req.path = String.format(GifApplication.getApp()
                    .getString(R.string.start_sp_pages_detail), content.contentId, GifApplication.getApp().getPackageName());
        }
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(req);
    }

    /**
     * 把网络地址映射为本地缓存路径
     *
     * @return 返回全路径
     */
    public static String getShareUrl(String imgPath) {
        String pathName = imgPath;
        if (TextUtils.isEmpty(pathName)) {
            pathName = null;
        } else if (pathName.startsWith("http://") || pathName.startsWith
                ("https://")) {
            StringBuffer imgNameBuffer = new StringBuffer(AppConstants.cacheDir);
            imgNameBuffer.append("/share/");
            imgNameBuffer.append(FileNameUtils.toFileName(pathName));
            pathName = imgNameBuffer.toString();
        }
        return pathName;
    }

    private static String getFileSuffix(String imgUrl) {
        String suffix;
        if (TextUtils.isEmpty(imgUrl)) {
            suffix = ".gif";
        } else {
            if (imgUrl.contains("/")) {
                imgUrl = imgUrl.substring(imgUrl.lastIndexOf('/'));
            }
            if (imgUrl.contains(".")) {
                suffix = imgUrl.substring(imgUrl.lastIndexOf('.'));
                // The pattern accepts any one character followed by word characters, such as
                // ".png". Anything else is cut at the first '!', then '?', then '|', so
                // ".jpg!thumb" becomes ".jpg".
                if (!suffix.matches("^.\\w+$")) {
                    if (suffix.contains("!")) {
                        suffix = suffix.substring(0, suffix.indexOf('!'));
                    }
                    if (suffix.contains("?")) {
                        suffix = suffix.substring(0, suffix.indexOf('?'));
                    }
                    if (suffix.contains("|")) {
                        suffix = suffix.substring(0, suffix.indexOf('|'));
                    }
                }
            } else {
                suffix = ".gif";
            }
        }
        return suffix;
    }

    /**
     * For "image" content, a chat share whose imageUrl is null or contains ".gif" goes out as an
     * emoji object built from the local file. A timeline share, or a chat share of a non-gif
     * image, goes out as an image object. Examples: WeChatSession with ".../a.gif" sends an emoji;
     * WeChatTimeline with the same URL sends an image.
     */
    private static void sendWeChatMessage(String pathName, ShareContent shareContent,
                                          SendMessageToWX.Req req) {
        WXMediaMessage msg;
        WXMediaMessage.IMediaObject mediaObject;
        switch (shareContent.contentType) {
            case "image":
                if (!"WeChatTimeline".equals(shareContent.shareMethod) && (shareContent
                        .imageUrl == null || shareContent.imageUrl.contains(".gif"))) {
                    mediaObject = new WXEmojiObject();
                    ((WXEmojiObject) mediaObject).setEmojiPath(pathName);
                } else {
                    mediaObject = new WXImageObject();
                    ((WXImageObject) mediaObject).setImagePath(pathName);
                }
                msg = new WXMediaMessage(mediaObject);
                break;
            // Web and app shares link to targetUrl. An empty title or summary is replaced with the
            // fixed default text.
            case "web":
            case "app":
                mediaObject = new WXWebpageObject(shareContent.targetUrl);
                msg = new WXMediaMessage(mediaObject);
                msg.title = TextUtils.isEmpty(shareContent.title) ? "闪萌" : shareContent.title;
                msg.description = TextUtils.isEmpty(shareContent.summary) ? "闪萌" : shareContent.summary;
                break;
            default:
                mediaObject = new WXImageObject();
                msg = new WXMediaMessage(mediaObject);
                break;
        }
        // Installed before sendReq, so the result callback delivered through WXEntryActivity shows
        // the matching toast for this share.
        WXEntryActivity.setShareListener(new WXEntryActivity.ShareListener() {
            @Override
            public void onSuccess(String message) {
                ToastUtils.show("分享成功");
            }

            @Override
            public void onFailure() {
                ToastUtils.show("分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.show(GifApplication.getApp().getResources().getString(R
                        .string.cancel_share));
            }
        });

        // The thumbnail is always decoded from the mapped local path of imageUrl, even for web
        // shares. That file should therefore exist before this runs, which the caching in
        // shareContent and fetchAndShare provides. It is scaled to 100 by 100 pixels.
        msg.setThumbImage(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(getShareUrl
                (shareContent.imageUrl)), 100, 100));

        req.message = msg;
        getWxApi().sendReq(req);
    }

    /**
     * Publishes a one-item list holding the local mapped path, with request type 3 and the app
     * name.
     */
    private static void shareImageToQZone(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencentApi == null) {
            ToastUtils.show("请安装最新版qq");
            return;
        }
        final Bundle bundle = new Bundle();
        String filePath = getShareUrl(shareContent.imageUrl);
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(filePath);

        bundle.putInt("req_type", 3);
        bundle.putStringArrayList("imageUrl", imageUrls);
        bundle.putString("appName", activity.getResources().getString(R.string
                .app_name));
        // The posted task reads the static qqListener field when it runs. Creating the listener
        // here, before posting, means that read finds a listener.
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                tencentApi.publishToQzone(activity, bundle, qqListener);
            }
        });
    }

    /**
     * For video media, the image list holds the local mapped path, which addVideoWatermark may
     * have rewritten with an overlay. Any other media type uses the remote imageUrl.
     */
    private static void shareWebToQZone(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencentApi == null) {
            ToastUtils.show("请安装最新版qq");
            return;
        }
        final Bundle bundle = new Bundle();
        ArrayList<String> imageUrls = new ArrayList<>();
        if ("video".equalsIgnoreCase(shareContent.mediaType)) {
            imageUrls.add(getShareUrl(shareContent.imageUrl));
        } else {
            imageUrls.add(shareContent.imageUrl);
        }
        // The bundle is filled only for "web" and "app". An empty title or summary gets the
        // default text, and an empty targetUrl falls back to imageUrl.
        switch (shareContent.contentType) {
            case "web":
            case "app":
                bundle.putInt("req_type", 1);
                bundle.putStringArrayList("imageUrl", imageUrls);
                bundle.putString("title", TextUtils.isEmpty(shareContent.title) ? "闪萌" :
                        shareContent.title);
                bundle.putString("summary", TextUtils.isEmpty(shareContent.summary) ? "闪萌" :
                        shareContent.summary);
                bundle.putString("targetUrl", TextUtils.isEmpty
                        (shareContent.targetUrl) ? shareContent.imageUrl : shareContent.targetUrl);
                bundle.putString("appName", GifApplication.getApp().getResources()
                        .getString(R.string.app_name));
                break;
        }
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                tencentApi.shareToQzone(activity, bundle, qqListener);
            }
        });
    }


    /**
     * One listener is shared by all QQ and QZone shares. Each callback sets it back to null, so
     * the next share builds a fresh one through initQqListener.
     */
    public static IUiListener qqListener;

    /**
     * Each of the three callbacks shows its toast and clears the shared field.
     */
    private static void initQqListener() {
        qqListener = new IUiListener() {

            @Override
            public void onComplete(Object response) {
                ToastUtils.show("分享成功");
                qqListener = null;
            }

            @Override
            public void onError(UiError e) {
                ToastUtils.show("分享失败");
                qqListener = null;
            }

            @Override
            public void onCancel() {
                ToastUtils.show(GifApplication.getApp().getResources().getString(R.string
                        .cancel_share));
                qqListener = null;
            }
        };
    }

    /**
     * For "image" content, sends the local mapped path with request type 5. For "web", it applies
     * the same defaults as QZone and uses the local, possibly watermarked, thumbnail for video or
     * the remote imageUrl otherwise. For "app", the fields are copied without defaults.
     */
    public static void shareToQQ(final Activity activity, ShareContent shareContent) {
        getTencent();
        if (tencentApi == null) {
            ToastUtils.show("请安装最新版qq");
            return;
        }
        final Bundle bundle = new Bundle();
        String imgPath = getShareUrl(shareContent.imageUrl);
        switch (shareContent.contentType) {
            case "image":
                bundle.putInt("req_type", 5);
                bundle.putString("imageLocalUrl",
                        imgPath);
                bundle.putString("appName", activity.getResources().getString(R.string
                        .app_name));
                break;
            case "web":
                bundle.putInt("req_type", 1);
                bundle.putString("title", TextUtils.isEmpty(shareContent.title) ? "闪萌" :
                        shareContent.title);
                bundle.putString("summary", TextUtils.isEmpty(shareContent.summary) ? "闪萌" :
                        shareContent.summary);
                bundle.putString("targetUrl", TextUtils.isEmpty
                        (shareContent.targetUrl) ? shareContent.imageUrl : shareContent.targetUrl);
                if ("video".equals(shareContent.mediaType)) {
                    bundle.putString("imageLocalUrl", getShareUrl(shareContent.imageUrl));
                } else {
                    bundle.putString("imageUrl", shareContent.imageUrl);
                }
                bundle.putString("appName", activity.getResources().getString(R.string
                        .app_name));
                bundle.putInt("cflag", 404);
                break;
            case "app":
                bundle.putInt("req_type", 1);
                bundle.putString("title", shareContent.title);
                bundle.putString("summary", shareContent.summary);
                bundle.putString("targetUrl", shareContent.targetUrl);
                bundle.putString("imageUrl", shareContent.imageUrl);
                bundle.putString("appName", activity.getResources().getString(R.string
                        .app_name));
                break;
        }
        if (qqListener == null) {
            initQqListener();
        }
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                tencentApi.shareToQQ(activity, bundle, qqListener);
            }
        });
    }

    private static void shareToWeiBo(final Activity activity, ShareContent shareContent) {
    }

    /**
     * Public entry point. Nothing happens when shareMethod is empty. A null contentType or
     * targetUrl is tracked as "", because Properties is a Hashtable and setProperty throws on null
     * values.
     */
    public static void shareContent(final Activity activity, final ShareContent content) {
        if (!TextUtils.isEmpty(content.shareMethod)) {
            Properties props = new Properties();
            props.setProperty("shareMethodType", content.shareMethod);
            props.setProperty("shareContentType", TextUtils.isEmpty(content.contentType) ? "" : content.contentType);
            props.setProperty("shareContent", TextUtils.isEmpty(content.targetUrl) ? "" : content.targetUrl);
            StatService.trackCustomKVEvent(GifApplication.getApp(), "分享", props);
            // The checks run in this order: mini program, DingTalk, saving to storage, report, and
            // then every other method through the local image cache. DingTalk and the mini program
            // skip the cache because they do not read the local file. "store" with an empty
            // downloadUrl falls through to the last branch and ends in downloadImage via
            // dispatchByPlatform.
            if ("small_program".equals(content.shareMethod)) {
                launchMiniProgram(content);
            } else if (content.shareMethod.equals("DingTalk")) {
                shareToDingTalk(activity, content);
            } else if (content.shareMethod.equals("StoreVideo") || (content.shareMethod.equals("store")
                    && !TextUtils.isEmpty(content.downloadUrl))) {
                saveImageToSd(activity, content);
            } else if (content.shareMethod.equals("report")) {
                // A report needs a contentId; without one nothing happens.
                if (!TextUtils.isEmpty(content.contentId)) {
                    String token = AccountManager.getToken();
                    // A null or blank token counts as logged out. The login dialog needs
                    // BaseActivity's fragment manager, so for any other activity nothing is shown.
                    if (token == null || token.trim().isEmpty()) {
                        if (activity instanceof BaseActivity) {
                            LoginDialog loginDialog = new LoginDialog();
                            loginDialog.setListener(new LoginDialog.LoginDialogListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onLoginSuccess() {
                                    // The report dialog is posted to the UI thread, so it is shown
                                    // on the main thread.
                                    ThreadUtils.runOnUiThread(new UiTask() {
                                        @Override
                                        public void run() {
                                            ReportDialog reportDialog = new ReportDialog(activity);
                                            reportDialog.setContentId(content.contentId);
                                            reportDialog.show();
                                        }
                                    });
                                }

                                @Override
                                public void onLoginStart() {
                                }
                            });
                            loginDialog.show(((BaseActivity) activity).getSupportFragmentManager(), "report_login");
                        }
                    } else {
                        ReportDialog reportDialog = new ReportDialog(activity);
                        reportDialog.setContentId(content.contentId);
                        reportDialog.show();
                    }
                }
            } else {
                // A null path means imageUrl was empty, and the share ends silently.
                String path = getShareUrl(content.imageUrl);
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                File f = new File(path);
                // An existing, readable local copy is shared directly. Otherwise fetchAndShare
                // fills the cache first, provided there is a URL to fetch.
                if (f.exists() && f.isFile() && f.canRead()) {
                    dispatchByPlatform(activity, content);
                } else if (!TextUtils.isEmpty(content.imageUrl)) {
                    fetchAndShare(activity, content);
                }
            }
        }
    }


    /**
     * 分享给各平台
     */
    private static void dispatchByPlatform(Activity activity, ShareContent content) {
        if (content == null) {
            return;
        }
        switch (content.shareMethod) {
            case "WeChatSession":
            case "WeChatTimeline":
                //分享给微信
                shareToWeChat(content);
                break;
            case "QQ":
                //分享给QQ
                shareToQQ(activity, content);
                break;
            case "WeiBo":
                //分享给新浪微博
                shareToWeiBo(activity, content);
                break;
            case "QZone":
                //分享到QQ空间
                if ("image".equals(content.contentType)) {
                    shareImageToQZone(activity, content);
                } else {
                    shareWebToQZone(activity, content);
                }
                break;
            case "DingTalk":
                shareToDingTalk(activity, content);
                break;
            case "store":
            case "DownloadImage":
                // 下载图片
                downloadImage(content);
                break;
            case "DownloadVideo":
                downloadVideo(activity, content);
                break;
        }
    }

    /**
     * Downloads downloadUrl into downloadDir under FileNameUtils.toFileName of the URL plus
     * getFileSuffix, downloading again even if the file exists. On success, the media scanner
     * broadcast makes the new file visible to gallery apps.
     */
    private static void saveImageToSd(final Activity activity, ShareContent content) {
        if (TextUtils.isEmpty(AppConstants.downloadDir)) {
            ToastUtils.show("无读写sd卡权限，无法下载");
            return;
        }
        if (content == null || TextUtils.isEmpty(content.downloadUrl)) {
            return;
        }
        final String suffix = getFileSuffix(content.downloadUrl);
        String realName = FileNameUtils.toFileName(content.downloadUrl);
        final File file = new File(AppConstants.downloadDir, realName + suffix);
        HttpRequest.download(content.downloadUrl, file, new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(Exception e) {
                ToastUtils.show("保存失败");
            }

            @Override
            public void onSuccess(Object o, BaseBean.Pagination pagination) {
                ToastUtils.show("已保存至" + file.getPath() + "位置啦");
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                GifApplication.getApp().sendBroadcast(intent);
            }
        });
    }

    /**
     * 分享给钉钉
     */
    private static void shareToDingTalk(Activity activity, ShareContent content) {
        IDDShareApi iddShareApi = DDShareApiFactory.createDDShareApi(activity, "YOUR_DINGTALK_APP_ID", true);
        if (!iddShareApi.isDDAppInstalled() || !iddShareApi.isDDSupportAPI()) {
            ToastUtils.show("请安装最新版钉钉");
        }
        switch (content.contentType) {
            case "web":
                sendDingWebpage(iddShareApi, content);
                break;
            case "image":
                sendDingImage(iddShareApi, content);
                break;
        }
    }

    /**
     * 发送图片到钉钉
     */
    private static void sendDingImage(IDDShareApi iddShareApi, ShareContent shareContent) {
        DDImageMessage imageObject = new DDImageMessage();
        imageObject.mImageUrl = shareContent.imageUrl;
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = imageObject;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        iddShareApi.sendReq(req);
    }

    /**
     * 发送跳转链接到钉钉
     */
    private static void sendDingWebpage(IDDShareApi iddShareApi, ShareContent shareContent) {
        DDWebpageMessage webpage = new DDWebpageMessage();
        webpage.mUrl = shareContent.targetUrl;
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.mMediaObject = webpage;
        mediaMessage.mTitle = shareContent.title;
        mediaMessage.mContent = shareContent.summary;
        mediaMessage.mUrl = shareContent.imageUrl;
        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        iddShareApi.sendReq(req);
    }

    /**
     * 下载图片到sd卡目录下
     */
    private static void downloadImage(ShareContent content) {
        if (TextUtils.isEmpty(content.imageUrl)) {
            ToastUtils.show("图片地址错误");
            return;
        }
        if (TextUtils.isEmpty(AppConstants.downloadDir)) {
            ToastUtils.show("无读写sd卡权限，无法下载");
            return;
        }
        String path = getShareUrl(content.imageUrl);
        File destFile = new File(path);
        String imageName = destFile.getName();
        String downloadPath = AppConstants.downloadDir + "/" + imageName + getFileSuffix(content.imageUrl);
        File downloadFile = new File(downloadPath);
        if (downloadFile.exists() && downloadFile.isFile() && downloadFile.canRead()) {
            ToastUtils.show("图片已下载，目录：" + downloadFile.getPath());
        } else {
            // Makes sure the target file exists before the copy. A failed copy shows a toast and
            // sends no scanner broadcast.
            FileUtil.ensureFile(downloadPath);
            if (FileUtil.copyFile(path, downloadPath)) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(downloadFile));
                GifApplication.getApp().sendBroadcast(intent);
                ToastUtils.show("图片已下载，目录：" + downloadFile.getPath());
            } else {
                ToastUtils.show("图片下载失败");
            }
        }
    }


    /**
     * Fills the local share file for imageUrl and then dispatches. It first tries Fresco's main
     * disk cache, keyed by the raw URL string, and downloads over HTTP only when that yields no
     * readable copy.
     */
    private static void fetchAndShare(final Activity activity, final ShareContent content) {
        String httpPath = content.imageUrl;
        if (TextUtils.isEmpty(httpPath)) {
            ToastUtils.show("分享失败");
            return;
        }
        String path = getShareUrl(httpPath);
        if (TextUtils.isEmpty(path)) {
            ToastUtils.show("分享失败");
            return;
        }
        // A cache hit needs an entry stored under exactly this URL key. getResource returns null
        // on a miss, which falls through to the download.
        FileBinaryResource binaryResource = (FileBinaryResource) Fresco
                .getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(httpPath));
        if (binaryResource != null) {
            File file = binaryResource.getFile();
            if (file != null && file.exists() && file.isFile() && file.canRead()) {
                FileUtil.copyFile(file.getPath(), path);
                File cacheFile = new File(path);
                // Existence is checked again after the copy because copyFile's result is not used.
                // If the copy left no readable file, the code falls through to the download.
                if (cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()) {
                    addVideoWatermark(content, path);
                    dispatchByPlatform(activity, content);
                    return;
                }
            }
        }
        // The loading indicator is shown only for a BaseActivity while a network is present, and
        // dismissLoading hides it in both callbacks.
        if (activity instanceof BaseActivity && FileNameUtils.getNetworkState() != FileNameUtils.NETWORK_NONE) {
            ((BaseActivity) activity).showLoading();
        }
        File file = new File(path);
        // Trimming happens before the download starts, so the file about to be written is never
        // removed by this clear.
        trimShareCache();
        HttpRequest.download(httpPath, file, new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(Exception e) {
                // On failure the error message is shown and dispatchByPlatform still runs, so the
                // sender works with whatever is at the mapped path.
                dismissLoading(activity);
                ToastUtils.show(e.getMessage());
                dispatchByPlatform(activity, content);
            }

            @Override
            public void onSuccess(Object o, BaseBean.Pagination pagination) {
                // The watermark is applied before dispatch, so the senders that read the local
                // file get the overlaid image.
                addVideoWatermark(content, path);
                dismissLoading(activity);
                dispatchByPlatform(activity, content);
            }
        });

    }

    /**
     * Acts only when contentType is "web", compared ignoring case, and mediaType is exactly
     * "video". It overlays the raw resource image on the cached bitmap and overwrites the same
     * file. If either image fails to decode, the file is left unchanged. The raw stream is closed
     * right after decoding, and each bitmap is recycled once it has been saved or is no longer
     * needed.
     */
    private static void addVideoWatermark(ShareContent content, String path) {
        if ("web".equalsIgnoreCase(content.contentType) && "video".equals(content.mediaType)) {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp != null) {
                InputStream raw = GifApplication.getApp().getResources().openRawResource(R.raw.pause_bak);
                Bitmap watermark = BitmapFactory.decodeStream(raw, null, null);
                FileUtil.closeQuietly(raw);
                if (watermark != null) {
                    Bitmap newSave = ImageLoader.mergeBitmap(bmp, watermark);
                    ImageLoader.saveBitmap(newSave, path);
                    watermark.recycle();
                    newSave.recycle();
                }
                bmp.recycle();
            }
        }
    }

    private static void dismissLoading(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoading();
        }
    }

    /**
     * Clears the whole share directory once its size passes 8 * 1024 * 1024 = 8,388,608 bytes. Any
     * exception is only printed, so a failed size check never stops the download that follows.
     */
    private static void trimShareCache() {
        File shareDir = new File(AppConstants.cacheDir + "/share/");
        try {
            long fileSize = FileUtil.getDirSize(shareDir);
            if (fileSize > 8 * 1024 * 1024) {
                FileUtil.clearDir(shareDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载视频
     */
    private static void downloadVideo(Activity activity, ShareContent shareContent) {
        if (TextUtils.isEmpty(AppConstants.downloadDir)) {
            ToastUtils.show("无读写sd卡权限，无法保存");
            return;
        }
        if (FileNameUtils.isUnsupportedDevice()) {
            ToastUtils.show("手机目前不支持该功能");
            return;
        }
        File destFile = new File(getShareUrl(shareContent.imageUrl));
        if (!shareContent.imageUrl.contains(".gif") || !destFile.exists() || !destFile.isFile()) {
            ToastUtils.showLong("视频保存失败");
            return;
        }
        Intent intent = new Intent(activity, DownloadVideoService.class);
        ToastUtils.show("正在后台下载视频中...");
        intent.putExtra("download_path", getShareUrl(shareContent.imageUrl));
        activity.startService(intent);
    }
}
