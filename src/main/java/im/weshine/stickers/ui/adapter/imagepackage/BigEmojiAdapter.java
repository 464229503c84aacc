package im.weshine.stickers.ui.adapter.imagepackage;

import android.content.Context;

import im.weshine.gif.R;

/**
 * Pages of PackageListDialog: one full-width page per image, showing the full image
 * (images.originUrl). A tap reports the position.
 */
public class BigEmojiAdapter extends EmojiListAdapter {

    public BigEmojiAdapter(Context context) {
        super(context, R.layout.item_big_emoji, true);
    }

    public interface ItemClickListener extends OnItemClickListener {
    }
}
