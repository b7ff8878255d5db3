/*
 * Reuses the network video player with the two-pane VR layout, then hands the player to DualScreen
 * so the right pane mirrors the left.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.os.Bundle;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;

/**
 * VR双屏播放网络视频：左右两个半屏显示同一画面。
 */
public class NetVR2PlayerActivity extends NetVideoPlayerActivity {

    public NetVR2PlayerActivity() {
        layoutId = R.layout.activity_vr2_player;
        playerType = DbPlayHistory.PLAYER_VR2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, because attach looks up the pane views by id in the
        // inflated layout.
        VR2PlayerActivity.DualScreen.attach(this, player);
    }
}
