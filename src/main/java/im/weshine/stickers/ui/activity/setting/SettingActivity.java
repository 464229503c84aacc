/*
 * Offers two actions: an update check and logging out. checkUpdate requests the update endpoint
 * with the common parameters and parses the reply as a BaseBean of UpdateInfo. A success is
 * handled on the UI thread, where the server versionCode is compared with the installed one. A
 * newer version opens a dialog whose button views apkUrl in any app that handles ACTION_VIEW. The
 * logout button is shown only while a token is stored.
 */
package im.weshine.stickers.ui.activity.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.UpdateInfo;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * Settings: update check against the server's UpdateInfo, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        launch(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.btn_check_update).setOnClickListener(this);
        View logoutButton = findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(this);
        // Hidden when the stored token is null or empty, which means nobody is logged in.
        logoutButton.setVisibility(TextUtils.isEmpty(AccountManager.getToken()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_update:
                checkUpdate();
                break;
            case R.id.btn_logout:
                AccountManager.logout();
                // The screen closes right after logout, so it never shows a logout button for an
                // account that is already logged out.
                finish();
                break;
            default:
        }
    }

    private void checkUpdate() {
        new HttpRequest<UpdateInfo>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/update").addCommonParams().buildUrl())
                .setResponseType(new TypeToken<BaseBean<UpdateInfo>>() {
                }.getType())
                .setCallback(new HttpRequest.HttpCallback<UpdateInfo>() {
                    @Override
                    public void onFailure(Exception e) {
                        // Any request failure ends in one failure toast; nothing is retried.
                        ToastUtils.show(R.string.me_update_fail);
                    }

                    @Override
                    public void onSuccess(final UpdateInfo data, BaseBean.Pagination pagination) {
                        // Moves to the UI thread before touching the toast or the dialog.
                        ThreadUtils.runOnUiThread(new UiTask() {
                            @Override
                            public void run() {
                                // An update is offered only if data is non-null, the server
                                // versionCode is strictly greater and apkUrl is non-empty. For
                                // example, installed 12 and server 12 shows "up to date", while
                                // server 13 with an apk url shows the dialog.
                                if (data != null && data.versionCode > getVersionCode()
                                        && !TextUtils.isEmpty(data.apkUrl)) {
                                    showUpdate(data);
                                } else {
                                    ToastUtils.show(R.string.me_up_to_date);
                                }
                            }
                        });
                    }
                })
                .execute();
    }

    private void showUpdate(final UpdateInfo info) {
        // The reply can arrive after the user has left. Showing a dialog on a finishing activity
        // can fail with a bad window token, so it is skipped.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.me_new_version)
                .setMessage(info.msg)
                .setPositiveButton(R.string.me_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no app can handle the view intent, startActivity throws
                            // ActivityNotFoundException; the catch turns that into a toast.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)));
                        } catch (Exception e) {
                            ToastUtils.show(R.string.me_no_browser);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0 when the package lookup fails, so any server versionCode above 0
            // then counts as newer.
            return 0;
        }
    }
}
