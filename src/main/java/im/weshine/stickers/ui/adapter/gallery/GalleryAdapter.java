/*
 * Backs a gallery grid in which each bean is shown as a 50dp thumbnail with a type label and, in
 * multi-select mode, a numbered selection badge. A tap on a thumbnail goes to the listener
 * together with that item's badge view. toggleSelect then adds the bean to the selection or
 * removes it, numbering picks from 1 in the order they were made and closing the gap when one is
 * dropped. The numbering is held in three places that toggleSelect keeps in step: each bean's
 * selectedIndex, the selectedBeans list, and the badge views that binding gathers in
 * selectedViews. setBeans and appendBeans replace or extend the data and post the refresh to the
 * UI thread.
 */
package im.weshine.stickers.ui.adapter.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.util.DensityUtils;
import im.weshine.stickers.util.ImageLoader;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.TimeUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter {
    private final Context context;
    private LayoutInflater inflater;
    private OnItemSelectListener listener;
    private ArrayList<CustomGalleryBean> beans = new ArrayList<>();
    /**
     * Read when a holder is created, on each bind and at click time, so it decides both badge
     * visibility and what the listener is told.
     */
    private boolean multiSelectMode;
    /**
     * Mirrors the size of selectedBeans; toggleSelect sets it again from that list after every
     * change it makes.
     */
    private int selectedCount = 0;
    /**
     * A new pick is refused when selectedCount + 1 would exceed this, so with the default of 9 the
     * tenth pick is refused.
     */
    private int maxCount = 9;
    /**
     * Badge views that currently show a number; toggleSelect walks them to renumber the badges on
     * screen when a pick is dropped.
     */
    private ArrayList<View> selectedViews;
    /**
     * Picks in selection order, so a bean's place in the list plus one equals its selectedIndex;
     * null until set or until the first pick.
     */
    private ArrayList<CustomGalleryBean> selectedBeans;

    public GalleryAdapter(Context context) {
        super();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With no parent passed, the item layout's root layout params are dropped and RecyclerView
        // supplies default ones.
        View view = inflater.inflate(R.layout.gallery_item, null);
        GalleryItemHolder itemHolder = new GalleryItemHolder(view);
        // Badge visibility is set only when a holder is created, here and in its constructor;
        // binding never changes it, so a later setMultiSelect call affects only holders created
        // after it.
        if (multiSelectMode) {
            itemHolder.selectIndex.setVisibility(View.VISIBLE);
        } else {
            itemHolder.selectIndex.setVisibility(View.GONE);
        }
        return itemHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (!(holder instanceof GalleryItemHolder)) return;

        // Reads position straight from beans, so beans must hold at least getItemCount entries
        // when binding happens.
        CustomGalleryBean bean = beans.get(position);

        if (bean == null) return;

        // Use the thumbnail when it exists as a regular file; otherwise fall back to bean.path.
        String filePath;
        if (bean.thumbPath == null) {
            filePath = bean.path;
        } else {
            File file = new File(bean.thumbPath);
            if (bean.thumbPath == null || !file.exists() || !file.isFile()) {
                filePath = bean.path;
            } else {
                filePath = bean.thumbPath;
            }
        }

        // Decodes the chosen file at 50dp square rather than at full size.
        ImageLoader.loadResized(((GalleryItemHolder) holder).image,
                      ImageLoader.toUri(filePath),
                      DensityUtils.dp2px(50.0F),
                      DensityUtils.dp2px(50.0F));

        // The kind picks the type label: 0 hides it, 1 shows "GIF" with no icon, and 2 shows the
        // length as mm:ss with the video icon. Any other kind leaves the label as the holder's
        // previous binding set it.
        switch (bean.kind) {
            case 0: {
                //图片
                ((GalleryItemHolder) holder).typeLabel.setVisibility(View.GONE);
                break;
            }
            case 1: {
                //GIF
                ((GalleryItemHolder) holder).typeLabel.setVisibility(View.VISIBLE);
                ((GalleryItemHolder) holder).typeLabel.setText("GIF");
                ((GalleryItemHolder) holder).typeLabel.setCompoundDrawables(null, null, null, null);
                break;
            }
            case 2: {
                //视频
                ((GalleryItemHolder) holder).typeLabel.setVisibility(View.VISIBLE);
                ((GalleryItemHolder) holder).typeLabel.setText(TimeUtils.format(bean.duration, "mm:ss"));
                Drawable drawable = GifApplication.getInstance().getResources().getDrawable(R.drawable.video_icon);
                // setCompoundDrawables draws with the drawable's own bounds, so without this the
                // video icon would have empty bounds and not show.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ((GalleryItemHolder) holder).typeLabel.setCompoundDrawables(drawable, null, null, null);
                break;
            }
        }


        ((GalleryItemHolder) holder).image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelect(((GalleryItemHolder) holder).selectIndex, position, multiSelectMode);
                }
            }
        });
        // A recycled holder may still show another item's badge, so its state is rebuilt from the
        // bean; a selectedIndex above 0 means the bean is picked.
        if (multiSelectMode) {
            ((GalleryItemHolder) holder).selectIndex.setSelected(bean.selectedIndex > 0);
            if (bean.selectedIndex > 0) {
                ((GalleryItemHolder) holder).selectIndex.setText(String.valueOf(bean.selectedIndex));
                if (selectedViews == null) {
                    selectedViews = new ArrayList<>();
                }
                // Removing before adding keeps a single entry for each badge view, even when the
                // same holder is bound again.
                selectedViews.remove(((GalleryItemHolder) holder).selectIndex);
                selectedViews.add(((GalleryItemHolder) holder).selectIndex);
            } else {
                ((GalleryItemHolder) holder).selectIndex.setText(null);
            }
        }


    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelectMode = multiSelect;
    }

    public ArrayList<CustomGalleryBean> getSelectedBeans() {
        return selectedBeans;
    }

    class GalleryItemHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView selectIndex;
        TextView typeLabel;

        public GalleryItemHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view.findViewById(R.id.imgQueue);
            selectIndex = (TextView) view.findViewById(R.id.imgQueueMultiSelected);
            typeLabel = (TextView) view.findViewById(R.id.text_type);
            if (!multiSelectMode) selectIndex.setVisibility(View.GONE);
        }
    }

    /**
     * An exception from addAll is only logged. The list change and the refresh are posted to the UI
     * thread together, so this can be called from a worker thread.
     */
    public void appendBeans(final List<CustomGalleryBean> list) {
        // Because beans is only changed inside the posted task, the change and
        // notifyDataSetChanged reach the RecyclerView together.
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                try {
                    beans.addAll(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GalleryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike appendBeans, the list is replaced on the caller's thread at once and only the refresh
     * is posted. If list is null, addAll throws, the error is logged, and the adapter is left
     * empty.
     */
    public void setBeans(ArrayList<CustomGalleryBean> list) {
        try {
            beans.clear();
            beans.addAll(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping the badge references stops toggleSelect from renumbering views that belonged to
        // the old data; selectedBeans and each bean's selectedIndex are not touched here.
        if (selectedViews != null) selectedViews.clear();
        ThreadUtils.runOnUiThread(new UiTask() {

            @Override
            public void run() {
                GalleryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the caller's list itself, so later picks and removals change that list. A null
     * argument leaves selectedCount at its old value.
     */
    public void setSelectedBeans(ArrayList<CustomGalleryBean> selectedBeans) {
        this.selectedBeans = selectedBeans;
        if (this.selectedBeans != null) {
            selectedCount = this.selectedBeans.size();
        }
    }

    /**
     * Returns the number of picks after the call. The limit check applies only to a bean that is
     * not yet picked, but the length and size checks run before both picking and dropping.
     */
    public int toggleSelect(View view, int position) {
        // Example: with maxCount 9 and selectedCount 9, tapping an unpicked bean shows the toast
        // and returns 9 without changing anything.
        if (selectedCount + 1 > maxCount && beans.get(position).selectedIndex <= 0) {
            ToastUtils.show("最多选择" + maxCount + "项哟～");
            return selectedCount;
        }
        CustomGalleryBean bean = beans.get(position);
        // duration is compared in milliseconds: 3 * 60 * 1000 = 180000, so a video of 180001 ms is
        // refused.
        if (bean.kind == 2 && bean.duration > 3 * 60 * 1000) {
            ToastUtils.show("不要超过3分钟啦～");
            return selectedCount;
        } else if ((bean.kind == 0 || bean.kind == 1) && bean.fileSize > 1024 * 10 * 1024) {
            ToastUtils.show("图片不要大于10M啦~");
            return selectedCount;
        } else if (bean.fileSize > 1024 * 50 * 1024) {
            ToastUtils.show("视频不要大于50M啦~");
            return selectedCount;
        }
        // Dropping a pick: each badge and each bean numbered above the dropped one moves down by
        // one so the numbers stay gap-free.
        if (beans.get(position).selectedIndex > 0) {
            int removedIndex = beans.get(position).selectedIndex;
            //所有选中的，减1
            if (view instanceof TextView) {
                ((TextView) view).setText(null);
            }
            // Example: with badges 1, 2 and 3, dropping 2 turns badge 3 into 2, and badge 1 stays
            // as it is.
            for (View badge : selectedViews) {
                if (badge instanceof TextView) {
                    try {
                        // A badge whose text is not a number, such as one already cleared, throws
                        // here and is skipped by the empty catch.
                        int number = Integer.parseInt(((TextView) badge).getText().toString());
                        if (number > removedIndex) {
                            ((TextView) badge).setText(String.valueOf(--number));
                        }
                    } catch (Exception e) {

                    }
                }
            }
            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }
            // Renumbers the beans in the same way as the badges, so a bean at 3 becomes 2 when 2
            // is dropped.
            for (CustomGalleryBean customGalleryBean : selectedBeans) {
                if (customGalleryBean.selectedIndex > removedIndex) {
                    customGalleryBean.selectedIndex--;
                }
            }
            // Removal matches by equals, so the bean must be one held in selectedBeans or equal to
            // one.
            selectedBeans.remove(bean);
            // -1 marks the bean as not picked; onBindViewHolder and the limit check both test for
            // a value above 0.
            beans.get(position).selectedIndex = -1;
            selectedCount--;
            if (selectedViews != null) selectedViews.remove(view);
        } else {
            if (selectedViews == null) {
                selectedViews = new ArrayList<>();
            }
            // A recycled badge may still be listed from an earlier selected item.
            selectedViews.remove(view);
            // The badge is listed so that a later drop can renumber it.
            selectedViews.add(view);
            selectedCount++;
            if (selectedBeans == null) {
                selectedBeans = new ArrayList<>();
            }
            selectedBeans.add(bean);
            // The number is 1-based: with two picks already made, the new bean gets 3.
            bean.selectedIndex = selectedBeans.size();
            if (view instanceof TextView) {
                ((TextView) view).setText(String.valueOf(bean.selectedIndex));
            }
        }
        // Re-derived from the list rather than relying on the increment or decrement above.
        selectedCount = selectedBeans.size();
        // The selected state drives the badge's look, and it matches the bean's state after the
        // toggle.
        view.setSelected(beans.get(position).selectedIndex > 0);
        return selectedCount;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectListener {
        void onItemSelect(View view, int position, boolean multiSelectMode);
    }

    public CustomGalleryBean getItem(int position) {
        return beans.get(position);
    }

    public boolean isEmpty() {
        return beans == null || beans.isEmpty();
    }
}
