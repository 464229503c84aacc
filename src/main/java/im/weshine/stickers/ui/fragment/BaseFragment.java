package im.weshine.stickers.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. onVisible()/onInvisible() follow what the user sees: they fire
 * when the fragment is shown or hidden (onHiddenChanged) and when it resumes or pauses while not
 * hidden, each once per change.
 */
public class BaseFragment extends Fragment {

    private boolean visible = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            dispatchVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isHidden()) {
            dispatchVisible(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            dispatchVisible(false);
        } else if (isResumed()) {
            dispatchVisible(true);
        }
    }

    private void dispatchVisible(boolean nowVisible) {
        if (visible == nowVisible) {
            return;
        }
        visible = nowVisible;
        if (nowVisible) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    /**
     * The fragment became visible to the user.
     */
    protected void onVisible() {
    }

    /**
     * The fragment is no longer visible to the user.
     */
    protected void onInvisible() {
    }

    /**
     * The network changed (FileNameUtils.getNetworkState() values); pages that show remote
     * content override this.
     */
    public void onNetworkChanged(int state) {
    }

    /**
     * The user asked to refresh (pull down / tab tapped again); pages with content override this.
     */
    public void onPullDown() {
    }
}
