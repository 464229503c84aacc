/*
 * Plays a single video URL. start copies only the url of a JSVideo into the intent. onCreate
 * either starts playback or shows a failure toast and closes. onPause and onDestroy pause and stop
 * playback, and both guard against the null view left by that early close.
 */
package im.weshine.stickers.ui.activity.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ToastUtils;

/**
 * Plays a page's video full screen in a VideoView with the standard media controls.
 */
public class Player2Activity extends BaseActivity {
    private static final String EXTRA_VIDEO_URL = "video_url";

    private VideoView videoView;

    public static void start(Context context, JSVideo video) {
        Intent intent = new Intent(context, Player2Activity.class);
        // Only the url field travels with the intent; the JSVideo itself is not passed.
        intent.putExtra(EXTRA_VIDEO_URL, video.url);
        launch(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player2);
        String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(R.string.web_video_play_failed);
            // Returning right after finish leaves videoView null, which is why onPause and
            // onDestroy check for null.
            finish();
            return;
        }
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtils.show(R.string.web_video_play_failed);
                // Returning true marks the error as handled, so VideoView skips its own error
                // dialog and only the toast appears.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        // start may follow setVideoURI at once, because VideoView begins playing when preparation
        // completes.
        videoView.start();
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
