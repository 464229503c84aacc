/*
 * Lists gallery folders as rows that show a 50dp cover image, the folder path and its image count,
 * and passes the position of a tapped row to the listener. setPaths replaces the rows on the
 * calling thread and posts the redraw to the UI thread.
 */
package im.weshine.stickers.ui.adapter.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.GalleryPathBean;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.util.DensityUtils;
import im.weshine.stickers.util.ImageLoader;
import im.weshine.stickers.util.ThreadUtils;

import java.util.ArrayList;

public class GalleryPathAdapter extends RecyclerView.Adapter {
    private ArrayList<GalleryPathBean> paths = new ArrayList<>();
    private LayoutInflater inflater;
    private final Context context;
    private OnPathClickListener listener;

    public GalleryPathAdapter(Context context) {
        super();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.gallery_path_item, null);
        return new PathItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder v, final int p) {
        if (!(v instanceof PathItemHolder)) return;
        final GalleryPathBean bean = paths.get(p);
        if (bean == null) return;
        // The cover is loaded from coverPath and decoded at 50dp square.
        ImageLoader.loadResized(((PathItemHolder) v).image, ImageLoader.toUri(bean.coverPath),
                                                   DensityUtils.dp2px(50.0F),
                                                   DensityUtils.dp2px(50.0F));
        ((PathItemHolder) v).pathText.setText(bean.path);
        ((PathItemHolder) v).sizeText.setText(String.valueOf(bean.imageCount));
        ((PathItemHolder) v).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPathClick(p);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    class PathItemHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        ImageView selectImage;
        TextView pathText;
        TextView sizeText;
        View itemView;

        public PathItemHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view.findViewById(R.id.imgQueue);
            selectImage = (ImageView) view.findViewById(R.id.image_select);
            pathText = (TextView) view.findViewById(R.id.text_path);
            sizeText = (TextView) view.findViewById(R.id.text_size);
            this.itemView = view;
        }
    }

    /**
     * Clearing happens before addAll, so a null list logs an error and leaves the adapter with no
     * rows.
     */
    public void setPaths(ArrayList<GalleryPathBean> list) {
        try {
            paths.clear();
            paths.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only notifyDataSetChanged is posted, so a caller on a worker thread still changes paths
        // straight away.
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                GalleryPathAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public interface OnPathClickListener {
        void onPathClick(int p);
    }
}
