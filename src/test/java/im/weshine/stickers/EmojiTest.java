/*
 * Drives the emoji screens through Robolectric against the shared test server: the emoji tab, the
 * tricks list, an image package with its paging dialog, the emoji detail screen, and
 * EmojiListViewModel on its own. The helpers at the bottom click and then settle, pop the next
 * started intent, search view trees for exact text, and call the server directly over
 * HttpURLConnection to log in, read phone codes and query favourite state. Counts such as 9 hot
 * words, 5 package rows and 4 images come from the server's data. The server is started once and
 * shared, so each test logs in with its own phone number and its favourites do not mix with the
 * others'.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.arch.lifecycle.LiveData;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.gson.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.*;
import java.net.*;
import java.util.Arrays;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.bean.*;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.activity.imagepackage.*;
import im.weshine.stickers.ui.activity.tricks.TricksListActivity;
import im.weshine.stickers.ui.dialog.*;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.viewmodle.EmojiListViewModel;

public class EmojiTest extends AppTestBase {

    @Test
    public void emojiTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_emoji).performClick();
        TextView bar = main.findViewById(R.id.btn_search);
        RecyclerView hot = main.findViewById(R.id.recycle_view_hot), emo = main.findViewById(R.id.recycle_view_gif);
        // Both the search hint and the six package rows arrive from background replies, so the
        // test polls instead of asserting at once.
        assertTrue(waitFor(() -> "早安、晚安、猫咪".equals(bar.getText().toString()) && emo.getChildCount() == 6));
        assertEquals(9, hot.getAdapter().getItemCount());
        // Each click starts one activity and next() pops exactly that intent, so clicks and next()
        // calls must stay paired.
        click(bar);
        assertEquals(SearchActivity.class.getName(), next().getComponent().getClassName());
        click(main.findViewById(R.id.btnAllEmoji));
        assertTrue(next().getStringExtra("url").endsWith("/package/all"));
        click(main.findViewById(R.id.btnTricks));
        assertEquals(TricksListActivity.class.getName(), next().getComponent().getClassName());
        click(row(hot, "晚安"));
        assertEquals("晚安", next().getStringExtra("keyword"));
        click(row(emo, "熊猫头斗图"));
        Intent i = next();
        assertEquals("102", i.getStringExtra("package_id"));
        assertEquals("熊猫头斗图", i.getStringExtra("package_name"));
        // The row passes no description, so the extra is absent rather than empty.
        assertNull(i.getStringExtra("package_des"));
        click(main.findViewById(R.id.btnMagic));
        // The magic dialog is found by its fragment tag, not by type.
        View magic = main.getSupportFragmentManager().findFragmentByTag("tag_magic").getView();
        ((EditText) magic.findViewById(R.id.edit_word)).setText("你好 a&b");
        click(magic.findViewById(R.id.btn_confirm));
        // The text is form-encoded as UTF-8: the space becomes +, & becomes %26, and each Chinese
        // character becomes three %XX bytes.
        assertTrue(next().getStringExtra("url").endsWith("/magic/detail?text=%E4%BD%A0%E5%A5%BD+a%26b"));
        SwipeRefreshLayout sr = main.findViewById(R.id.swipeRefresh);
        // No swipe gesture is simulated. The private listener is read by reflection and called
        // directly, after setRefreshing(true), so the test can watch the app clear the flag.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        sr.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(sr)).onRefresh();
        assertTrue(waitFor(() -> !sr.isRefreshing()));
        // After the refresh the hint is unchanged, so the reload replaced the data rather than
        // appending to it.
        assertEquals("早安、晚安、猫咪", bar.getText().toString());
    }

    @Test
    public void tricksList() throws Exception {
        TricksListActivity a = Robolectric.buildActivity(TricksListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycleView);
        assertTrue(waitFor(() -> row(rv, "头像合成") != null));
        assertNotNull(row(rv, "两张图合成一张"));
        click(row(rv, "文字斗图"));
        // peek does not pop, so next() below still returns this same intent.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertTrue(next().getStringExtra("url").endsWith("/tricks/1"));
    }

    @Test
    public void imagePackageListDownloadAndCollect() throws Exception {
        ImagePackageActivity a = openPackage();
        assertNotNull(find(a.findViewById(R.id.textTitle), "表情包"));
        assertNotNull(find(a.findViewById(R.id.textTitleHead), "猫咪日常"));
        // openPackage passes a null description, so the description header stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.textDesHead).getVisibility());
        click(a.findViewById(R.id.btn_download_all));
        assertTrue(waitFor(() -> toast().contains("下载完成")));
        // Downloads go into a folder named after the package, one file per image.
        assertEquals(4, new File(AppConstants.emojiDir, "猫咪日常").list().length);
        // The app asks the media scanner to index the saved files.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(b -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())));
        View collect = a.findViewById(R.id.btn_collect_all);
        click(collect);
        // Collecting while logged out opens LoginDialog; the collect only completes after the
        // login.
        Login me = loginThroughDialog(a.getSupportFragmentManager(), "13800000011");
        assertTrue(waitFor(collect::isSelected));
        // The server keeps the package favourite under type "emotion", and single images under
        // "gif".
        assertEquals(1, favored(me, "101", "emotion"));
    }

    @Test
    public void packageDialogPagesAndCollectsOneImage() throws Exception {
        // Item 1 is adapter position 2, because openDialog adds one for the leading row, so the
        // dialog opens on page 2 of 4.
        PackageListDialog pd = openDialog(openPackage(), 1);
        View d = pd.getView();
        TextView count = d.findViewById(R.id.textCount);
        assertEquals("2/4", count.getText().toString());
        click(d.findViewById(R.id.btn_next));
        assertEquals("3/4", count.getText().toString());
        // Three steps back from 3/4 end on 1/4, not wrapping to 4/4, so the third step is ignored
        // at the first page.
        for (int k = 0; k < 3; k++) click(d.findViewById(R.id.btn_forward));
        assertEquals("1/4", count.getText().toString());
        // Back on page 2, which holds image 1002, the one collected below.
        click(d.findViewById(R.id.btn_next));
        View collect = d.findViewById(R.id.btnCollect);
        click(collect);
        Login me = loginThroughDialog(pd.getChildFragmentManager(), "13800000012");
        assertTrue(waitFor(() -> favored(me, "1002", "gif") == 1));
        assertTrue(waitFor(collect::isSelected));
        click(d.findViewById(R.id.btnDownload));
        assertTrue(waitFor(() -> toast().startsWith("图片已下载，目录：")));
        // a fresh screen shows it collected
        View d2 = openDialog(openPackage(), 1).getView();
        assertTrue(waitFor(() -> d2.findViewById(R.id.btnCollect).isSelected()));
        click(d2.findViewById(R.id.btnRelation));
        assertEquals("1002", next().getStringExtra("package_id"));
    }

    @Test
    public void emojiDetailTagsRelatedAndCollect() throws Exception {
        // Launcher.start only records an intent here; next() hands it to the activity controller.
        EmojiDetailActivity.Launcher.start(RuntimeEnvironment.getApplication(), "1008");
        ActivityController<EmojiDetailActivity> c = Robolectric.buildActivity(EmojiDetailActivity.class, next()).setup();
        EmojiDetailActivity a = c.get();
        assertTrue(waitFor(() -> find(a.findViewById(R.id.recycleView), "来源 早安晚安") != null));
        click(find(a.findViewById(R.id.tagsContainer), "生日快乐"));
        assertEquals("生日快乐", next().getStringExtra("keyword"));
        View collect = a.findViewById(R.id.btnCollect);
        click(collect);
        // The login dialog is already shown before any credentials are entered.
        assertTrue(a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginDialog));
        Login me = loginThroughDialog(a.getSupportFragmentManager(), "13800000013");
        assertTrue(waitFor(collect::isSelected));
        assertEquals(1, favored(me, "1008", "gif"));
        // Port 1 on loopback is expected to refuse connections, so every request fails fast.
        ApiConfig.setBaseUrl("http://127.0.0.1:1");
        ShadowToast.reset();
        click(collect);
        // A failed un-collect shows a toast and leaves the button selected.
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null && collect.isSelected()));
        c.pause().resume(); // a failed check keeps the state
        settle(500);
        assertTrue(collect.isSelected());
        ApiConfig.setBaseUrl(server.baseUrl());
        click(collect);
        assertTrue(waitFor(() -> !collect.isSelected()));
        // The server confirms the un-collect, not just the button state.
        assertEquals(0, favored(me, "1008", "gif"));
        ApiConfig.setBaseUrl("http://127.0.0.1:1");
        ShadowToast.reset();
        click(collect);
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        // A failed collect leaves the button unselected.
        assertFalse(collect.isSelected());
        // replies with no body: a toggle still ends, and a check keeps the state
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("{}".getBytes()); x.close(); });
        empty.start();
        ApiConfig.setBaseUrl("http://127.0.0.1:" + empty.getAddress().getPort());
        click(collect);
        // The toggle still ends, and the button flips to selected.
        assertTrue(waitFor(collect::isSelected));
        c.pause().resume();
        // The state check after resume gets no answer from the {} reply and leaves the button as
        // it was.
        settle(300);
        click(collect);
        assertTrue(waitFor(() -> !collect.isSelected()));
        // stop(0) closes at once without waiting for open exchanges.
        empty.stop(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        RecyclerView rv = a.findViewById(R.id.recycleView);
        // The item at position 1 must be laid out before findViewHolderForAdapterPosition can
        // return its holder.
        rv.scrollToPosition(1);
        settle(200);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Opening a related image reloads the screen with that image's origin.
        assertTrue(waitFor(() -> find(a.findViewById(R.id.textOrigin), "来源 猫咪日常") != null));
    }

    @Test
    public void listViewModelRules() throws Exception {
        // Logs in through the server and AccountManager only, with no dialog.
        Login me = login("13800000014");
        EmojiListViewModel vm = new EmojiListViewModel();
        vm.setEmojiId("103");
        vm.loadEmojis();
        assertTrue(waitFor(() -> done(vm.getEmojiListData())));
        vm.selectItem(-1);
        vm.selectItem(3);
        // Neither -1 nor 3 moves the position from 0, so both are rejected as out of range for
        // package 103.
        assertEquals(0, (int) vm.getPositionData().getValue());
        vm.selectItem(2);
        assertEquals(2, (int) vm.getPositionData().getValue());
        vm.refreshFavorite();
        vm.toggleFavorite(0); // ignored while the package state loads
        assertTrue(waitFor(() -> done(vm.getFavoriteData())));
        // The toggle was dropped, not queued, so nothing reached the server.
        assertEquals(0, favored(me, "103", "emotion"));
        ApiConfig.setBaseUrl("http://127.0.0.1:1");
        vm.toggleFavorite(1);
        assertTrue(waitFor(() -> done(vm.getImageFavoriteData())));
        // A failed image toggle reports false, not an error.
        assertFalse(vm.getImageFavoriteData().getValue().getData());
        vm.refreshFavorite();
        assertTrue(waitFor(() -> done(vm.getFavoriteData())));
        // A failed package refresh also reports false.
        assertFalse(vm.getFavoriteData().getValue().getData());
        ApiConfig.setBaseUrl(server.baseUrl());
        // an image toggle keeps its own prior state while the package state is refreshed...
        vm.toggleFavorite(0);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(vm.getFavoriteData().getValue().getData())));
        vm.selectItem(0);
        assertTrue(waitFor(() -> done(vm.getFavoriteData())));
        vm.toggleFavorite(1);
        vm.selectItem(0);
        // The image toggle ends true even though a selection change refreshed the package state
        // meanwhile.
        assertTrue(waitFor(() -> Boolean.TRUE.equals(vm.getImageFavoriteData().getValue().getData())));
        // ...and the selection may move on while it loads
        assertTrue(waitFor(() -> done(vm.getFavoriteData())));
        vm.toggleFavorite(1);
        vm.selectItem(1);
        // The position updates at once, with the toggle still in flight.
        assertEquals(1, (int) vm.getPositionData().getValue());
        // Lets the pending toggle finish before the download checks.
        settle(300);

        vm.setItemCount(21);
        vm.downloadAll();
        // The limit is 20, so 21 items are refused with a toast and no download.
        assertEquals("一次最多只能下载20张图片", ShadowToast.getTextOfLatestToast());
        EmojiList bad = vm.getEmojiListData().getValue().getData();
        bad.name = "坏包";
        // The loaded data is changed in place: the package is renamed and item 1 points at a URL
        // the server does not serve.
        bad.list.get(1).images.originUrl = server.baseUrl() + "/static/missing";
        vm.setItemCount(bad.list.size());
        vm.downloadAll();
        assertTrue(waitFor(() -> toast().contains("下载失败")));
        // After a failed image the partial folder is removed, not left half-filled.
        assertFalse(new File(AppConstants.emojiDir, "坏包").exists());

        Method isInsideDir = EmojiListViewModel.class.getDeclaredMethod("isInsideDir", String.class, String.class);
        isInsideDir.setAccessible(true);
        String base = AppConstants.emojiDir;
        // True only for a strict child. A .. escape, the base itself and a sibling sharing the
        // prefix (base2/a) are all rejected, so this is not a plain string-prefix test.
        assertEquals(Arrays.asList(true, false, false, false), Arrays.asList(isInsideDir.invoke(vm, base, base + "/a"),
                isInsideDir.invoke(vm, base, base + "/../a"), isInsideDir.invoke(vm, base, base), isInsideDir.invoke(vm, base, base + "2/a")));
        Method fileSuffixOf = EmojiListViewModel.class.getDeclaredMethod("fileSuffixOf", String.class);
        fileSuffixOf.setAccessible(true);
        String[] urls = {"http://h/a/b.png", "http://h/b.jpg!w200", "http://h/b.webp?x=1", "http://h.cn/b", ""};
        // The suffix is taken from the last path segment, ignoring a !w200 tail and a query. A
        // name with no suffix, or an empty URL, gives .gif, and the dot in h.cn is not taken as a
        // suffix.
        String[] want = {".png", ".jpg", ".webp", ".gif", ".gif"};
        for (int k = 0; k < urls.length; k++) assertEquals(want[k], fileSuffixOf.invoke(vm, urls[k]));
    }

    private ImagePackageActivity openPackage() throws Exception {
        ImagePackageActivity.Companion.start(RuntimeEnvironment.getApplication(), "101", "猫咪日常", null);
        ImagePackageActivity a = Robolectric.buildActivity(ImagePackageActivity.class, next()).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycleView);
        // Five rows are the leading row plus four images. Checking the child count too makes sure
        // the rows are laid out, not just counted.
        assertTrue(waitFor(() -> rv.getAdapter().getItemCount() == 5 && rv.getChildCount() == 5));
        return a;
    }

    private static PackageListDialog openDialog(ImagePackageActivity a, int item) throws Exception {
        RecyclerView rv = a.findViewById(R.id.recycleView);
        // The adapter position is item + 1 because position 0 is the leading row.
        click(rv.findViewHolderForAdapterPosition(item + 1).itemView);
        return (PackageListDialog) a.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x instanceof PackageListDialog).findFirst().get();
    }

    private static Login loginThroughDialog(FragmentManager fm, String phone) throws Exception {
        LoginDialog ld = (LoginDialog) fm.getFragments().stream().filter(x -> x instanceof LoginDialog).findFirst().get();
        click(ld.getView().findViewById(R.id.btn_login_phone));
        // The phone-login button opens a plain Dialog, not a fragment, so it is taken from
        // ShadowDialog.
        Dialog pd = ShadowDialog.getLatestDialog();
        ((EditText) pd.findViewById(R.id.edit_phone)).setText(phone);
        click(pd.findViewById(R.id.btn_send_code));
        // Sending the code is asynchronous; the server's debug endpoint has data null until it has
        // made a code for this phone.
        assertTrue(waitFor(() -> !data("GET", "/debug/phonecode?phone=" + phone).isJsonNull()));
        ((EditText) pd.findViewById(R.id.edit_code)).setText(
                data("GET", "/debug/phonecode?phone=" + phone).getAsJsonObject().get("code").getAsString());
        click(pd.findViewById(R.id.btn_phone_login));
        // Returns the user AccountManager saved, so its token and userId match what the server
        // issued.
        assertTrue(waitFor(() -> AccountManager.getUser() != null));
        return AccountManager.getUser();
    }

    /** Setup only: the server's phone login. */
    private static Login login(String phone) throws Exception {
        // The same three server calls the phone-login dialog makes: request a code, read it, log
        // in.
        data("POST", "/v3.0/account/phone/code?phone=" + phone);
        String code = data("GET", "/debug/phonecode?phone=" + phone).getAsJsonObject().get("code").getAsString();
        Login l = new Gson().fromJson(data("POST", "/v3.0/account/login/phone?phone=" + phone + "&code=" + code), Login.class);
        AccountManager.saveLogin(l);
        return l;
    }

    private static int favored(Login me, String id, String type) throws Exception {
        // Returns the server's isFavored value, which the tests compare with 1 or 0.
        return data("GET", "/v3.0/favorite/isFavored?token=" + me.token + "&uid=" + me.userId + "&media_id=" + id
                + "&fav_type=" + type).getAsJsonObject().get("isFavored").getAsInt();
    }

    private static JsonElement data(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Only the "data" member is returned. It is JSON null when the server has nothing, as the
        // phone-code wait relies on.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject().get("data");
    }

    private static boolean done(LiveData<? extends Resource<?>> d) {
        return d.getValue().getStatus() == Resource.State.SUCCESS;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so contains and startsWith checks can
        // be polled before any toast appears.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static Intent next() {
        // Returns null when no activity has been started since the last pop.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void click(View v) throws Exception {
        v.performClick();
        // 350 ms of looper time lets posted work and quick local replies run before the next step.
        settle(350);
    }

    private static View row(RecyclerView rv, String text) {
        // Looks only at rows currently laid out, so a row that has scrolled away gives null.
        for (int k = 0; k < rv.getChildCount(); k++) if (find(rv.getChildAt(k), text) != null) return rv.getChildAt(k);
        return null;
    }

    private static View find(View v, String text) {
        // A depth-first search that returns the first view whose whole text equals the argument;
        // partial matches do not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            View r = find(((ViewGroup) v).getChildAt(k), text);
            if (r != null) return r;
        }
        return null;
    }
}
