/*
 * Covers the splash screen's ad handling and MainActivity's tab behaviour. Ads reach the splash
 * through AppPreferences: one test lets MainActivity fetch and store one, others write an AdInfoL
 * through splashWith. The intents the splash starts are read back through next. Tab tests click a
 * bottom tab through tab, find its fragment, and use web to reach the first WebView under it, so
 * the scripts the app loads into the page can be compared. idle advances the paused main looper to
 * move the splash timers.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import im.weshine.gif.R;
import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.data.AppPreferences;
import im.weshine.stickers.server.ApiServer;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
import im.weshine.stickers.ui.fragment.home.*;

public class SplashMainTest extends AppTestBase {
    /**
     * APPEAR is the script loaded into a page when it becomes visible.
     */
    static final String URL = "https://ad.example/x", APPEAR = "javascript:if(window.viewDidAppear){viewDidAppear()}";

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Each call consumes one started intent. An explicit intent prints its class name without the
     * package plus any url extra, an implicit one prints action and data, and the result is null
     * when nothing was started.
     */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() + " " + i.getData()
                : i.getComponent().getClassName().replaceAll(".*\\.", "") + (i.hasExtra("url") ? " " + i.getStringExtra("url") : "");
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * An id of 0 skips the click and reads the tab already shown; the first fragment of the type
     * is returned.
     */
    static <T extends Fragment> T tab(MainActivity m, int id, Class<T> type) throws Exception {
        if (id != 0) m.findViewById(id).performClick();
        settle(200);
        for (Fragment f : m.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Searches depth-first and stops at the first WebView; the result is null if there is none.
     */
    static ShadowWebView web(View v) {
        if (v instanceof WebView) return shadowOf((WebView) v);
        ShadowWebView w = null;
        for (int i = 0; w == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            w = web(((ViewGroup) v).getChildAt(i));
        return w;
    }

    @Test
    public void fetchedAdShowsOnNextStartAndTapOpensIt() throws Exception {
        // MainActivity fetches and stores an ad; the next splash shows its image and a countdown
        // that starts at 4 s and drops by one each second.
        main();
        assertTrue(waitFor(() -> AppPreferences.getAdInfo().getId() != null));
        SplashActivity s = splash();
        TextView time = s.findViewById(R.id.text_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("跳过 4s", time.getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) s.findViewById(R.id.image)).getDrawable()).getBitmap());
        idle(1000);
        assertEquals("跳过 3s", time.getText().toString());
        s.findViewById(R.id.image).performClick();
        // the ad page opens last, on top of MainActivity
        assertEquals("WebViewActivity https://m.stickers.example/activity/spring", next(s));
        assertEquals("MainActivity", next(s));
        s = splash();
        // Tapping the countdown skips the ad: the splash finishes and starts only MainActivity.
        s.findViewById(R.id.text_time).performClick();
        assertTrue(s.isFinishing());
        assertEquals("MainActivity", next(s));
    }

    @Test
    public void noAdEndsSplashAfterOneSecond() {
        // With no stored ad the countdown stays hidden and the splash finishes between 900 and
        // 1100 ms.
        SplashActivity s = splash();
        assertEquals(View.GONE, s.findViewById(R.id.text_time).getVisibility());
        idle(900);
        assertFalse(s.isFinishing());
        idle(200);
        assertTrue(s.isFinishing());
        assertEquals("MainActivity", next(s));
    }

    /**
     * Stores an ad valid from now+from to now+to, with a one-byte local image or none, then opens
     * the splash and taps its image at once.
     */
    static SplashActivity splashWith(long from, long to, int type, boolean image) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.png");
        if (image) Files.write(f.toPath(), new byte[]{1});
        else f.delete();
        AdInfoL ad = new AdInfoL();
        long now = System.currentTimeMillis();
        ad.setId("a"); ad.setStartTime(now + from); ad.setEndTime(now + to);
        ad.setImgUrl(f.getPath()); ad.setOpenType(type); ad.setUrl(URL);
        AppPreferences.saveAdInfo(ad);
        SplashActivity s = splash();
        s.findViewById(R.id.image).performClick();
        return s;
    }

    @Test
    public void adWindowAndOpenTypeBranches() throws Exception {
        long h = 3600_000;
        // A window fully past, fully ahead, or ending 1 ms ago hides the countdown, clears the
        // stored ad (its id becomes null) and makes the tap start nothing.
        for (long[] w : new long[][]{{-2 * h, -h}, {h, 2 * h}, {-h, -1}}) {
            SplashActivity s = splashWith(w[0], w[1], 1, true);
            assertEquals(View.GONE, s.findViewById(R.id.text_time).getVisibility());
            assertNull(AppPreferences.getAdInfo().getId());
            assertNull(next(s));
        }
        // Inside the window but with no image file, nothing is shown, yet the ad stays stored.
        SplashActivity s = splashWith(-h, h, 1, false);
        assertEquals(View.GONE, s.findViewById(R.id.text_time).getVisibility());
        assertEquals("a", AppPreferences.getAdInfo().getId());
        assertNull(next(s));
        // Open type 2 starts ACTION_VIEW on the URL and type 3 opens it in WebViewActivity, each
        // followed by MainActivity; type 0 starts nothing and leaves the splash running. A start
        // offset of 0 still counts as inside the window.
        s = splashWith(0, h, 2, true);
        assertEquals("android.intent.action.VIEW " + URL, next(s));
        assertEquals("MainActivity", next(s));
        s = splashWith(-h, h, 3, true);
        assertEquals("WebViewActivity " + URL, next(s));
        assertEquals("MainActivity", next(s));
        s = splashWith(-h, h, 0, true);
        assertNull(next(s));
        assertFalse(s.isFinishing());
    }

    @Test
    public void tabSwitchFiresVisibilityHooks() throws Exception {
        // Switching tabs loads the disappear script into the page left and APPEAR into the page
        // shown; the me tab also sets a white status bar.
        String gone = "javascript:if(window.viewDidDisappear){viewDidDisappear()}";
        MainActivity m = main();
        ShadowWebView flow = web(tab(m, 0, HomeFragment.class).getView());
        assertEquals(APPEAR, flow.getLastLoadedUrl());
        ShadowWebView web = web(tab(m, R.id.tab_gif, HomeWebFragment.class).getView());
        assertEquals(APPEAR, web.getLastLoadedUrl());
        assertEquals(gone, flow.getLastLoadedUrl());
        tab(m, R.id.tab_me, HomeMeFragment.class);
        assertEquals(gone, web.getLastLoadedUrl());
        assertEquals(Color.WHITE, m.getWindow().getStatusBarColor());
        tab(m, R.id.tab_home, HomeFragment.class);
        assertEquals(APPEAR, flow.getLastLoadedUrl());
    }

    @Test
    public void reTapPullsDownTheCurrentPage() throws Exception {
        MainActivity m = main();
        // Clicking home while it is already shown reloads its page once; tapping the gif tab again
        // loads the pull-down script.
        ShadowWebView flow = web(tab(m, R.id.tab_home, HomeFragment.class).getView());
        assertEquals(1, flow.getReloadInvocations());
        ShadowWebView web = web(tab(m, R.id.tab_gif, HomeWebFragment.class).getView());
        tab(m, R.id.tab_gif, HomeWebFragment.class);
        assertEquals("javascript:if(window.pullDownAction){pullDownAction();}", web.getLastLoadedUrl());
    }

    @Test
    public void networkChangeReachesWebPageAndEmojiReload() throws Exception {
        // A server started and then stopped gives an unreachable base URL, so the emoji grid loads
        // nothing until the working URL is restored.
        ApiServer gone = ApiServer.start();
        gone.stop();
        ApiConfig.setBaseUrl(gone.baseUrl());
        MainActivity m = main();
        ShadowWebView web = web(tab(m, R.id.tab_gif, HomeWebFragment.class).getView());
        RecyclerView grid = tab(m, R.id.tab_emoji, HomeEmojiFragment.class).getView().findViewById(R.id.recycle_view_gif);
        settle(500);
        assertEquals(0, grid.getAdapter().getItemCount());
        ApiConfig.setBaseUrl(server.baseUrl());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three broadcasts: connected type 1 (TYPE_WIFI), connected type 0 (TYPE_MOBILE), then no
        // network. The page gets netStatusChange with (i + 1) % 3, that is 1, 2, 0, and the first
        // reconnect also reloads the emoji grid.
        for (int i = 0; i < 3; i++) {
            shadowOf(cm).setActiveNetworkInfo(i == 2 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, 1 - i, 0, true, NetworkInfo.State.CONNECTED));
            m.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            settle(100);
            assertEquals("javascript:netStatusChange(" + (i + 1) % 3 + ")", web.getLastLoadedUrl());
            if (i == 0) assertTrue(waitFor(() -> grid.getAdapter().getItemCount() > 0));
        }
    }

    @Test
    public void msgBroadcastTogglesMeTabDot() throws Exception {
        // A phone login through the me tab's dialog, using the code from MeTest.phoneCode, makes
        // the message dot visible; logging out in SettingActivity hides it again once the me tab
        // is shown.
        MainActivity m = main();
        View dot = m.findViewById(R.id.me_msg_dot);
        assertEquals(View.GONE, dot.getVisibility());
        tab(m, R.id.tab_me, HomeMeFragment.class);
        m.findViewById(R.id.btn_login_phone).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_phone)).setText("13800138000");
        d.findViewById(R.id.btn_send_code).performClick();
        assertTrue(waitFor(() -> MeTest.phoneCode("13800138000") != null));
        ((EditText) d.findViewById(R.id.edit_code)).setText(MeTest.phoneCode("13800138000"));
        d.findViewById(R.id.btn_phone_login).performClick();
        assertTrue(waitFor(() -> dot.getVisibility() == View.VISIBLE));
        tab(m, R.id.tab_home, HomeFragment.class);
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.btn_logout).performClick();
        tab(m, R.id.tab_me, HomeMeFragment.class);
        assertEquals(View.GONE, dot.getVisibility());
    }
}
