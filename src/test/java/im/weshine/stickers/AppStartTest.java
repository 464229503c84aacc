/*
 * Starts the app the way the launcher does and checks the splash screen handing over to
 * MainActivity. It then clicks each of the four bottom tabs in turn and checks that exactly one
 * BaseFragment is visible and that it is the expected type with a created view. It relies on
 * AppTestBase for the server setup and for settle(), which runs the main looper in real time.
 */
package im.weshine.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import im.weshine.gif.R;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.SplashActivity;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.ui.fragment.home.HomeEmojiFragment;
import im.weshine.stickers.ui.fragment.home.HomeFragment;
import im.weshine.stickers.ui.fragment.home.HomeMeFragment;
import im.weshine.stickers.ui.fragment.home.HomeWebFragment;

public class AppStartTest extends AppTestBase {

    @Test
    public void launcherStartsSplashThenMainWithFourTabs() throws Exception {
        // The intent names SplashActivity explicitly but carries the launcher action and category,
        // as a home-screen start would.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The assertions below expect the splash to have started MainActivity and begun finishing
        // within this 1500 ms.
        settle(1500);
        // Robolectric records started activities instead of launching them; this pops the first
        // recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the recorded intent keeps whatever extras the splash added.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        int[] tabs = {R.id.tab_home, R.id.tab_emoji, R.id.tab_gif, R.id.tab_me};
        // Parallel to tabs: clicking tabs[i] must show types[i], so tab_gif shows HomeWebFragment.
        Class<?>[] types = {HomeFragment.class, HomeEmojiFragment.class, HomeWebFragment.class,
                HomeMeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle(300);
            Fragment shown = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Earlier tabs stay in the manager but hidden, so only unhidden BaseFragments
                // count.
                if (f instanceof BaseFragment && !f.isHidden()) {
                    assertTrue("only one tab shows at a time", shown == null);
                    shown = f;
                }
            }
            assertNotNull(shown);
            assertEquals(types[i], shown.getClass());
            assertTrue(shown.isAdded());
            // A non-null view shows onCreateView has run, not just that the fragment was added.
            assertFalse(shown.getView() == null);
        }
    }
}
