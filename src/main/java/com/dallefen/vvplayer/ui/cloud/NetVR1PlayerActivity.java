/*
 * Reuses the network video player, but selects the spherical VR layout and the VR1 player type,
 * and forwards the activity's resume and pause to the PlayerView.
 */
package com.dallefen.vvplayer.ui.cloud;

import com.google.android.exoplayer2.ui.PlayerView;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbPlayHistory;

/**
 * VR全景播放网络视频：画面贴在ExoPlayer的球面上，拖动或转动手机环视。
 */
public class NetVR1PlayerActivity extends NetVideoPlayerActivity {

    /**
     * These fields are set in the constructor so they already hold their values when onCreate
     * runs.
     */
    public NetVR1PlayerActivity() {
        layoutId = R.layout.activity_vr1_player;
        playerType = DbPlayHistory.PLAYER_VR1;
    }

    // 球面GLSurfaceView随界面恢复/暂停
    @Override
    protected void onResume() {
        super.onResume();
        ((PlayerView) findViewById(R.id.player_view)).onResume();
    }

    /**
     * This runs in the reverse order of onResume: the view is paused first, then the activity.
     */
    @Override
    protected void onPause() {
        ((PlayerView) findViewById(R.id.player_view)).onPause();
        super.onPause();
    }
}
