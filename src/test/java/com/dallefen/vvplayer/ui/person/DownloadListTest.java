/*
 * Exercises DownloadListActivity against a running DownloadService, with remote files served by
 * DownloadTestKit and download rows seeded in the database for a fixed user. The first test pauses
 * and resumes an HLS download between segments. It checks progress text, status, the joined output
 * file and how often each path was fetched. The second test checks that the menu actions act on
 * whichever row is checked. Rows are listed newest first and the first row starts checked, so the
 * seeded timestamps decide every position used below.
 */
package com.dallefen.vvplayer.ui.person;

import static com.dallefen.vvplayer.service.DownloadTestKit.addRow;
import static com.dallefen.vvplayer.service.DownloadTestKit.row;
import static com.dallefen.vvplayer.service.DownloadTestKit.waitStatus;
import static com.dallefen.vvplayer.service.DownloadTestKit.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.service.DownloadService;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.service.DownloadTestKit;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * Only rows saved under this user name are listed, which is why the row seeded for another
     * user never appears.
     */
    private static final String USER = "list_user";
    private DownloadTestKit kit;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        kit = new DownloadTestKit();
        // The global user name is set before any activity is built, since the list filters its
        // rows by it.
        GlobalConfig.getInstance().userName = USER;
    }

    @After
    public void tearDown() throws Exception {
        // Only the HLS test creates a service controller, hence the null check.
        if (service != null) service.destroy();
        kit.close();
    }

    /** Lays the list out (as a frame would) and returns the text of a view in a row. */
    private static String text(RecyclerView list, int position, int id) {
        // A fixed 1080 by 1920 measure and layout makes the RecyclerView bind view holders for
        // visible positions; without it findViewHolderForAdapterPosition has no holder to return.
        // A RadioButton is read as its checked state, "true" or "false".
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return view instanceof RadioButton ? String.valueOf(((RadioButton) view).isChecked())
                : ((TextView) view).getText().toString();
    }

    private static void waitText(RecyclerView list, int id, String expected) throws InterruptedException {
        // Polls row 0, laying the list out again on every check, so updates made by the background
        // download are picked up.
        waitUntil(expected, () -> expected.equals(text(list, 0, id)));
    }

    private static String name(DownloadStatus status) {
        // Maps a status to its display name by code, so status assertions don't hard-code the
        // text.
        return DownloadStatus.getName(status.getCode());
    }

    @Test
    public void pauseStopsHlsBetweenSegmentsAndResumeCarriesOn() throws Exception {
        // Builds a five-entry playlist of 2-second segments s1.ts to s5.ts, each served with the
        // body segN so the joined output can be checked byte for byte.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 5; i++) {
            playlist.append("#EXTINF:2,\ns").append(i).append(".ts\n");
            kit.files.put("/h/s" + i + ".ts", ("seg" + i).getBytes());
        }
        kit.files.put("/h/p.m3u8", playlist.toString().getBytes());
        // Both semaphores start with zero permits, so the requests for s2 and s4 wait until the
        // test releases them, holding progress at known points.
        Semaphore s2 = new Semaphore(0), s4 = new Semaphore(0);
        kit.gates.put("/h/s2.ts", s2);
        kit.gates.put("/h/s4.ts", s4);
        // Timestamps 3000 and 1000 put the HLS row first and the old finished row second; the
        // other user's row at 5000 would be newest but is filtered out.
        DbVodDownload old = addRow(USER, kit.url("/old.mp4"), DownloadStatus.DOWNLOAD_DONE, 1000);
        addRow("someone", kit.url("/theirs.mp4"), DownloadStatus.DOWNLOAD_DONE, 5000);
        DbVodDownload hls = addRow(USER, kit.url("/h/p.m3u8"), DownloadStatus.WAIT_DOWNLOAD, 3000);
        // Only create() runs here, so nothing downloads until startCommand below. The binder of
        // this same service instance is registered for bind requests, so the activity talks to the
        // controller's service.
        service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                service.get().onBind(new Intent()));

        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = activity.findViewById(R.id.download_list);
        // Two rows for USER; the newest is checked by default, and a download that has not started
        // shows 0/0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("url：" + hls.url, text(list, 0, R.id.download_url));
        assertEquals("true", text(list, 0, R.id.download_check));
        assertEquals("url：" + old.url, text(list, 1, R.id.download_url));
        assertEquals("false", text(list, 1, R.id.download_check));
        assertEquals("0/0", text(list, 0, R.id.download_progress));

        // Starting the service begins the waiting download; progress reaches 1/5 and then stalls
        // because s2 is held.
        service.startCommand(0, 1);
        waitText(list, R.id.download_progress, "1/5");
        assertEquals(name(DownloadStatus.DOWNLOAD_ING), text(list, 0, R.id.download_status));
        // Pause is pressed only once s2's request is known to be in flight, so what is tested is
        // pausing between segments.
        waitUntil("segment 2 requested", () -> kit.count("/h/s2.ts") == 1);

        // With s2 let through after the pause, that segment still completes: the row pauses with 2
        // segments done and shows 2/5.
        shadow.clickMenuItem(R.id.pause_download);
        s2.release();
        assertEquals(2, waitStatus(hls.id, DownloadStatus.DOWNLOAD_PAUSE).downloadTsNum);
        waitText(list, R.id.download_status, name(DownloadStatus.DOWNLOAD_PAUSE));
        assertEquals("2/5", text(list, 0, R.id.download_progress));

        // Resume first puts the row back to waiting; a new run then downloads s3 and stalls on s4,
        // at 3/5.
        shadow.clickMenuItem(R.id.resume_download);
        assertEquals(name(DownloadStatus.WAIT_DOWNLOAD), text(list, 0, R.id.download_status));
        waitText(list, R.id.download_progress, "3/5");
        assertEquals(name(DownloadStatus.DOWNLOAD_ING), text(list, 0, R.id.download_status));
        // the resumed run is paused too, not the ended first one
        shadow.clickMenuItem(R.id.pause_download);
        s4.release();
        assertEquals(4, waitStatus(hls.id, DownloadStatus.DOWNLOAD_PAUSE).downloadTsNum);

        shadow.clickMenuItem(R.id.resume_download);
        // The third run completes, and the output is the five segment bodies joined in playlist
        // order.
        DbVodDownload done = waitStatus(hls.id, DownloadStatus.DOWNLOAD_DONE);
        assertEquals("seg1seg2seg3seg4seg5", new String(Files.readAllBytes(new File(done.fullName).toPath())));
        // Every segment was fetched exactly once over three runs, so a resumed run skips segments
        // already done; the playlist was fetched once per run, three times.
        for (int i = 1; i <= 5; i++) assertEquals(1, kit.count("/h/s" + i + ".ts"));
        assertEquals(3, kit.count("/h/p.m3u8"));

        // the list plays and deletes the file of a download that finished while it was open
        waitText(list, R.id.download_status, name(DownloadStatus.DOWNLOAD_DONE));
        // The finished row is still checked, so play_video passes its fullName as the path, and
        // delete_one removes its database row and the fullPath folder.
        shadow.clickMenuItem(R.id.play_video);
        assertEquals(done.fullName, shadow.getNextStartedActivity().getStringExtra("path"));
        shadow.clickMenuItem(R.id.delete_one);
        assertNull(row(hls.id));
        assertFalse(new File(done.fullPath).exists());
    }

    private DbVodDownload addDownloaded(String path, DownloadStatus status, long timestamp) throws Exception {
        // Saves the row, gives it a real folder under the cache dir holding a one-byte 00.ts, and
        // saves again so fullPath and fullName are stored. The mkdirs assertion fails if the
        // folder already existed.
        DbVodDownload row = addRow(USER, kit.url(path), status, timestamp);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        assertTrue(dir.mkdirs());
        row.fullPath = dir.getPath();
        row.fullName = dir.getPath() + "/00.ts";
        Files.write(new File(row.fullName).toPath(), new byte[]{1});
        row.save();
        return row;
    }

    @Test
    public void menuActionsWorkOnCheckedRow() throws Exception {
        // Timestamps 2000, 1000 and 500 order the rows a, b, w, so a is checked when the activity
        // opens.
        DbVodDownload a = addDownloaded("/a.mp4", DownloadStatus.DOWNLOAD_DONE, 2000);
        DbVodDownload b = addDownloaded("/b.mp4", DownloadStatus.DOWNLOAD_FAIL, 1000);
        DbVodDownload w = addRow(USER, kit.url("/w.mp4"), DownloadStatus.WAIT_DOWNLOAD, 500);
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = activity.findViewById(R.id.download_list);

        int[] menu = {R.id.play_video, R.id.play_vr1, R.id.play_vr2};
        Class<?>[] players = {VideoPlayerActivity.class, VR1PlayerActivity.class, VR2PlayerActivity.class};
        // Each of the three play items starts its own player, each with a's fullName as the path.
        for (int i = 0; i < 3; i++) {
            shadow.clickMenuItem(menu[i]);
            Intent started = shadow.getNextStartedActivity();
            assertEquals(players[i].getName(), started.getComponent().getClassName());
            assertEquals(a.fullName, started.getStringExtra("path"));
        }
        // a waiting row has no file to play yet
        assertEquals("url：" + w.url, text(list, 2, R.id.download_url));
        // Clicking a row's item view checks it; for the waiting row w none of the play items
        // starts anything, and the toast says it has not been downloaded yet.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        for (int id : menu) {
            shadow.clickMenuItem(id);
            assertNull(shadow.getNextStartedActivity());
        }
        assertEquals("尚未下载，不能播放!", ShadowToast.getTextOfLatestToast());
        assertEquals("url：" + a.url, text(list, 0, R.id.download_url));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // a finished row is not resumed, a failed one is
        shadow.clickMenuItem(R.id.resume_download);
        assertEquals(DownloadStatus.DOWNLOAD_DONE.getCode(), row(a.id).downloadStatus);
        assertEquals("url：" + b.url, text(list, 1, R.id.download_url));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadow.clickMenuItem(R.id.resume_download);
        assertEquals(DownloadStatus.WAIT_DOWNLOAD.getCode(), row(b.id).downloadStatus);

        // Deleting the checked b removes its row and folder but not a's file, leaving two rows.
        shadow.clickMenuItem(R.id.delete_one);
        assertNull(row(b.id));
        assertFalse(new File(b.fullPath).exists());
        assertTrue(new File(a.fullName).exists());
        assertEquals(2, list.getAdapter().getItemCount());

        // the row that slid into the deleted one's place is checked and returned
        shadow.clickMenuItem(R.id.backward_with_value);
        // Return-with-value sets RESULT_OK, puts w's url under "address" and finishes the
        // activity.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(w.url, shadow.getResultIntent().getStringExtra("address"));
        assertTrue(activity.isFinishing());
    }
}
