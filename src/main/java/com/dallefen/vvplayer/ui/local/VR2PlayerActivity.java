/*
 * Plays local video in the two-pane VR layout, mirroring one decoded picture onto both halves. The
 * nested DualScreen does the work. attach registers it as the left TextureView's surface listener
 * and as a player listener. When the texture becomes available, the player gets a Surface on it;
 * each new frame is copied into a bitmap shown by the right ImageView. Video size changes apply
 * one aspect ratio to both frames. The network two-pane activity uses the same class.
 */
package com.dallefen.vvplayer.ui.local;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.VideoSize;
import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.db.DbPlayHistory;

/**
 * VR双屏播放本地视频：左右两个半屏显示同一画面。
 */
public class VR2PlayerActivity extends VideoPlayerActivity {

    public VR2PlayerActivity() {
        layoutId = R.layout.activity_vr2_player;
        playerType = DbPlayHistory.PLAYER_VR2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called after super.onCreate because the pane views must already be in the
        // layout.
        DualScreen.attach(this, player);
    }

    /**
     * 播放器只渲染到左半屏的TextureView；左屏每出一帧，就拷贝到右半屏的ImageView。
     * 网络VR双屏(NetVR2PlayerActivity)也用它。
     */
    public static class DualScreen implements TextureView.SurfaceTextureListener, Player.Listener {
        private final SimpleExoPlayer player;
        private final TextureView left;
        private final ImageView right;
        private final AspectRatioFrameLayout leftFrame;
        private final AspectRatioFrameLayout rightFrame;
        /**
         * Wraps the left SurfaceTexture. It is created when the texture becomes available and
         * released when the texture is destroyed.
         */
        private Surface surface;
        /**
         * A single bitmap serves both panes: the right ImageView displays it, and each left frame
         * is copied into it, so it is sized to the left texture.
         */
        private Bitmap frame;

        /**
         * The new instance is referenced only through these two listener registrations, so it
         * lives as long as the view and the player hold it.
         */
        public static void attach(Activity activity, SimpleExoPlayer player) {
            DualScreen dualScreen = new DualScreen(activity, player);
            dualScreen.left.setSurfaceTextureListener(dualScreen);
            player.addListener(dualScreen);
        }

        private DualScreen(Activity activity, SimpleExoPlayer player) {
            this.player = player;
            left = activity.findViewById(R.id.vr2_left);
            right = activity.findViewById(R.id.vr2_right);
            leftFrame = activity.findViewById(R.id.vr2_left_frame);
            rightFrame = activity.findViewById(R.id.vr2_right_frame);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            player.setVideoSurface(surface);
            // Calling the size handler here creates the bitmap before the first frame arrives, so
            // onSurfaceTextureUpdated has a bitmap to copy into.
            onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // A new bitmap is made on each size change, matching the left texture in pixels. For
            // example, a 960x1080 pane gives a 960x1080 ARGB bitmap of about 4.1 MB at 4 bytes per
            // pixel.
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            right.setImageBitmap(frame);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The player is detached before the Surface is released, so it stops drawing into it.
            // Returning true lets the TextureView release the SurfaceTexture itself.
            player.clearVideoSurface(surface);
            surface.release();
            return true;
        }

        // 左屏有新帧：拷贝到右屏
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // getBitmap with an existing bitmap copies the current left frame scaled to that
            // bitmap's size, avoiding an allocation per frame. invalidate then makes the ImageView
            // redraw the updated pixels.
            left.getBitmap(frame);
            right.invalidate();
        }

        // 两个半屏保持视频的宽高比
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // A zero height would give an infinite ratio, so such updates are skipped.
            if (videoSize.height > 0) {
                // The display ratio includes the pixel aspect ratio. For example, 1440x1080 with a
                // pixel ratio of 1.333 gives about 1.777, the same as 1920x1080 with square
                // pixels.
                float ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
                leftFrame.setAspectRatio(ratio);
                rightFrame.setAspectRatio(ratio);
            }
        }
    }
}
