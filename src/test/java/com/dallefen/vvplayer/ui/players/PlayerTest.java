/*
 * Opens the network, local and VR player screens with an address and checks the ExoPlayer media
 * item each builds, the HTTP requests it sends and the play history it saves through DataSupport.
 * A MockWebServer answers every request with 404, so only request paths and headers are looked at,
 * never real playback. One ActivityController at a time is held in a field: open() closes the
 * previous screen before building the next, and tearDown closes the last. History rows are kept
 * per user name and address, and the user name is set to tester before each test.
 */
package com.dallefen.vvplayer.ui.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.widget.ImageView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbPlayHistory;
import com.dallefen.vvplayer.ui.cloud.NetVR1PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVR2PlayerActivity;
import com.dallefen.vvplayer.ui.cloud.NetVideoPlayerActivity;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own server and
     * port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the open screen so that close() can run it down and recreate() can rebuild it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        GlobalConfig.getInstance().userName = "tester";
        // Every path gets 404; the tests read only the recorded requests.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        close();
        server.shutdown();
    }

    /**
     * The address goes in under the extra key each screen reads: url for the network screens and
     * path for the local ones. Closing first means two players are never alive at once.
     */
    private Activity open(Class<? extends Activity> cls, String key, String address) {
        close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(key, address);
        controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /**
     * Runs pause, stop and destroy in lifecycle order. Nulling the field makes a second call do
     * nothing, as when tearDown follows a test that already closed its screen.
     */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static Player player(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * The current media item's playback properties carry the URI and MIME type the screen chose
     * for the address.
     */
    private static MediaItem.PlaybackProperties source(Activity activity) {
        return player(activity).getCurrentMediaItem().playbackProperties;
    }

    /**
     * Finds every history row for an address, whatever the user.
     */
    private static List<DbPlayHistory> rows(String address) {
        return DataSupport.where("play_address=?", address).find(DbPlayHistory.class);
    }

    @Test
    public void netPlayerBuildsTheSourceTypeOfTheUrl() throws Exception {
        // Each case pairs a path with the MIME type its media item must carry: the .mpd and .m3u8
        // paths get one, while the .ism manifest and the plain .mp4 get none. The path also serves
        // as the assertion message.
        String[][] cases = {{"/v/a.mpd", MimeTypes.APPLICATION_MPD}, {"/v/a.ism/Manifest", null},
                {"/v/a.m3u8", MimeTypes.APPLICATION_M3U8}, {"/v/a.mp4", null}};
        for (String[] c : cases) {
            String url = server.url(c[0]).toString();
            Activity activity = open(NetVideoPlayerActivity.class, "url", url);
            assertEquals(url, source(activity).uri.toString());
            assertEquals(c[0], c[1], source(activity).mimeType);
            assertTrue(player(activity).getPlayWhenReady());
            // 只有普通文件(Progressive)的请求带Icy-MetaData，清单(DASH/SS/HLS)的请求不带
            RecordedRequest request;
            // Requests left over from earlier cases, or extra fetches, are skipped until the one
            // for this case's path arrives. takeRequest returns null if nothing arrives within ten
            // seconds.
            do {
                request = server.takeRequest(10, TimeUnit.SECONDS);
            } while (!request.getPath().equals(c[0]));
            assertEquals(c[0], c[0].endsWith(".mp4") ? "1" : null, request.getHeader("Icy-MetaData"));
        }
    }

    @Test
    public void netPlayerResumesAndKeepsOneRowPerUserAndUrl() {
        String url = server.url("/v/b.mp4").toString();
        // A row for another user on the same URL, at 1234 ms, must neither be resumed from nor
        // overwritten.
        DbPlayHistory other = new DbPlayHistory();
        other.userName = "other";
        other.play_address = url;
        other.play_position = 1234;
        other.save();

        Activity activity = open(NetVideoPlayerActivity.class, "url", url);
        // The screen starts at 0 despite the other user's row, so the resume lookup is by user as
        // well as address.
        assertEquals(0, player(activity).getCurrentPosition());
        player(activity).seekTo(8000);
        long duration = player(activity).getDuration();
        // The back button saves the position and duration, then finishes the screen.
        activity.findViewById(R.id.btn_backward).performClick();
        assertTrue(activity.isFinishing());

        // Tester's row holds the seek position, 8000 ms, and the duration the player reported
        // before leaving.
        DbPlayHistory row = DataSupport.where("userName=? and play_address=?", "tester", url).findFirst(DbPlayHistory.class);
        assertEquals(DbPlayHistory.SRC_NET, row.src_type);
        assertEquals(DbPlayHistory.PLAYER_VIDEO, row.player_type);
        assertEquals(8000, row.play_position);
        assertEquals(duration, row.duration);

        // Reopening the same URL resumes at the saved 8000 ms.
        activity = open(NetVideoPlayerActivity.class, "url", url);
        assertEquals(8000, player(activity).getCurrentPosition());
        player(activity).seekTo(9000);
        // turned to landscape: the rebuilt screen resumes where the old one was
        activity = controller.recreate().get();
        assertEquals(9000, player(activity).getCurrentPosition());
        // Back also saves. Two saves still leave one row for tester, now at 9000, beside the
        // untouched row of the other user.
        activity.onBackPressed();
        assertEquals(2, rows(url).size());
        assertEquals(9000, DataSupport.where("userName=?", "tester").findFirst(DbPlayHistory.class).play_position);
        assertEquals(1234, DataSupport.where("userName=?", "other").findFirst(DbPlayHistory.class).play_position);
    }

    @Test
    public void localPlayerPlaysThePathResumesAndRecordsIt() {
        // The local path is used as the URI exactly as given, and no MIME type is set.
        String path = "/sdcard/Download/c.mp4";
        Activity activity = open(VideoPlayerActivity.class, "path", path);
        assertEquals(path, source(activity).uri.toString());
        assertNull(source(activity).mimeType);
        // Like the network screen, the local screen resumes at 7000 ms after being recreated.
        player(activity).seekTo(7000);
        activity = controller.recreate().get();
        assertEquals(7000, player(activity).getCurrentPosition());
        activity.findViewById(R.id.btn_backward).performClick();

        // Local plays are saved with SRC_LOCAL, and a fresh screen for the same path starts at the
        // saved 7000 ms.
        DbPlayHistory row = rows(path).get(0);
        assertEquals(DbPlayHistory.SRC_LOCAL, row.src_type);
        assertEquals(DbPlayHistory.PLAYER_VIDEO, row.player_type);
        assertEquals(7000, row.play_position);
        assertEquals(7000, player(open(VideoPlayerActivity.class, "path", path)).getCurrentPosition());
    }

    @Test
    public void vrPlayersPlayTheirAddressResumeAndRecordTheirType() {
        // Each case gives the screen class, its extra key, the expected player type and the
        // expected source type.
        Object[][] cases = {
                {NetVR1PlayerActivity.class, "url", DbPlayHistory.PLAYER_VR1, DbPlayHistory.SRC_NET},
                {NetVR2PlayerActivity.class, "url", DbPlayHistory.PLAYER_VR2, DbPlayHistory.SRC_NET},
                {VR1PlayerActivity.class, "path", DbPlayHistory.PLAYER_VR1, DbPlayHistory.SRC_LOCAL},
                {VR2PlayerActivity.class, "path", DbPlayHistory.PLAYER_VR2, DbPlayHistory.SRC_LOCAL}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) c[0];
            // Network addresses go through the mock server, and local ones are storage paths. Both
            // are named after the class, so each case writes its own history row.
            String address = c[1].equals("url") ? server.url("/vr/" + cls.getSimpleName() + ".mp4").toString()
                    : "/sdcard/Download/" + cls.getSimpleName() + ".mp4";
            Activity activity = open(cls, (String) c[1], address);
            assertEquals(address, source(activity).uri.toString());
            PlayerView playerView = activity.findViewById(R.id.player_view);
            // The two VR layouts are told apart by the expected player type.
            if (c[2].equals(DbPlayHistory.PLAYER_VR1)) {
                // 全景: 画面在球面上
                assertTrue(playerView.getVideoSurfaceView() instanceof SphericalGLSurfaceView);
            } else {
                // 双屏: 左屏一有画面，右屏就拿到同样大小的拷贝
                TextureView left = activity.findViewById(R.id.vr2_left);
                // The left TextureView's listener is fired by hand with a 64x36 surface instead of
                // waiting for one to be created. After that the right ImageView holds a bitmap 64
                // pixels wide.
                left.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 36);
                ImageView right = activity.findViewById(R.id.vr2_right);
                assertEquals(64, ((BitmapDrawable) right.getDrawable()).getBitmap().getWidth());
            }
            player(activity).seekTo(5000);
            activity.findViewById(R.id.btn_backward).performClick();

            // Each address belongs to one case only, so the first row found is that case's row.
            DbPlayHistory row = rows(address).get(0);
            assertEquals(c[2], row.player_type);
            assertEquals(c[3], row.src_type);
            assertEquals(5000, row.play_position);
            // open() closes the screen before it, so each pass of the loop starts from a destroyed
            // player.
            assertEquals(5000, player(open(cls, (String) c[1], address)).getCurrentPosition());
        }
    }
}
