package im.weshine.stickers.ui.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs (support DialogFragment, shown with show(FragmentManager, tag)).
 */
public class BaseDialog extends DialogFragment {
}
