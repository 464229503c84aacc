/*
 * Hosts the app's four tabs in one container and switches between them from the bottom bar. On
 * creation it recovers tab fragments the fragment manager kept across a restart, creates the
 * missing ones, selects the tab requested in the intent and registers two receivers. One receiver
 * forwards connectivity changes to each added fragment; the other shows or hides the message dot
 * on the me tab. It also starts a background request for a splash ad, downloads its image and
 * stores the ad for a later start. Both receivers are unregistered in onDestroy.
 */
package im.weshine.stickers.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import im.weshine.gif.R;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.data.AppPreferences;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.ui.fragment.home.HomeEmojiFragment;
import im.weshine.stickers.ui.fragment.home.HomeFragment;
import im.weshine.stickers.ui.fragment.home.HomeMeFragment;
import im.weshine.stickers.ui.fragment.home.HomeWebFragment;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileNameUtils;

import java.io.File;

/**
 * The tab host: home, emoji, gif (web) and me. Each tab's fragment is added to the container the
 * first time it is chosen and afterwards only shown or hidden, so BaseFragment's visibility hooks
 * follow the tabs. Tapping the current tab again asks its fragment to refresh (onPullDown).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the starting tab index; read once in onCreate.
     */
    private static final String EXTRA_TAB = "tab";
    /**
     * A tag is this prefix plus the tab index, e.g. main_tab_2 for TAB_GIF, which is how onCreate
     * finds fragments again after a restore.
     */
    private static final String FRAGMENT_TAG = "main_tab_";
    /**
     * Broadcast whose boolean has_msg extra drives the message dot.
     */
    private static final String ACTION_USER_MSG = "im.weshine.gif.user.msg";

    /**
     * These constants are also indices into fragments and tabViews, so they must stay 0 to 3 in
     * the order of both arrays.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_EMOJI = 1;
    public static final int TAB_GIF = 2;
    public static final int TAB_ME = 3;

    /**
     * Every slot is filled in onCreate, so selectTab and the receivers only meet fragments that
     * exist, added or not.
     */
    private final BaseFragment[] fragments = new BaseFragment[4];
    private final View[] tabViews = new View[4];
    private View msgDot;
    /**
     * -1 until the first selectTab, so the first selection always takes the transaction path, not
     * the refresh path.
     */
    private int currentTab = -1;

    /**
     * clearTask: start in a fresh task, closing whatever the app had open (for callers outside an
     * activity or going back to the start); tab: the tab shown first (TAB_HOME … TAB_ME).
     */
    public static void start(Context context, boolean clearTask, int tab) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        // CLEAR_TASK only takes effect together with NEW_TASK; without clearTask, a context that
        // is not an activity still needs NEW_TASK to start one.
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read once and the same value goes to every fragment.
            int state = FileNameUtils.getNetworkState();
            for (BaseFragment fragment : fragments) {
                // Tabs never opened have a fragment that is not added, and are skipped.
                if (fragment != null && fragment.isAdded()) {
                    fragment.onNetworkChanged(state);
                }
            }
        }
    };

    private final BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing has_msg counts as false and hides the dot.
            msgDot.setVisibility(intent.getBooleanExtra("has_msg", false) ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabViews[TAB_HOME] = findViewById(R.id.tab_home);
        tabViews[TAB_EMOJI] = findViewById(R.id.tab_emoji);
        tabViews[TAB_GIF] = findViewById(R.id.tab_gif);
        tabViews[TAB_ME] = findViewById(R.id.tab_me);
        msgDot = findViewById(R.id.me_msg_dot);
        for (View tab : tabViews) {
            tab.setOnClickListener(this);
        }

        // After a restore the fragment manager already holds the tabs that were added.
        FragmentManager fm = getSupportFragmentManager();
        // Looks up each tab by its tag; a tab never opened before the restore gives null and is
        // created below.
        for (int i = 0; i < fragments.length; i++) {
            fragments[i] = (BaseFragment) fm.findFragmentByTag(FRAGMENT_TAG + i);
        }
        if (fragments[TAB_HOME] == null) fragments[TAB_HOME] = new HomeFragment();
        if (fragments[TAB_EMOJI] == null) fragments[TAB_EMOJI] = HomeEmojiFragment.Companion.createFragment();
        if (fragments[TAB_GIF] == null) fragments[TAB_GIF] = new HomeWebFragment();
        if (fragments[TAB_ME] == null) fragments[TAB_ME] = new HomeMeFragment();

        // Out-of-range extras fall back to home: 7 or -1 both select TAB_HOME.
        int tab = getIntent().getIntExtra(EXTRA_TAB, TAB_HOME);
        selectTab(tab >= 0 && tab < fragments.length ? tab : TAB_HOME);

        // Registered after the fragments and msgDot exist, because both receivers touch them as
        // soon as a broadcast arrives.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(msgReceiver, new IntentFilter(ACTION_USER_MSG));

        // Runs on every creation, including after a restore.
        loadAdInfo();
    }

    @Override
    protected void onDestroy() {
        // Must mirror the two registrations in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(networkReceiver);
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity to find its tab index.
        for (int i = 0; i < tabViews.length; i++) {
            if (tabViews[i] == v) {
                selectTab(i);
                return;
            }
        }
    }

    private void selectTab(int index) {
        BaseFragment target = fragments[index];
        // A second tap on the shown tab refreshes it instead of running a transaction, but only
        // when its fragment is actually added.
        if (index == currentTab && target.isAdded()) {
            target.onPullDown();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides every other visible fragment in the same transaction, so only the target is shown
        // once it commits.
        for (BaseFragment fragment : fragments) {
            if (fragment != target && fragment.isAdded() && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            // Added with its tag the first time only; later selections just show it, so its views
            // and state survive switching.
            transaction.add(R.id.main_container, target, FRAGMENT_TAG + index);
        }
        // commitNow applies the change before returning, so isAdded() and isHidden() are already
        // current when the next tap arrives.
        transaction.commitNow();
        currentTab = index;
        // Marks only the chosen tab's view as selected.
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == index);
        }
    }

    /**
     * Fetches the splash ad for the next start: its image is downloaded into the cache and the ad
     * is saved with imgUrl pointing at that file. No ad (or no image) saves nothing.
     */
    private void loadAdInfo() {
        // The response type names AdInfoL so Gson builds the ad object instead of a generic map.
        new HttpRequest<AdInfoL>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/ad").buildUrl())
                .setResponseType(new TypeToken<BaseBean<AdInfoL>>() {
                }.getType())
                .setCallback(new HttpRequest.HttpCallback<AdInfoL>() {
                    @Override
                    public void onFailure(Exception e) {
                        // The stored ad stays as it was; the next start asks again.
                    }

                    @Override
                    public void onSuccess(final AdInfoL ad, BaseBean.Pagination pagination) {
                        // An ad without an id or image URL is ignored, and whatever ad was saved
                        // earlier stays.
                        if (ad == null || TextUtils.isEmpty(ad.getId()) || TextUtils.isEmpty(ad.getImgUrl())) {
                            return;
                        }
                        // The image is stored in the cache directory under ad_ plus a name
                        // FileNameUtils derives from the image URL.
                        final File imageFile = new File(AppConstants.cacheDir,
                                "ad_" + FileNameUtils.toFileName(ad.getImgUrl()));
                        // Called from the ad request's pool thread; the download is queued on the
                        // same pool.
                        HttpRequest.download(ad.getImgUrl(), imageFile, new HttpRequest.HttpCallback<Object>() {
                            @Override
                            public void onFailure(Exception e) {
                                // Without its image the ad is not kept.
                            }

                            @Override
                            public void onSuccess(Object data, BaseBean.Pagination pagination) {
                                // imgUrl is switched to the local path before saving, so the
                                // stored ad points at the downloaded file rather than the network
                                // URL.
                                ad.setImgUrl(imageFile.getAbsolutePath());
                                AppPreferences.saveAdInfo(ad);
                            }
                        });
                    }
                })
                .execute();
    }
}
