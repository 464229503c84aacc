/*
 * Exercises ShareHelper and the screens that call it by checking what leaves the app: intents
 * started into other packages, SDK request bundles and log lines, toasts, files in the cache and
 * download directories, and broadcasts. Most tests begin from host, the detail page for package
 * 1001. install registers a package carrying the signature the opensdk holds and gives it a
 * launcher activity, so the app's install checks pass. startedIn drains started intents until one
 * targets a package, wx decodes its extras into a SendMessageToWX.Req, and until and toast poll
 * with waitFor. Files are found through cached, which asks ShareHelper for the local path of a
 * URL.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.*;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import im.weshine.gif.R;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.c.ShareHelper;
import im.weshine.stickers.jsbridge.JsBridge;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity;
import im.weshine.stickers.ui.dialog.*;
import im.weshine.stickers.ui.fragment.home.HomeWebFragment;
import im.weshine.stickers.ui.service.DownloadVideoService;
import im.weshine.stickers.util.*;
import im.weshine.stickers.wxapi.WXEntryActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {
	private static final String DD = "com.alibaba.android.rimet";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The detail page for package 1001 is expected to share g1001.gif from this path.
	 */
	private String url(String name) {
		return server.baseUrl() + "/static/" + name;
	}

	private static String cached(String url) {
		return ShareHelper.getShareUrl(url);
	}

	/**
	 * The download target takes the base name of the share-cache file plus the extension, inside
	 * AppConstants.downloadDir.
	 */
	private static File saved(String url, String ext) {
		return new File(AppConstants.downloadDir, new File(cached(url)).getName() + ext);
	}

	/**
	 * WX_APP_SIGNATURE is private, so it is read by reflection and the installed package carries
	 * that signature; the MAIN/LAUNCHER activity M gives the package a resolvable launch entry.
	 */
	private void install(String pkg) throws Exception {
		Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		f.setAccessible(true);
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.signatures = new Signature[]{new Signature((String) f.get(null))};
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(p);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName m = new ComponentName(pkg, "M");
		pm.addActivityIfNotPresent(m);
		pm.addIntentFilterForActivity(m, main);
	}

	private FragmentActivity host() throws Exception {
		FragmentActivity a = Robolectric.buildActivity(EmojiDetailActivity.class,
				new Intent(app, EmojiDetailActivity.class).putExtra("package_id", "1001")).setup().get();
		settle(1000);
		return a;
	}

	/**
	 * Every started intent is drained and the last one aimed at pkg is kept; intents for other
	 * packages are dropped along the way, so later calls will not see them.
	 */
	private Intent startedIn(String pkg) throws Exception {
		Intent[] found = new Intent[1];
		until(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && pkg.equals(i.getComponent().getPackageName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private SendMessageToWX.Req wx() throws Exception {
		return new SendMessageToWX.Req(startedIn("com.tencent.mm").getExtras());
	}

	private static void until(Callable<Boolean> c) throws Exception {
		assertTrue(waitFor(c));
	}

	private static void toast(String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Shares at once only when an activity is given; tests pass null to set more fields before
	 * sharing.
	 */
	private static ShareContent share(Activity a, String method, String type, String image) {
		ShareContent c = new ShareContent();
		c.shareMethod = method;
		c.contentType = type;
		c.imageUrl = image;
		c.targetUrl = "https://m.stickers.example/p/1";
		if (a != null) ShareHelper.shareContent(a, c);
		return c;
	}

	/**
	 * Registered under the SDK's provider authority; query keeps its selection arguments, which is
	 * how the mini-program request is observed.
	 */
	public static class Wx extends ContentProvider {
		static String[] args;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { args = a; return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void weChatEmojiPageMiniProgramAndResult() throws Exception {
		FragmentActivity a = host();
		// Before install the click only shows the install toast.
		a.findViewById(R.id.btnWechat).performClick();
		toast("请安装最新版微信");
		install("com.tencent.mm");
		settle(300);
		a.findViewById(R.id.btnWechat).performClick();
		SendMessageToWX.Req req = wx();
		// The emoji message points at the cached copy of the GIF, and its thumbnail decodes to
		// 100x100.
		assertEquals(cached(url("g1001.gif")), ((WXEmojiObject) req.message.mediaObject).emojiPath);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals("100x100", thumb.getWidth() + "x" + thumb.getHeight());

		// MMessageActV2.send starts WXEntryActivity with a response bundle; the test creates that
		// activity with the wx_token_key extra added and expects the success toast.
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.content = "weixin://sendresp?appid=x";
		args.bundle = new Bundle();
		new SendMessageToWX.Resp().toBundle(args.bundle);
		MMessageActV2.send(app, args);
		Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")).create();
		toast("分享成功");

		// The dialog's timeline button sends a request for the timeline scene titled with
		// share_app_title.
		ShareDialog d = new ShareDialog();
		d.show(a.getSupportFragmentManager(), "s");
		settle(100);
		d.getView().findViewById(R.id.btn_share_timeline).performClick();
		req = wx();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(a.getString(R.string.share_app_title), req.message.title);

		// btnSP's request shows up as a query on the registered provider; its args carry the
		// detail path for id 1001 with this app's package as from.
		Robolectric.buildContentProvider(Wx.class).create("com.tencent.mm.sdk.comm.provider");
		a.findViewById(R.id.btnSP).performClick();
		until(() -> Wx.args != null);
		assertTrue(String.join(",", Wx.args).contains("pages/detail/detail?id=1001&from=" + app.getPackageName()));
	}

	@Test
	public void qqQZoneBundlesReachQqAndWebTabForwardsResults() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.tab_gif).performClick();
		settle(300);
		HomeWebFragment web = null;
		for (Fragment f : m.getSupportFragmentManager().getFragments())
			if (f instanceof HomeWebFragment) web = (HomeWebFragment) f;
		// jsBridge is private, so it is read by reflection to call share with the same JSON-like
		// string form a page passes.
		Field bridge = HomeWebFragment.class.getDeclaredField("jsBridge");
		bridge.setAccessible(true);
		JsBridge js = (JsBridge) bridge.get(web);
		js.share("{shareMethod:QQ,contentType:image,imageUrl:'" + url("q1.png") + "'}");
		// Calls are checked through the log lines under the SDK's log tag.
		Callable<String> log = () -> ShadowLog.getLogsForTag("Tencent").toString();
		until(() -> log.call().contains("shareToQQ"));
		// The logged request carries req_type=5 and the cached file path as imageLocalUrl.
		assertTrue(log.call().contains("req_type=5") && log.call().contains("imageLocalUrl=" + cached(url("q1.png"))));
		// Results reach the app through the fragment: request 10103 with ret 0 gives the success
		// toast, and 10104 cancelled gives the cancel toast.
		web.onActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("ret", 0));
		toast("分享成功");

		// A web share with mediaType video goes to shareToQzone titled 闪萌; two pixels of the
		// cached cover are then checked to differ.
		js.share("{shareMethod:QZone,contentType:web,mediaType:video,targetUrl:t,imageUrl:'" + url("v1.png") + "'}");
		until(() -> log.call().contains("shareToQzone"));
		assertTrue(log.call().contains("title=闪萌"));
		Bitmap cover = BitmapFactory.decodeFile(cached(url("v1.png")));
		assertNotEquals(cover.getPixel(0, 0), cover.getPixel(120, 120));
		web.onActivityResult(10104, Activity.RESULT_CANCELED, null);
		toast("分享已取消");
	}

	@Test
	public void dingTalkSendsWebAndImageMessages() throws Exception {
		// The DD package passes the same install check; web shares send the target URL and image
		// shares the remote image URL rather than the cached path.
		Activity a = host();
		ShareContent c = share(a, "DingTalk", "web", url("d.png"));
		toast("请安装最新版钉钉");
		install(DD);
		ShareHelper.shareContent(a, c);
		assertEquals(c.targetUrl, startedIn(DD).getStringExtra("_dd_webpage_url"));
		c.contentType = "image";
		ShareHelper.shareContent(a, c);
		assertEquals(c.imageUrl, startedIn(DD).getStringExtra("_dd_image_url"));
	}

	@Test
	public void storeDownloadsAndDownloadImageCopiesCache() throws Exception {
		Activity a = host();
		// store downloads downloadUrl, here carrying the query ?a!b, saves it under the
		// share-cache base name with .png and sends a broadcast with the saved file's URI.
		ShareContent c = share(null, "store", "image", url("s.png"));
		c.downloadUrl = url("s.png?a!b");
		ShareHelper.shareContent(a, c);
		File saved = saved(c.downloadUrl, ".png");
		toast("已保存至" + saved.getPath() + "位置啦");
		assertTrue(saved.length() > 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Uri.fromFile(saved).equals(i.getData())));

		// btnDownload copies the cached GIF into the download directory at equal length.
		a.findViewById(R.id.btnDownload).performClick();
		File copy = saved(url("g1001.gif"), ".gif");
		toast("图片已下载，目录：" + copy.getPath());
		assertEquals(new File(cached(url("g1001.gif"))).length(), copy.length());
		// After toasts are reset and the copy is backdated, a second download gives the same toast
		// but leaves the modification time at 1000, so an existing copy is not rewritten.
		ShadowToast.reset();
		settle(300);
		copy.setLastModified(1000);
		a.findViewById(R.id.btnDownload).performClick();
		toast("图片已下载，目录：" + copy.getPath());
		assertEquals(1000, copy.lastModified());
		// With no download directory the store share ends with the permission toast.
		AppConstants.downloadDir = null;
		ShareHelper.shareContent(a, c);
		toast("无读写sd卡权限，无法下载");
	}

	@Test
	public void downloadVideoWritesVideoOfCachedGif() throws Exception {
		Activity a = host();
		// DownloadVideo starts DownloadVideoService with the cached GIF path; the test then runs
		// the service by hand.
		share(a, "DownloadVideo", "image", url("v.gif"));
		until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(cached(url("v.gif")), service.getStringExtra("download_path"));
		Robolectric.buildService(DownloadVideoService.class, service).create().startCommand(0, 1);
		File video = saved(url("v.gif"), ".mp4");
		toast("视频已保存至" + video.getPath());
		// readLong takes the first eight bytes of the video, and the mask keeps bytes 4 to 7 for
		// the comparison.
		assertEquals(0x66747970, new DataInputStream(new FileInputStream(video)).readLong() & 0xffffffffL);
		// A PNG source ends with the failure toast.
		share(a, "DownloadVideo", "image", url("v.png"));
		toast("视频保存失败");
	}

	@Test
	public void reportAsksLoginFirstThenPostsReason() throws Exception {
		FragmentActivity a = host();
		// With no logged-in user, report first shows a login fragment tagged report_login; the
		// button click plus a result for request 11101 carrying openid and access_token logs in,
		// then ReportDialog appears and picking reason 0 posts it.
		ShareContent c = share(null, "report", "image", url("g1001.gif"));
		c.contentId = "1001";
		ShareHelper.shareContent(a, c);
		settle(200);
		Fragment login = a.getSupportFragmentManager().findFragmentByTag("report_login");
		login.getView().findViewById(R.id.btn_login_qq).performClick();
		login.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("openid", "o").putExtra("access_token", "t"));
		until(() -> ShadowDialog.getLatestDialog() instanceof ReportDialog);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_report_reason)).performItemClick(null, 0, 0);
		toast("举报成功");
	}

	@Test
	public void shareUrlRulesCacheReuseAndTrimAbove8MB() throws Exception {
		// A remote URL maps to cacheDir/share/ plus FileNameUtils.toFileName, and a local path is
		// returned unchanged.
		String u = url("r.png");
		assertEquals(AppConstants.cacheDir + "/share/" + FileNameUtils.toFileName(u), cached(u));
		assertEquals("/sdcard/x.gif", cached("/sdcard/x.gif"));
		assertNull(cached(""));
		Activity a = host();
		File old = new File(AppConstants.cacheDir, "share/old");
		old.getParentFile().mkdirs();
		// A file in share/ of exactly 8 << 20 = 8388608 bytes survives the next share; at 8388609
		// bytes it is deleted.
		for (long size = 8 << 20; size <= (8 << 20) + 1; size++) {
			new RandomAccessFile(old, "rw").setLength(size);
			String t = url("t" + size + ".png");
			share(a, "QQ", "image", t);
			until(() -> new File(cached(t)).isFile());
			assertEquals(size == 8 << 20, old.exists());
		}
		// A URL already in Fresco's main disk cache yields a share file of the one byte written
		// under its key.
		String f = url("fresco.png");
		Fresco.getImagePipelineFactory().getMainFileCache().insert(new SimpleCacheKey(f), os -> os.write(7));
		share(a, "QQ", "image", f);
		assertEquals(1, new File(cached(f)).length());
	}
}
