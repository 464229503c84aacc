/*
 * Robolectric tests for the home tab, the web tab and their pages, covering the post flow, the
 * gallery adapter's selection rules, the flow pager's page cache, the JavaScript bridge and
 * WebViewActivity. The tests share the state that open stores in main and fm, so open must run
 * before shown or qqLogin. The helpers app, await, toast and qq come from MeTest, and settle and
 * server are inherited. Most checks read the last URL loaded into a WebView, which also records
 * the javascript: calls the app makes into the page.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;
import static im.weshine.stickers.MeTest.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.ArrayList;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.CustomGalleryBean;
import im.weshine.stickers.jsbridge.JsBridge;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.adapter.gallery.GalleryAdapter;
import im.weshine.stickers.ui.adapter.home.FlowPagerAdapter;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.fragment.*;
import im.weshine.stickers.util.FileNameUtils;

public class HomeWebTest extends AppTestBase {
	private MainActivity main;
	private FragmentManager fm;

	/**
	 * Builds MainActivity with the "tab" extra and runs it through setup, then settles before the
	 * lookup so the tab fragment has been added. Returns null if no fragment carries the
	 * "main_tab_" + tab tag.
	 */
	private Fragment open(int tab) throws Exception {
		main = buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra("tab", tab)).setup().get();
		fm = main.getSupportFragmentManager();
		settle(200);
		return fm.findFragmentByTag("main_tab_" + tab);
	}

	/**
	 * Settles first so a dialog or fragment shown just before is committed and can be found by
	 * tag. The cast is unchecked, so a wrong type only fails where the caller assigns the result.
	 */
	private <T> T shown(String tag) throws Exception {
		settle(100);
		return (T) fm.findFragmentByTag(tag);
	}

	/**
	 * The QQ result goes straight to resultTo with request code 11101. The home test passes the
	 * dialog itself, and the bridge test passes the web fragment. The method then waits until
	 * AccountManager holds a token.
	 */
	private void qqLogin(LoginDialog d, Fragment resultTo) throws Exception {
		v(d, R.id.btn_login_qq).performClick();
		resultTo.onActivityResult(11101, Activity.RESULT_OK, qq("web-qq"));
		await(() -> AccountManager.getToken() != null);
		settle(100);
	}

	/**
	 * Needs the fragment's view to exist already, so call it only after the fragment is added and
	 * settled.
	 */
	private static <T extends View> T v(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/**
	 * Depth-first search that checks children before the node itself and returns the first WebView
	 * it finds, or null. A view that is not a ViewGroup skips the loop and is only checked itself.
	 */
	private static WebView webIn(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webIn(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return v instanceof WebView ? (WebView) v : null;
	}

	/**
	 * Includes javascript: URLs, so assertions on it see the script calls the app sent to the
	 * page.
	 */
	private static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}


	/**
	 * Writes a file of the given size, filled with zeros, into the Camera folder under the public
	 * directory. The gallery needs only the file's path, size and time.
	 */
	private static void media(String dir, String name, int bytes) throws Exception {
		File d = new File(Environment.getExternalStoragePublicDirectory(dir), "Camera");
		// The result is ignored because mkdirs returns false when the folder already exists, as it
		// does on the second DCIM call.
		d.mkdirs();
		File f = new File(d, name);
		java.nio.file.Files.write(f.toPath(), new byte[bytes]);
		// One time for all: the folder order (newest medium first) stays DCIM, then Pictures.
		assertTrue(f.setLastModified(1_600_000_000_000L));
	}

	/**
	 * Seeds two files in DCIM/Camera and one in Pictures/Camera. The test then walks the feed
	 * pages, logs in through the post button, posts one picked file, and checks that a bare
	 * PostActivity cancels on back.
	 */
	@Test
	public void homePostLogsInThenPostsMedia() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		media(Environment.DIRECTORY_DCIM, "a.png", 10);
		media(Environment.DIRECTORY_DCIM, "b.gif", 10);
		media(Environment.DIRECTORY_PICTURES, "c.jpg", 10);
		Fragment home = open(MainActivity.TAB_HOME);
		ViewPager pager = v(home, R.id.view_pager);
		// The pager opens on page 1 rather than on page 0, which is titled "关注".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("关注", pager.getAdapter().getPageTitle(0));
		BaseFragment page = ((FlowPagerAdapter) pager.getAdapter()).getCachedFragment(1);
		WebView web = webIn(page.getView());
		assertEquals("https://feed.example/flow/recommend", page.getArguments().getString("load_url"));
		// Tapping the home tab while already on it reloads the current page's WebView exactly
		// once.
		main.findViewById(R.id.tab_home).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		((BaseFragment) home).onNetworkChanged(FileNameUtils.NETWORK_MOBILE);
		// onNetworkChanged on the home fragment reaches the current page's WebView, and mobile
		// data is reported to the page as status 2.
		assertEquals("javascript:netStatusChange(2)", url(web));
		// While logged out, the post button opens a login dialog instead of posting, and
		// dismissing that dialog toasts "取消".
		v(home, R.id.btn_post).performClick();
		LoginDialog d = shown("home_longin");
		d.dismiss();
		settle(100);
		assertEquals("取消", toast());
		v(home, R.id.btn_post).performClick();
		d = shown("home_longin");
		// After login the same click goes on to start PostActivity for a result. That intent is
		// then used to build the activity.
		qqLogin(d, d);
		Intent post = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
		PostActivity p = buildActivity(PostActivity.class, post).setup().get();
		RecyclerView grid = p.findViewById(R.id.list_gallery);
		RecyclerView paths = p.findViewById(R.id.list_path);
		// Media loading is asynchronous, so the test waits until both lists reach their expected
		// three rows.
		await(() -> grid.getAdapter().getItemCount() == 3 && paths.getAdapter().getItemCount() == 3);
		p.findViewById(R.id.text_folder).performClick();
		// RecyclerView adds child views only during a layout pass, so without measure and layout
		// getChildAt would return null.
		paths.measure(480, 800);
		paths.layout(0, 0, 480, 800);
		// With the folder order fixed by media, row 1 narrows the grid to two files.
		paths.getChildAt(1).performClick();
		settle(100);
		assertEquals(2, grid.getAdapter().getItemCount());
		grid.measure(480, 800);
		grid.layout(0, 0, 480, 800);
		grid.getChildAt(1).findViewById(R.id.imgQueue).performClick();
		// The badge shows the item's position in the selection order, which is 1 for the first
		// pick.
		assertEquals("1", ((TextView) grid.getChildAt(1).findViewById(R.id.imgQueueMultiSelected)).getText());
		((EditText) p.findViewById(R.id.edit_post)).setText("hello");
		p.findViewById(R.id.btn_post).performClick();
		// The post is asynchronous, so the test waits for finish before it reads the result. The
		// server echoes the text and lists one uploaded file.
		await(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		JsonObject r = JsonParser.parseString(shadowOf(p).getResultIntent().getStringExtra("server_result")).getAsJsonObject();
		assertEquals("hello", r.get("text").getAsString());
		assertEquals(1, r.getAsJsonArray("files").size());
		// Without the post intent and with nothing chosen, back press ends with RESULT_CANCELED.
		PostActivity back = buildActivity(PostActivity.class).setup().get();
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	/**
	 * toggleSelect returns the number of selected items after the toggle, and the badges are
	 * renumbered in selection order. The limit is 3.
	 */
	@Test
	public void galleryEnforcesSelectionRules() {
		GalleryAdapter g = new GalleryAdapter(app());
		g.setMaxCount(3);
		// kind, video ms, bytes
		long[][] m = {{0, 0, 1}, {1, 0, 1}, {2, 1000, 1}, {0, 0, 1}, {2, 200000, 1}, {0, 0, 11 << 20}, {2, 1000, 51 << 20}};
		ArrayList<CustomGalleryBean> beans = new ArrayList<>();
		TextView[] badges = new TextView[m.length];
		for (int i = 0; i < m.length; i++) {
			CustomGalleryBean b = new CustomGalleryBean();
			b.kind = (int) m[i][0];
			b.duration = m[i][1];
			b.fileSize = m[i][2];
			beans.add(b);
			badges[i] = new TextView(app());
		}
		g.setBeans(beans);
		for (int i = 4; i < 7; i++) {
			assertEquals(0, g.toggleSelect(badges[i], i));
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(i + 1, g.toggleSelect(badges[i], i));
		}
		// At the limit, row 3 is refused, the count stays 3 and a toast explains why. Unselecting
		// row 0 then drops the count to 2 and renumbers rows 1 and 2 as "1" and "2".
		assertEquals(3, g.toggleSelect(badges[3], 3));
		assertEquals("最多选择3项哟～", toast());
		assertEquals(2, g.toggleSelect(badges[0], 0));
		assertEquals("1", badges[1].getText().toString());
		assertEquals("2", badges[2].getText().toString());
		assertEquals(3, g.toggleSelect(badges[3], 3));
		assertEquals("3", badges[3].getText().toString());
		// a recycled badge, once bound to a selected item, is listed once when selected again
		g.setMultiSelect(true);
		RecyclerView.ViewHolder h = g.onCreateViewHolder(new FrameLayout(app()), 0);
		TextView x = h.itemView.findViewById(R.id.imgQueueMultiSelected);
		// Trace: rows 1 and 2 stay selected. h is bound to selected row 1 and then to unselected
		// row 0, and selecting row 0 through x makes three. Dropping row 1 leaves rows 2 and 0, so
		// x reads "2".
		assertEquals(2, g.toggleSelect(badges[3], 3));
		g.onBindViewHolder(h, 1);
		g.onBindViewHolder(h, 0);
		assertEquals(3, g.toggleSelect(x, 0));
		assertEquals(2, g.toggleSelect(badges[1], 1));
		assertEquals("2", x.getText().toString());
		// appended rows arrive on the UI thread together with their refresh
		g.appendBeans(new ArrayList<>(beans.subList(0, 1)));
		assertEquals(7, g.getItemCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, g.getItemCount());
	}

	/**
	 * A null FragmentManager is enough here because only getItem and getCachedFragment are used.
	 * getItem creates a page on first request and returns the same instance afterwards, and the
	 * cache stays empty until then.
	 */
	@Test
	public void flowPagerCachesPages() {
		FlowPagerAdapter a = new FlowPagerAdapter(null);
		assertNull(a.getCachedFragment(0));
		Fragment f = a.getItem(0);
		assertSame(f, a.getItem(0));
		assertSame(f, a.getCachedFragment(0));
		assertEquals("https://feed.example/flow/follow", f.getArguments().getString("load_url"));
		assertNotSame(f, a.getItem(1));
	}

	/**
	 * Drives the GIF tab and every bridge entry point in order. The login state changes partway:
	 * the checks before showLoginPanel run logged out, and those after it run logged in.
	 */
	@Test
	public void webTabHintSearchNetworkAndBridge() throws Exception {
		Fragment web = open(MainActivity.TAB_GIF);
		WebView w = webIn(v(web, R.id.web_container));
		TextView search = v(web, R.id.btn_search);
		// The search hint arrives asynchronously as three words joined by "、".
		await(() -> search.getHint() != null && search.getHint().toString().split("、").length == 3);
		search.performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		((BaseFragment) web).onNetworkChanged(FileNameUtils.NETWORK_NONE);
		assertEquals("javascript:netStatusChange(0)", url(w));
		main.findViewById(R.id.tab_gif).performClick();
		// Tapping the already selected GIF tab asks the page to pull down, and the call is guarded
		// in case the page lacks pullDownAction.
		assertEquals("javascript:if(window.pullDownAction){pullDownAction();}", url(w));
		JsBridge js = (JsBridge) shadowOf(w).getJavascriptInterface("JSInterface");
		js.checkLoginStatus();
		settle(100);
		// While logged out, the bridge reports status 0 to the page.
		assertEquals("javascript:checkLoginStatusCallback({\"status\":0})", url(w));
		js.refresh();
		settle(100);
		assertEquals(server.baseUrl() + "/emoji", url(w));
		js.share("{\"shareMethod\":\"report\",\"contentType\":\"image\",\"targetUrl\":\"u\",\"contentId\":\"5\"}");
		// A report share made while logged out asks for login in a dialog instead of reporting.
		assertNotNull(shown("report_login"));
		js.showLoginPanel();
		qqLogin(shown("web_login"), web);
		// After login, the callback carries status 1 and the user's uid.
		assertTrue(url(w).startsWith("javascript:showLoginPanelCallback({\"status\":1,\"uid\":\""));
		js.postComment("{\"media_id\":\"m9\"}");
		Fragment c = shown("post_comment_input");
		((EditText) v(c, R.id.edit_comment)).setText("nice");
		v(c, R.id.btn_send).performClick();
		// The comment input removes itself once the send succeeds.
		await(() -> !c.isAdded());
		assertEquals(main.getString(R.string.web_comment_success), toast());
		js.playVideo("{\"url\":\"http://v.example/1.mp4\"}");
		settle(100);
		VideoView video = buildActivity(Player2Activity.class,
				shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.video_view);
		assertEquals("http://v.example/1.mp4", shadowOf(video).getVideoURIString());
		js.showMagic("{\"word\":\"hi\",\"callback\":\"magicDone\"}");
		Fragment m = shown("tag_magic");
		v(m, R.id.btn_confirm).performClick();
		settle(100);
		assertEquals("javascript:magicDone('hi')", url(w));
		// A second showMagic call with a different callback checks that each confirm answers the
		// callback of its own request.
		js.showMagic("{\"word\":\"yo\",\"callback\":\"magic2\"}");
		Fragment m2 = shown("tag_magic");
		v(m2, R.id.btn_confirm).performClick();
		settle(100);
		assertEquals("javascript:magic2('yo')", url(w));
		js.postFeed("{\"callback\":\"feedDone\"}");
		settle(100);
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		PostActivity post = buildActivity(PostActivity.class, req.intent).setup().get();
		((EditText) post.findViewById(R.id.edit_post)).setText("feed");
		post.findViewById(R.id.btn_post).performClick();
		await(post::isFinishing);
		// The test delivers PostActivity's result to main by hand, which then passes the server
		// result to the page's feedDone callback.
		shadowOf(main).receiveResult(req.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertTrue(url(w).startsWith("javascript:feedDone({") && url(w).contains("\"text\":\"feed\""));
	}

	@Test
	public void webViewActivityTitleAndBack() {
		String u = "https://m.stickers.example/s?kw=cat";
		// Starts the activity from the application context, so the intent is read from the
		// application's shadow.
		WebViewActivity.openWithKeyword(app(), u, "cat");
		WebViewActivity a = buildActivity(WebViewActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup().get();
		assertEquals("cat", ((TextView) a.findViewById(R.id.text_title)).getText().toString());
		WebView w = a.findViewById(R.id.web_view);
		assertTrue(w.getSettings().getJavaScriptEnabled());
		assertEquals(u, url(w));
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}
}
