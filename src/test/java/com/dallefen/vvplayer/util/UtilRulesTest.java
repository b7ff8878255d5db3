/*
 * Checks static helpers of the util package against the file system Robolectric provides. They
 * cover video-type detection from a URL, MIME lookup by suffix, opening a file through a
 * FileProvider, appending one file to another, making and deleting folders, and the crash handler
 * that writes a log and passes the throwable on. Files go under the app's files, cache and
 * external-storage folders. The crash test restores the default handler and log path it changes.
 */
package com.dallefen.vvplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.dallefen.vvplayer.data.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Creates any missing parent folders, then replaces the whole file with the UTF-8 bytes, and
     * returns the file so calls can be chained.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void videoTypeIsJudgedByUrlPath() {
        // The type comes from how the URL's path ends: .mpd gives 1 even in upper case,
        // .ism/Manifest gives 2, .m3u8 gives 3 even with a query after it, and anything else gives
        // 0.
        assertEquals(1, VideoUtil.getVideoType("http://h/live/a.MPD"));
        assertEquals(2, VideoUtil.getVideoType("http://h/v/movie.ism/Manifest"));
        assertEquals(3, VideoUtil.getVideoType("https://h/hls/index.m3u8?token=1"));
        assertEquals(0, VideoUtil.getVideoType("http://h/a.mp4"));
        // the query is not part of the path
        assertEquals(0, VideoUtil.getVideoType("http://h/play?file=x.m3u8"));
    }

    @Test
    public void suffixGivesMimeAndOpenFileUsesFileProvider() throws Exception {
        assertEquals("video/mp4", MapTable.getMIMETypeBySuffix(".mp4"));
        assertEquals("image/jpeg", MapTable.getMIMETypeBySuffix(".jpg"));
        assertEquals("*/*", MapTable.getMIMETypeBySuffix(".xyz"));
        assertEquals("*/*", MapTable.getMIMETypeBySuffix(""));

        Application app = RuntimeEnvironment.getApplication();
        // The upper-case .MP4 suffix still has to map to video/mp4 in the intent below.
        File file = write(new File(Environment.getExternalStorageDirectory(), "Movies/Clip.MP4"), "x");
        // The file is shared as a content URI with a read grant because newer Android versions
        // reject file URIs passed to other apps.
        MapTable.openFile(app, file.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.dallefen.vvplayer.fileprovider", intent.getData().getAuthority());
        assertEquals("video/mp4", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void appendToFileAppendsSourceAndReturnsLength() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File dst = write(new File(dir, "00.ts"), "abc");
        File src = write(new File(dir, "1.ts"), "12345");
        // Returns the number of bytes appended: 5 for 12345 after abc.
        assertEquals(5, FileUtil.appendToFile(dst.getPath(), src.getPath()));
        assertEquals("abc12345", text(dst));
        // A missing source returns 0 and leaves the destination as it was.
        assertEquals(0, FileUtil.appendToFile(dst.getPath(), new File(dir, "none.ts").getPath()));
        assertEquals("abc12345", text(dst));
    }

    @Test
    public void makeDirAndDeleteFolders() throws Exception {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        // makeDir creates the nested path and returns true again when the path already exists.
        assertTrue(FileUtil.makeDir(root.getPath(), "vvplayer/user/host"));
        assertTrue(FileUtil.makeDir(root.getPath(), "vvplayer/user/host"));
        File home = new File(root, "vvplayer");
        File seg = write(new File(home, "user/host/p/1.ts"), "x");
        write(new File(home, "user/a.txt"), "y");

        // deleteFile returns true for an existing file and removes it.
        assertTrue(FileUtil.deleteFile(seg.getPath()));
        assertFalse(seg.exists());

        // the folder goes with everything in it
        FileUtil.deleteDirectory(new File(home, "user").getPath());
        assertFalse(new File(home, "user").exists());
        // Deleting a subfolder leaves its parent in place.
        assertTrue(home.isDirectory());

        // deleteDirectory also removes nested levels and the top folder itself.
        write(new File(home, "x/y/z.txt"), "z");
        FileUtil.deleteDirectory(home.getPath());
        assertFalse(home.exists());
    }

    @Test
    public void crashIsLoggedAndHandedToPreviousHandler() throws Exception {
        // The default handler and the log path belong to the whole process, so both are saved here
        // and restored in finally to keep them from leaking into other tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        GlobalSettings settings = GlobalSettings.getInstance();
        String savedPath = settings.crashLogPath;
        File logDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crash");
        // The log folder is moved into the app cache, with a trailing separator, so the test can
        // list it afterwards.
        settings.crashLogPath = logDir.getPath() + File.separator;
        final List<Throwable> handed = new ArrayList<>();
        try {
            // The lambda records every throwable that reaches the first handler in the chain.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
            // installed twice (MainActivity created again): still one log and one hand-on
            Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler());
            // The chain is the lambda, then a MyCrashHandler installed as the default, then this
            // one, created after it. One call must write one log and reach the lambda exactly once
            // with the same throwable.
            MyCrashHandler handler = new MyCrashHandler();
            RuntimeException boom = new RuntimeException("boom-42");
            handler.uncaughtException(Thread.currentThread(), boom);

            assertEquals(1, handed.size());
            assertSame(boom, handed.get(0));
            File[] logs = logDir.listFiles();
            assertNotNull(logs);
            assertEquals(1, logs.length);
            String log = text(logs[0]);
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of times the message appears: exactly one.
            assertEquals(1, log.split("boom-42", -1).length - 1);
            // The test method's name appears in the log, so the stack trace is written too.
            assertTrue(log.contains("crashIsLoggedAndHandedToPreviousHandler"));
            // The log starts with a yyyy-MM-dd HH:mm:ss timestamp. (?s) lets the dot match across
            // line breaks for the rest of the log.
            assertTrue(log.matches("(?s)\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}.*"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
            settings.crashLogPath = savedPath;
        }
    }
}
