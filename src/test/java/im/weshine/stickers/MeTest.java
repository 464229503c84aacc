/*
 * Robolectric tests of the "me" tab: WeChat, QQ and phone login, login failures, counts and badge,
 * the avatar pick-crop-upload flow, link targets, settings update and logout, and AccountManager's
 * per-user storage. openMe stores main, ctl and me, and v, click, text and named all read the
 * fragment's current view through me. The static helpers app, await, toast, qq, phoneCode and
 * loginOf are reused by HomeWebTest. Phone codes are read back from the test server's debug
 * endpoint.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;
import static im.weshine.stickers.account.AccountManager.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import com.google.gson.*;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.URL;

import im.weshine.gif.R;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.UserInfo;
import im.weshine.stickers.ui.activity.*;
import im.weshine.stickers.ui.activity.setting.*;
import im.weshine.stickers.ui.dialog.*;
import im.weshine.stickers.ui.fragment.home.HomeMeFragment;
import im.weshine.stickers.wxapi.WXEntryActivity;

public class MeTest extends AppTestBase {
	private MainActivity main;
	private ActivityController<MainActivity> ctl;
	private HomeMeFragment me;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The tab 3 fragment is cast to HomeMeFragment before the settle, and the other helpers reach
	 * its views through the me field.
	 */
	private void openMe() throws Exception {
		ctl = buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra("tab", MainActivity.TAB_ME)).setup();
		main = ctl.get();
		me = (HomeMeFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_3");
		settle(200);
	}

	private void click(int id) {
		v(id).performClick();
	}

	/**
	 * Returns null when the view is absent, because the tab swaps its logged-in and logged-out
	 * layouts.
	 */
	private View v(int id) {
		return me.getView().findViewById(id);
	}

	/**
	 * Null means the name view is absent, which lets named wait for the logged-in layout to
	 * appear.
	 */
	private String text(int id) {
		return v(id) == null ? null : ((TextView) v(id)).getText().toString();
	}

	/**
	 * Fails the test if waitFor reports that the condition never became true.
	 */
	static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		assertTrue(waitFor(c));
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * QQ and WeChat users are expected to get names starting with "用户", while the phone test
	 * account's name starts with "表情达人".
	 */
	private void named(String prefix) throws Exception {
		await(() -> text(R.id.text_name) != null && text(R.id.text_name).startsWith(prefix));
	}

	/**
	 * Mimics a QQ login result with the fixed access_token "at". loginFailuresLeaveUserLoggedOut
	 * leaves the token out to make the login fail.
	 */
	static Intent qq(String openid) {
		return new Intent().putExtra("openid", openid).putExtra("access_token", "at");
	}

	/**
	 * Reads the JSON "data" field, which is JSON null until the server has issued a code for that
	 * phone, so callers poll it.
	 */
	static String phoneCode(String phone) throws Exception {
		JsonElement d = JsonParser.parseString(new String(new URL(server.baseUrl()
				+ "/debug/phonecode?phone=" + phone).openStream().readAllBytes(), "UTF-8"))
				.getAsJsonObject().get("data");
		return d.isJsonNull() ? null : d.getAsJsonObject().get("code").getAsString();
	}

	/**
	 * Uses the latest AlertDialog as the phone dialog. Only a right code is awaited here; a
	 * wrong-code caller checks the toast itself.
	 */
	private void phoneLogin(String phone, boolean rightCode) throws Exception {
		click(R.id.btn_login_phone);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_phone)).setText(phone);
		d.findViewById(R.id.btn_send_code).performClick();
		String[] code = {null};
		// A one-element array is used because a lambda cannot assign a local variable.
		await(() -> (code[0] = phoneCode(phone)) != null);
		((EditText) d.findViewById(R.id.edit_code)).setText(rightCode ? code[0] : "x");
		d.findViewById(R.id.btn_phone_login).performClick();
		if (rightCode) {
			named("表情达人");
			assertFalse(d.isShowing());
		}
	}

	/**
	 * Installs a fake com.tencent.mm package signed with the SDK's WX_APP_SIGNATURE constant, so
	 * the SDK's package lookup finds WeChat with the signature it expects.
	 */
	private void installWeChat() throws Exception {
		Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		f.setAccessible(true);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.signatures = new Signature[]{new Signature((String) f.get(null))};
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	/**
	 * Checks that the login request went to WeChat's package, then sends back a SendAuth.Resp with
	 * the given error and code, as WeChat would, to WXEntryActivity. That activity must finish as
	 * soon as it handles the reply.
	 */
	private void weChatAnswers(int err, String code) {
		Intent req = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.tencent.mm", req.getComponent().getPackageName());
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = err;
		resp.code = code;
		Bundle b = new Bundle();
		resp.toBundle(b);
		b.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args a = new MMessageActV2.Args();
		a.targetPkgName = app().getPackageName();
		a.targetClassName = WXEntryActivity.class.getName();
		a.bundle = b;
		a.content = "weixin://sendresp";
		MMessageActV2.send(app(), a);
		assertTrue(buildActivity(WXEntryActivity.class,
				shadowOf(app()).getNextStartedActivity()).setup().get().isFinishing());
	}

	@Test
	public void weChatLogin() throws Exception {
		installWeChat();
		openMe();
		click(R.id.btn_login_wechat);
		// The button stays disabled while the WeChat reply is pending.
		assertFalse(v(R.id.btn_login_wechat).isEnabled());
		weChatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode42");
		named("用户");
		assertNotNull(getToken());
	}

	@Test
	public void qqLogin() throws Exception {
		openMe();
		click(R.id.btn_login_qq);
		me.onActivityResult(11101, Activity.RESULT_OK, qq("qq-7"));
		named("用户");
	}

	@Test
	public void phoneLoginShowsCountsAndBadge() throws Exception {
		openMe();
		phoneLogin("13800138000", true);
		// Message counts above the badge's range show as "99+", and the tab's red dot on main
		// becomes visible.
		await(() -> "99+".equals(text(R.id.text_msg_num)));
		assertEquals("34", text(R.id.text_fans_num));
		assertEquals("12", text(R.id.text_follow_num));
		assertEquals(View.VISIBLE, main.findViewById(R.id.me_msg_dot).getVisibility());
	}

	/**
	 * Each failure must leave the buttons usable and no token stored. The failures are: WeChat not
	 * installed, WeChat auth denied, a QQ result without access_token, and a wrong phone code. A
	 * saved login with token "expired" must also be dropped when the tab opens.
	 */
	@Test
	public void loginFailuresLeaveUserLoggedOut() throws Exception {
		openMe();
		click(R.id.btn_login_wechat);
		settle(100);
		assertEquals(app().getString(R.string.me_install_wechat), toast());
		assertTrue(v(R.id.btn_login_wechat).isEnabled());
		installWeChat();
		click(R.id.btn_login_wechat);
		weChatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
		settle(100);
		assertTrue(v(R.id.btn_login_wechat).isEnabled());
		click(R.id.btn_login_qq);
		me.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("openid", "o"));
		settle(100);
		assertTrue(v(R.id.btn_login_qq).isEnabled());
		phoneLogin("13900000001", false);
		await(() -> app().getString(R.string.me_code_wrong).equals(toast()));
		assertNull(getToken());
		saveLogin(loginOf("10001", "expired"));
		openMe();
		await(() -> v(R.id.btn_login_qq) != null && getToken() == null);
		assertNull(v(R.id.text_name));
	}

	/**
	 * A cancelled pick toasts "取消". A picked content URI leads to a crop intent, and the cropped
	 * 50x50 bitmap is saved as head.png and uploaded. The avatar URL then points at the server's
	 * /uploads/.
	 */
	@Test
	public void avatarPickCropUpload() throws Exception {
		openMe();
		phoneLogin("13800138000", true);
		click(R.id.image_head);
		Intent pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("取消", toast());
		click(R.id.image_head);
		pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent()
				.putExtra("data", Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
		await(() -> getAvatar().startsWith(server.baseUrl() + "/uploads/"));
		assertTrue(new java.io.File(AppConstants.cacheDir, "head.png").length() > 0);
	}

	/**
	 * Returns the "url" extra for WebViewActivity targets, and the target class name for anything
	 * else.
	 */
	private String opened(int id) {
		v(id).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		return i.getComponent().getClassName().equals(WebViewActivity.class.getName())
				? i.getStringExtra("url") : i.getComponent().getClassName();
	}

	@Test
	public void linksOpenTheirPages() throws Exception {
		openMe();
		click(R.id.btn_my_collect);
		settle(100);
		((LoginDialog) main.getSupportFragmentManager().findFragmentByTag("login")).dismiss();
		phoneLogin("13800138000", true);
		String m = "https://m.stickers.example/", uid = getUid();
		assertEquals(m + "favor/list", opened(R.id.btn_my_collect));
		assertEquals(m + "notice/list", opened(R.id.btn_my_comment));
		assertEquals(m + "u/" + uid, opened(R.id.btn_post));
		assertEquals(m + "v2/follows/" + uid, opened(R.id.btn_follow));
		assertEquals(m + "v2/fans/" + uid, opened(R.id.btn_fans));
		assertEquals(SettingActivity.class.getName(), opened(R.id.btn_setting));
		click(R.id.btn_change_me);
		UserInfoActivity info = buildActivity(UserInfoActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("表情达人", ((TextView) info.findViewById(R.id.text_name)).getText().toString());
		click(R.id.btn_recommend);
		settle(100);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("share_app") instanceof ShareDialog);
		// From here, starting an activity that nothing resolves fails, so the market button shows
		// its "not installed" toast.
		shadowOf(app()).checkActivities(true);
		click(R.id.btn_mark);
		assertEquals("未安装应用市场", toast());
	}

	@Test
	public void settingsCheckUpdateAndLogOut() throws Exception {
		openMe();
		phoneLogin("13800138000", true);
		SettingActivity s = buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.btn_check_update).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新增动图配字", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(100);
		assertEquals("https://download.stickers.example/stickers-latest.apk",
				shadowOf(s).getNextStartedActivity().getDataString());
		// Raising the installed versionCode to 99 makes the same check report that the app is up
		// to date.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 99;
		s.findViewById(R.id.btn_check_update).performClick();
		await(() -> app().getString(R.string.me_up_to_date).equals(toast()));
		s.findViewById(R.id.btn_logout).performClick();
		assertNull(getToken());
		assertTrue(s.isFinishing());
		// Pausing and resuming main makes the me tab refresh into its logged-out layout.
		ctl.pause().resume();
		assertNotNull(v(R.id.btn_login_wechat));
	}

	static Login loginOf(String uid, String token) {
		Login l = new Login();
		l.userId = uid;
		l.token = token;
		return l;
	}

	/**
	 * A new token for the same uid keeps the saved profile, while a different uid starts with no
	 * nickname or profile. logout clears the user.
	 */
	@Test
	public void accountKeepsLoginAndProfilePerUser() {
		saveLogin(loginOf("1", "t"));
		UserInfo info = new UserInfo();
		info.nickname = "A";
		saveUserInfo(info);
		setLocalAvatar("/h.png");
		assertEquals("/h.png", getAvatar());
		saveLogin(loginOf("1", "t2"));
		assertEquals("A", getUserInfo().nickname);
		saveLogin(loginOf("2", "t"));
		assertNull(getNickname());
		assertNull(getUserInfo());
		logout();
		assertNull(getUser());
	}
}
