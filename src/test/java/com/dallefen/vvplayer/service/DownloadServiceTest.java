/*
 * Robolectric tests of DownloadService against DownloadTestKit's local server, with rows inserted
 * straight into the DbVodDownload table. They cover plain files, filtering by user, resuming rows
 * left mid-download, URLs told apart only by their query, and HLS playlists merged into one .ts
 * file. They also cover failure on HTTP errors and on segment paths that leave the folder, and a
 * limit of five parallel downloads with a single polling loop. Waits poll the database while
 * idling the main looper, because the service works on background threads.
 */
package com.dallefen.vvplayer.service;

import static com.dallefen.vvplayer.service.DownloadTestKit.addRow;
import static com.dallefen.vvplayer.service.DownloadTestKit.row;
import static com.dallefen.vvplayer.service.DownloadTestKit.waitStatus;
import static com.dallefen.vvplayer.service.DownloadTestKit.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;


import com.dallefen.vvplayer.MainActivity;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;

import java.io.File;
import java.io.IOException;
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

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private DownloadTestKit kit;
    private ServiceController<DownloadService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        kit = new DownloadTestKit();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        kit.close();
    }

    /**
     * Folder expected for a download: public Downloads, then vvplayer, the user, the host, and the
     * URL path encoded as URL-safe Base64 without line breaks.
     */
    private File folder(String user, String path) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, "vvplayer/" + user + "/127.0.0.1/"
                + Base64.encodeToString(path.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
    }

    private void startService() {
        // Starts the service with flags 0 and start id 1, as the system would after startService.
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    }

    /**
     * Counts live threads with a DownloadService inner-class frame on their stack, meaning running
     * poll loops. The break counts each thread only once.
     */
    private static int pollLoops() {
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(DownloadService.class.getName() + "$")) {
                    loops++;
                    break;
                }
            }
        }
        return loops;
    }

    @Test
    public void startedServiceDownloadsPlainFileOfCurrentUser() throws Exception {
        // 3000 bytes repeating 0,1,...,255, so any truncated or reordered write fails
        // assertArrayEquals.
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        kit.files.put("/v/a.mp4", video);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting MainActivity with storage already granted should start the service, whose
        // intent is captured below.
        Robolectric.buildActivity(MainActivity.class).setup();
        String user = GlobalConfig.getInstance().userName;
        // The last argument fills the row's timestamp. The other user's row must be left in
        // WAIT_DOWNLOAD, and the 404 URL must end in failure.
        DbVodDownload plain = addRow(user, kit.url("/v/a.mp4"), DownloadStatus.WAIT_DOWNLOAD, 1);
        DbVodDownload missing = addRow(user, kit.url("/v/none.mp4"), DownloadStatus.WAIT_DOWNLOAD, 2);
        DbVodDownload other = addRow(user + "_other", kit.url("/v/a.mp4"), DownloadStatus.WAIT_DOWNLOAD, 0);
        // left downloading by a process that ended
        kit.files.put("/v/c.mp4", new byte[]{7});
        DbVodDownload cut = addRow(user, kit.url("/v/c.mp4"), DownloadStatus.DOWNLOAD_ING, 3);
        // two videos told apart by the query alone
        kit.files.put("/v/q.mp4?vid=1", "one".getBytes());
        kit.files.put("/v/q.mp4?vid=2", "two".getBytes());
        DbVodDownload q1 = addRow(user, kit.url("/v/q.mp4?vid=1"), DownloadStatus.WAIT_DOWNLOAD, 4);
        DbVodDownload q2 = addRow(user, kit.url("/v/q.mp4?vid=2"), DownloadStatus.WAIT_DOWNLOAD, 5);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed into a Robolectric-built service, because Robolectric
        // does not run started services by itself.
        service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);

        DbVodDownload done = waitStatus(plain.id, DownloadStatus.DOWNLOAD_DONE);
        File file = new File(folder(user, "/v/a.mp4"), "a.mp4");
        assertEquals(file.getPath(), done.fullName);
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        // Both sizes equal the 3000 served bytes once the download is complete.
        assertEquals(3000, done.downloadSize);
        assertEquals(3000, done.totalSize);
        // an HTTP error page is no download
        waitStatus(missing.id, DownloadStatus.DOWNLOAD_FAIL);
        assertEquals(DownloadStatus.WAIT_DOWNLOAD.getCode(), row(other.id).downloadStatus);
        waitStatus(cut.id, DownloadStatus.DOWNLOAD_DONE);
        assertEquals("one", new String(Files.readAllBytes(new File(waitStatus(q1.id, DownloadStatus.DOWNLOAD_DONE).fullName).toPath())));
        assertEquals("two", new String(Files.readAllBytes(new File(waitStatus(q2.id, DownloadStatus.DOWNLOAD_DONE).fullName).toPath())));

        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            DbVodDownload one = (DbVodDownload) intent.getSerializableExtra("DbVodDownload");
            if ("download.progress".equals(intent.getAction()) && one.id == plain.id) sent++;
        }
        // At least two progress broadcasts for the plain file, each carrying the row as a
        // serializable extra under "DbVodDownload".
        assertTrue(sent >= 2);
    }

    @Test
    public void hlsSegmentsAreAppendedAndBadPlaylistsFail() throws Exception {
        // Setting the user directly in GlobalConfig avoids starting MainActivity for this test.
        String user = "hls_user";
        GlobalConfig.getInstance().userName = user;
        // Segments are referenced in three ways: relative to the playlist, by absolute path with a
        // query, and by full URL.
        kit.files.put("/hls/good.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns1.ts\n#EXTINF:2,\n"
                + "/hls/s2.ts?k=1\n#EXTINF:2,\n" + kit.url("/abs/s3.ts") + "\n#EXT-X-ENDLIST\n").getBytes());
        kit.files.put("/hls/s1.ts", "one-".getBytes());
        kit.files.put("/hls/s2.ts?k=1", "two-".getBytes());
        kit.files.put("/abs/s3.ts", "three".getBytes());
        // bad.m3u8 lists a segment the server answers with 404. escape.m3u8 points above the
        // playlist's directory.
        kit.files.put("/hls/bad.m3u8", "#EXTM3U\n#EXTINF:2,\ns1.ts\n#EXTINF:2,\nbroken.ts\n".getBytes());
        kit.files.put("/hls/escape.m3u8", "#EXTM3U\n#EXTINF:2,\n../x.ts\n".getBytes());
        kit.files.put("/x.ts", "evil".getBytes());
        DbVodDownload good = addRow(user, kit.url("/hls/good.m3u8"), DownloadStatus.WAIT_DOWNLOAD, 1);
        DbVodDownload bad = addRow(user, kit.url("/hls/bad.m3u8"), DownloadStatus.WAIT_DOWNLOAD, 2);
        DbVodDownload escape = addRow(user, kit.url("/hls/escape.m3u8"), DownloadStatus.WAIT_DOWNLOAD, 3);
        startService();

        DbVodDownload done = waitStatus(good.id, DownloadStatus.DOWNLOAD_DONE);
        File folder = folder(user, "/hls/good.m3u8");
        // HLS output is one file named 00.ts holding the segments in playlist order: 4 + 4 + 5 =
        // 13 bytes.
        assertEquals(new File(folder, "00.ts").getPath(), done.fullName);
        assertEquals("one-two-three", new String(Files.readAllBytes(new File(done.fullName).toPath())));
        assertEquals(3, done.downloadTsNum);
        assertEquals(3, done.totalTsNum);
        assertEquals(13, done.downloadSize);
        // No playlist file named 0.m3u8 may be left in the folder after merging.
        assertFalse(new File(folder, "0.m3u8").exists());
        // each segment file is closed before it is appended and deleted
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(folder.getCanonicalPath()));
            } catch (IOException gone) {
            }
        }

        DbVodDownload failed = waitStatus(bad.id, DownloadStatus.DOWNLOAD_FAIL);
        // broken.ts is expected to be requested three times before the row fails, with only s1
        // counted as downloaded.
        assertEquals(3, kit.count("/hls/broken.ts"));
        assertEquals(1, failed.downloadTsNum);

        DbVodDownload outside = waitStatus(escape.id, DownloadStatus.DOWNLOAD_FAIL);
        // The ../x.ts segment must never be requested, nor written above the row's folder.
        assertEquals(0, kit.count("/x.ts"));
        assertFalse(new File(outside.fullPath, "../x.ts").exists());
    }

    @Test
    public void runsAtMostFiveDownloadsAndFreesSlotWhenOneEnds() throws Exception {
        String user = "busy_user";
        GlobalConfig.getInstance().userName = user;
        // With zero permits, every gated request is held open, so five downloads stay in progress.
        Semaphore permits = new Semaphore(0);
        DbVodDownload[] rows = new DbVodDownload[6];
        for (int i = 0; i < 6; i++) {
            kit.files.put("/m/" + i + ".mp4", new byte[]{(byte) i});
            kit.gates.put("/m/" + i + ".mp4", permits);
            rows[i] = addRow(user, kit.url("/m/" + i + ".mp4"), DownloadStatus.WAIT_DOWNLOAD, i + 1);
        }
        // Loops from earlier tests may still run in this JVM. Waiting until none remain is what
        // makes the later count of one meaningful.
        waitUntil("earlier poll loops ended", () -> pollLoops() == 0);
        // a second start command, as from a second MainActivity.onCreate, starts no second loop
        service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).startCommand(0, 2);

        waitUntil("five requests", () -> kit.requested.size() == 5);
        assertEquals(1, pollLoops());
        // After reaching five, a 600 ms pause shows that no sixth request is made while all five
        // are held.
        Thread.sleep(600);
        assertEquals(5, kit.requested.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(DownloadStatus.DOWNLOAD_ING.getCode(), row(rows[i].id).downloadStatus);
        }
        assertEquals(DownloadStatus.WAIT_DOWNLOAD.getCode(), row(rows[5].id).downloadStatus);

        // Releasing one permit ends one download, after which the sixth file is requested. Ten
        // more permits let everything finish.
        permits.release();
        waitUntil("sixth request", () -> kit.count("/m/5.mp4") == 1);
        permits.release(10);
        for (DbVodDownload one : rows) waitStatus(one.id, DownloadStatus.DOWNLOAD_DONE);
    }
}
