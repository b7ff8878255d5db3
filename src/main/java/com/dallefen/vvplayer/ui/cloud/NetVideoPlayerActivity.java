/*
 * Plays one network video full screen in ExoPlayer and remembers where the viewer stopped.
 * onCreate reads the URL from the launching intent, then play_file builds the player, picks a
 * media source from the type VideoUtil reports, seeks to the stored position and attaches the
 * event listener. Position, duration and time are saved to a LitePal table keyed by user name and
 * URL on every pause and on leaving by the back button, and read back on the next start.
 * Subclasses can change the two protected fields before onCreate runs, since setContentView and
 * new history rows read them.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.util.VideoUtil;

import org.litepal.crud.DataSupport;

public class NetVideoPlayerActivity extends AppCompatActivity {
    private static String TAG = "NetVideoPlayerActivity";

    private FloatingActionButton btnBackward;
    private PlayerView playerView;
    protected SimpleExoPlayer player;
    /**
     * Read from the intent in onCreate; it is both the address played and the key for history
     * rows.
     */
    private String playUrl = null;
    // VR子类换用自己的布局和播放器类型
    protected int layoutId = R.layout.activity_net_video_player;
    /**
     * Only written into a new history row; an existing row keeps the value it was created with.
     */
    protected int playerType = DbPlayHistory.PLAYER_VIDEO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);

        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars; a swipe from an edge shows
        // them only briefly.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the fullscreen bit is seen cleared, all three flags are set again so
                // the bars do not stay on screen.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
        btnBackward = findViewById(R.id.btn_backward);
        // Alpha 10 of 255 leaves the button background about 4% opaque.
        btnBackward.getBackground().setAlpha(10);
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBackward();
            }
        });
        playerView = findViewById(R.id.player_view);

        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                Log.e(TAG,"visibility=" + visibility);
                // The back button follows the playback controls: shown while they are visible,
                // hidden otherwise.
                if(visibility != View.VISIBLE){
                    btnBackward.hide();
                }else{
                    btnBackward.show();
                }
            }
        });

        Intent intent = getIntent();
        // Expects a String stored under the key "url"; the value is cast, not converted.
        playUrl = (String) intent.getSerializableExtra("url");

        play_file(playUrl);
    }

    /**
     * initView must run first: it creates the player that initEvent adds its listener to. Both
     * read the playUrl field.
     */
    protected void play_file(String filePath) {
        //初始化然后播放视频
        initView();

        initEvent();

    }

    //初始化组件
    private void initView() {
        //创建一个默认的 TrackSelector
        TrackSelector trackSelector = new DefaultTrackSelector();
        //创建一个默认的LoadControl
        LoadControl loadControl = new DefaultLoadControl();
        //创建一个SimpleExoPlayer
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        //为player设置一个多媒体组件
        playerView.setPlayer(player);
        // Playback starts by itself as soon as enough is buffered.
        player.setPlayWhenReady(true);

        //准备播放资源
        MediaSource mediaSource = buildMediaSource(playUrl);
        // resetPosition is false and resetState is true; the seek to the saved position follows
        // right after.
        player.prepare(mediaSource, false, true);

        seekTo();
    }

    //初始化事件
    private void initEvent() {
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.e("ExoPlayer", "playWhenReady: " + playWhenReady + ", playbackState: " + playbackState);
                // A toast appears on every entry into buffering and once at the end; the ready
                // state does nothing.
                switch (playbackState) {
                    case Player.STATE_ENDED:
                        Toast.makeText(NetVideoPlayerActivity.this, "播放完成", Toast.LENGTH_LONG).show();
                        break;
                    case Player.STATE_READY:

                        break;
                    case Player.STATE_BUFFERING:
                        Toast.makeText(NetVideoPlayerActivity.this, "加载中", Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                int latestWindowIndex = player.getCurrentWindowIndex();
                Log.e("ExoPlayer","onPositionDiscontinuity reason=" + reason + ", winIndex=" + latestWindowIndex);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                Log.e("ExoPlayer", "onTimelineChanged");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("ExoPlayer", "ExoPlaybackException: " + error);
                error.printStackTrace();
                // Errors are only logged and shown; the player is neither retried nor closed.
                Toast.makeText(NetVideoPlayerActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private MediaSource buildMediaSource(String playUrl) {
        // A fixed desktop browser user agent is sent with each HTTP request for manifests and
        // media.
        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7)";
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
        Uri uri = Uri.parse(playUrl);
        // The result is always a concatenating source holding exactly one child.
        ConcatenatingMediaSource multipleMediaSource = new ConcatenatingMediaSource();
        // Example: if getVideoType returns 3 the child is an HLS source, 1 gives DASH, 2 gives
        // SmoothStreaming.
        if (VideoUtil.getVideoType(playUrl) == 1) {
            DashMediaSource mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            multipleMediaSource.addMediaSource(mediaSource);
        }else if (VideoUtil.getVideoType(playUrl) == 2){
            SsMediaSource mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            multipleMediaSource.addMediaSource(mediaSource);
        }else if (VideoUtil.getVideoType(playUrl) == 3){
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            multipleMediaSource.addMediaSource(mediaSource);
        } else {
            // Any other type value falls back to a progressive source that reads the URL as a
            // single media file.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            multipleMediaSource.addMediaSource(mediaSource);
        }
        return multipleMediaSource;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home button finishes without calling setResult, so the caller gets
            // RESULT_CANCELED; onPause still saves the position.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void doBackward(){
        Log.e(TAG,"backward...");
        recordPlayHistory();
        // The launching intent is returned unchanged, so it still carries the url extra.
        Intent intent = getIntent();
        // The launching intent is sent back as the result data.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // doBackward writes the play history and sets the result before super finishes the
        // activity, so the caller gets RESULT_OK.
        doBackward();

        super.onBackPressed();
    }

    // Also saved on every pause, so a screen rebuilt after a rotation, or after the process was
    // ended in the background, resumes where this one was.
    @Override
    protected void onPause() {
        super.onPause();
        recordPlayHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // player is null until play_file has run.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }


    /**
     * 记录播放历史
     */
    private void recordPlayHistory() {
        // Nothing to save before the player exists.
        if(player == null){
            return;
        }
        String tips = "播放到："+player.getCurrentPosition();
        Log.e(TAG, tips);

        String username = GlobalConfig.getInstance().userName;
        // Looks up the row for this user and this URL, so each user keeps a separate position per
        // video.
        DbPlayHistory history = DataSupport.where("userName=? and play_address=?", username, playUrl).findFirst(DbPlayHistory.class);
        // The first save creates the row with the source type, player type and address.
        if (history == null) {
            history = new DbPlayHistory();
            history.userName = username;
            history.src_type = DbPlayHistory.SRC_NET;
            history.player_type = playerType;
            history.play_address = playUrl;
            history.play_position = player.getCurrentPosition();
            // ExoPlayer returns C.TIME_UNSET while the duration is not yet known, and that value
            // is stored as is.
            history.duration = player.getDuration();
            history.timestamp = System.currentTimeMillis();
            history.save();
        } else {
            history.play_position = player.getCurrentPosition();
            history.duration = player.getDuration();
            history.timestamp = System.currentTimeMillis();
            history.save();
        }
    }

    private void seekTo() {
        String username = GlobalConfig.getInstance().userName;
        // If several rows match, the one with the newest timestamp wins.
        DbPlayHistory history = DataSupport.where("userName=? AND play_address=?", username, playUrl).order("timestamp desc").findFirst(DbPlayHistory.class);

        // Without a saved row, playback starts from the beginning.
        if (history == null) {
            return;
        }
        // Positions are in milliseconds: a saved play_position of 90000 resumes 90 seconds in.
        player.seekTo(history.play_position);
    }
}
