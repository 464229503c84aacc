/*
 * Shows a splash screen with an optional cached ad image and a skip countdown that ends by opening
 * MainActivity. The ad appears only if the stored ad info has an id, the current time lies in its
 * start/end window, and its image path points to a non-empty local file. A handler message
 * re-posts itself each second and finally calls finish(), which every exit path uses to launch the
 * home tab. onPause removes the pending message and onResume posts it again, so the countdown
 * stops while the screen is hidden and resumes with the seconds that remain.
 */
package im.weshine.stickers.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.weshine.gif.R;
import im.weshine.stickers.bean.AdInfoL;
import im.weshine.stickers.data.AppPreferences;

import java.io.File;
import java.util.HashMap;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    private ImageView adImageView;
    private TextView countdownTextView;
    /**
     * Loaded from preferences when the activity is constructed.
     */
    private AdInfoL adInfo = AppPreferences.getAdInfo();
    /**
     * Seconds shown on the skip label; set to 1 when no ad is shown.
     */
    private int countdownSeconds = 4;
    private static String TAG = "Splash_activity";
    /**
     * Set only once the ad image has been decoded into view; ad clicks depend on it.
     */
    private boolean adShown = false;

    /**
     * Each 3245 message shows the remaining seconds, decrements the counter and re-posts itself
     * after 1000 ms; at 0 it finishes. Starting at 4, the labels read 4, 3, 2, 1, and finish runs
     * about 4 s after the first message.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3245:
                    if (countdownSeconds > 0) {
                        countdownTextView.setText("跳过 " + countdownSeconds + "s");
                        countdownSeconds--;
                        countdownHandler.sendEmptyMessageDelayed(3245, 1000);
                    } else {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void finish() {
        MainActivity.start(this, false, MainActivity.TAB_HOME);
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_splash);
        adImageView = (ImageView) findViewById(R.id.image);
        countdownTextView = (TextView) findViewById(R.id.text_time);

        if (!TextUtils.isEmpty(adInfo.getId())) {
            long curTime = System.currentTimeMillis();
            if (curTime < adInfo.getEndTime() && curTime >= adInfo.getStartTime()
                    && !TextUtils.isEmpty(adInfo.getImgUrl())) {
                File imageFile = new File(adInfo.getImgUrl());
                if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                    adShown = true;
                    adImageView.setImageBitmap(BitmapFactory.decodeFile(adInfo.getImgUrl()));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ad_id", adInfo.getId());
                    MobclickAgent.onEvent(this, "ad_show", map);
                }
            } else {
                // An ad outside its time window is removed from preferences. An ad inside its
                // window whose image file is missing is kept.
                AppPreferences.clearAdInfo();
            }
        }
        if (!adShown) {
            countdownTextView.setVisibility(View.GONE);
            // With no ad, the label is hidden and a single tick runs, so MainActivity opens about
            // one second later.
            countdownSeconds = 1;
        }
        adImageView.setOnClickListener(this);
        countdownTextView.setOnClickListener(this);
        // onResume sees this queued message and does not post a second one.
        countdownHandler.sendEmptyMessage(3245);
    }

    @Override
    protected void onPause() {
        if (countdownHandler != null && countdownHandler.hasMessages(3245)) {
            countdownHandler.removeMessages(3245);
        }

        MobclickAgent.onPageEnd("splash");

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("splash");

        if (countdownHandler != null) {
            // Posts only when none is queued, so a single chain of messages drives the counter.
            if (!countdownHandler.hasMessages(3245)) {
                countdownHandler.sendEmptyMessage(3245);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_time:
                finish();
                break;
            case R.id.image:
                // Clicks act only when an ad was displayed. Open type 1 or 3 uses the in-app web
                // view and 2 uses an external browser, each opened after finish() has started
                // MainActivity, so the ad page stays on top. Any other value does nothing, and the
                // countdown keeps running.
                if (adShown && adInfo != null) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("ad_id", adInfo.getId());
                    MobclickAgent.onEvent(this, "ad_click", map);
                    switch (adInfo.getOpenType()) {
                        case 1: {
                            //点击应用内部跳转
                            finish();
                            WebViewActivity.open(SplashActivity.this, adInfo.getUrl());
                            break;
                        }
                        case 2: {
                            //使用外部浏览器打开
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(adInfo.getUrl()));
                            finish();
                            startActivity(intent);
                            break;
                        }
                        case 3: {
                            finish();
                            WebViewActivity.open(SplashActivity.this, adInfo.getUrl());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // The base context is also handed to ContextHelper after the superclass attaches it.
        ContextHelper.attach(newBase);
    }

}
