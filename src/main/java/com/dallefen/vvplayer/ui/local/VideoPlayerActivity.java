/*
 * Plays one local media file full screen with ExoPlayer and keeps a per-user resume position for
 * it in the play-history table. onCreate reads the "path" extra into filePath, sets up immersive
 * full screen and the back button, then play_file builds the player, prepares a progressive source
 * for that path and seeks to the stored position. The position is written back through
 * recordPlayHistory on pause and on the back button, keyed by the current user name and filePath.
 * The player is released in onDestroy. layoutId is read in onCreate, and playerType is stored only
 * on newly inserted history rows.
 */
package com.dallefen.vvplayer.ui.local;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayHistory;

import org.litepal.crud.DataSupport;

/**
 * 文件播放。应用内部下载目录中的文件
 */
public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * Created in initView and shared by the listeners, recordPlayHistory and onDestroy. It stays
     * null until play_file runs, so both the history path and the release path check it first.
     */
    protected SimpleExoPlayer player;
    // VR子类换用自己的布局和播放器类型
    protected int layoutId = R.layout.activity_video_player;
    /**
     * Written into player_type only when recordPlayHistory inserts a new row; an existing row
     * keeps whatever player_type it already had.
     */
    protected int playerType = DbPlayHistory.PLAYER_VIDEO;

    private PlayerView playerView;
    private FloatingActionButton btnBackward;
    private static String TAG = "VideoPlayerActivity";

    /**
     * Path or URI string from the "path" extra. It is both the Uri parsed for playback and the
     * play_address key for history lookups, so the same file has to arrive as the same string each
     * time to find its saved position.
     */
    private String filePath=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置此界面为没有标题栏的
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above has to run before setContentView, and the layout has to be
        // set before the findViewById calls below.
        setContentView(layoutId);
        // 全屏显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //使系统窗口为全屏模式，view仍能响应系统界面事件
        //下面的事件不能少
        View decorView = getWindow().getDecorView();
        //Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // When the system bars reappear, the FULLSCREEN bit is cleared in visibility, so the same
        // three flags are applied again to return to immersive mode.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });

        btnBackward = findViewById(R.id.btn_backward);
        // Alpha 10 out of 255 leaves the button background almost fully transparent over the
        // video.
        btnBackward.getBackground().setAlpha(10);
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doBackward();
            }
        });

        playerView = findViewById(R.id.player_view);
        // The back button follows the playback controller: it is shown while the controls are
        // visible and hidden with them.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                Log.e(TAG, "visibility=" + visibility);
                if (visibility == View.VISIBLE) {
                    //显示
                    btnBackward.show();
                } else {
                    //影藏
                    btnBackward.hide();
                }
            }
        });

        // 传入的播放文件路径
        filePath = (String) getIntent().getSerializableExtra("path");
        // filePath must be assigned before this call, because initView and seekTo read the field
        // rather than a parameter.
        play_file(filePath);
    }

    /**
     * Protected, so a subclass can replace how playback starts. initView has to run before
     * initEvent, because initEvent adds its listener to the player that initView creates.
     */
    protected void  play_file(String fileName){
        initView();
        initEvent();
    }
    //初始化播放器
    private void initView() {
        // Builds the player with default track selection and default buffering, binds it to the
        // view and sets play-when-ready before prepare, so playback starts as soon as enough is
        // buffered. prepare is called with resetPosition false and resetState true. The seek runs
        // after prepare, so it applies to the single window of the prepared source.
        TrackSelector trackSelector = new DefaultTrackSelector();
        //设置缓冲区，EXO有此缓冲
        LoadControl loadControl = new DefaultLoadControl();
        //创建一个SimpleExoPlayer
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        //自己声明的player
        playerView.setPlayer(player);
        //启动！
        player.setPlayWhenReady(true);
        //根据文件地址生成MediaSource
        MediaSource mediaSource = buildMediaSource(filePath);

        //启动exo初始化完成的播放器
        player.prepare(mediaSource, false, true);

        //跳转到上次观看进度
        seekTo();
    }

    //初始化事件监听
    private void initEvent() {
        // These callbacks only log and show toasts, and none of them changes playback. A buffering
        // toast appears each time the state enters BUFFERING, and STATE_READY does nothing.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.e("ExoPlayer", "onTimelineChanged");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("ExoPlayer", "ExoPlaybackException: " + error);
                error.printStackTrace();
                Toast.makeText(VideoPlayerActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // With the single-child concatenating source there is only one window, so this
                // index is 0.
                int latestWindowIndex = player.getCurrentWindowIndex();
                Log.e("ExoPlayer", "onPositionDiscontinuity reason=" + reason + ", winIndex=" + latestWindowIndex);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.e("ExoPlayer", "playWhenReady: " + playWhenReady + ", playbackState: " + playbackState);
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        Toast.makeText(VideoPlayerActivity.this, "加载中", Toast.LENGTH_LONG).show();
                        break;
                    case Player.STATE_READY:
                        break;
                    case Player.STATE_ENDED:
                        Toast.makeText(VideoPlayerActivity.this, "播放完成", Toast.LENGTH_LONG).show();
                        break;
                }
            }

        });
    }
    //初始化播放地址
    private MediaSource buildMediaSource(String videoUrl) {
        // The "local" user agent only matters for HTTP. DefaultDataSourceFactory also opens file
        // and content URIs, and a string with no scheme is read as a file path.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, "local");

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri videoUri = Uri.parse(videoUrl);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(videoUri);

        // Wrapping the source in a one-child ConcatenatingMediaSource gives a timeline with
        // exactly one window.
        return new ConcatenatingMediaSource(mediaSource);
    }
    //点返回按键响应
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item closes the screen without calling doBackward, but finishing
        // still passes through onPause, which saves the position.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //返回按钮响应
    public void doBackward() {
        //保存进度
        Log.e(TAG,"backward...");
        // Saved before finish while the player still exists; onDestroy releases it afterwards.
        recordPlayHistory();
        //保存结果
        Intent intent = getIntent();
        // Returns the launching intent unchanged as the result data.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    public void onBackPressed() {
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
        // player stays null if play_file never built it.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }

    //记录当前观察历史
    private void recordPlayHistory() {
        // Looks up this user's row for filePath. If there is none, it inserts a SRC_LOCAL row;
        // otherwise it updates the position, duration and timestamp in place. For example, leaving
        // at 90000 ms of a 600000 ms file stores play_position 90000 and duration 600000. When
        // ExoPlayer does not yet know the duration, getDuration returns C.TIME_UNSET, and that
        // value is stored as it is.
        if (player == null) {
            return;
        }
        String tips = "播放到：" + player.getCurrentPosition();
        Log.e(TAG, tips);

        String userName = GlobalConfig.getInstance().userName;
        DbPlayHistory playHistory = DataSupport.where("userName=? and play_address=?",userName, filePath).findFirst(DbPlayHistory.class);
        if (playHistory == null) {
            playHistory = new DbPlayHistory();
            playHistory.userName = userName;
            playHistory.src_type = DbPlayHistory.SRC_LOCAL;
            playHistory.player_type = playerType;
            playHistory.play_address = filePath;
            playHistory.play_position = player.getCurrentPosition();
            playHistory.duration = player.getDuration();
            playHistory.timestamp = System.currentTimeMillis();
            playHistory.save();
        } else {
            playHistory.play_position = player.getCurrentPosition();
            playHistory.duration = player.getDuration();
            playHistory.timestamp = System.currentTimeMillis();
            playHistory.save();
        }
    }
    //跳转之前保存的位置
    private void seekTo() {
        String userName = GlobalConfig.getInstance().userName;
        // If several rows match, the one with the newest timestamp wins.
        DbPlayHistory playHistory = DataSupport.where("userName=? AND play_address=?",userName, filePath).order("timestamp desc").findFirst(DbPlayHistory.class);
        if (playHistory == null) {
            return ;
        }

        // The seek is issued before the state reaches READY, and ExoPlayer keeps it for the
        // prepared source; a stored 0 simply starts from the beginning.
        player.seekTo(playHistory.play_position);
    }
}
