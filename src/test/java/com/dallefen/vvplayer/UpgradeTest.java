/*
 * Robolectric tests of the upgrade flow against a MockWebServer that serves version JSON and the
 * APK. Each start enqueues one response, waits for the activity's worker threads, then checks the
 * AlertDialog, toasts, DbVersionInfo and DbApkDownload rows, and the shadow DownloadManager.
 * complete() does the DownloadManager's part: it fetches the APK, writes it to the request's
 * destination and broadcasts completion, which drives the MD5 check and the install intent.
 */
package com.dallefen.vvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dallefen.vvplayer.data.GlobalSettings;
import com.dallefen.vvplayer.db.DbApkDownload;
import com.dallefen.vvplayer.db.DbVersionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * Payload served as the APK. md5(apk) is the checksum that lets a download pass verification.
     */
    private final byte[] apk = "vvplayer apk bytes".getBytes();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        GlobalSettings.getInstance().versionUrl = server.url("/version.json").toString();
        // FileProvider把各根目录缓存在静态表里，而每个测试的外部存储目录不同
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // If the cache were not cleared, a FileProvider from an earlier test would resolve against
        // a stale directory and break the content URI assertion.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerVersionDialogDownloadsAndInstallsApk() throws Exception {
        // Code 2 is newer than the running app, so a dialog is expected, titled with version 1.2
        // and showing the description for 2.
        MainActivity activity = start(version(2, md5(apk)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否下载新版本？version=1.2", shadowOf(dialog).getTitle().toString());
        assertEquals("版本描述：新功能2", shadowOf(dialog).getMessage().toString());
        // The positive button starts the download. One DbApkDownload row keeps the DownloadManager
        // id used to look up the request.
        click(AlertDialog.BUTTON_POSITIVE);

        DbApkDownload row = DataSupport.findFirst(DbApkDownload.class);
        DownloadManager.Request request = shadowOf(dm()).getRequest(row.downloadId);
        assertEquals(server.url("/vv.apk").toString(), shadowOf(request).getUri().toString());
        // The APK goes to the app's external Downloads directory and is named by version code,
        // here vvplayer-2.apk.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "vvplayer-2.apk");
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());

        complete(row.downloadId, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry a FileProvider content URI, not the file URI that the
        // request used.
        assertEquals("content://com.dallefen.vvplayer.fileprovider/download/vvplayer-2.apk",
                install.getData().toString());
    }

    @Test
    public void badMd5OrFailedDownloadSaysSoAndInstallsNothing() throws Exception {
        // The checksum is taken from other bytes, so a successful download must be rejected with a
        // toast and nothing installed.
        MainActivity activity = start(version(2, md5("other".getBytes())));
        click(AlertDialog.BUTTON_POSITIVE);
        long id = DataSupport.findFirst(DbApkDownload.class).downloadId;

        complete(id, DownloadManager.STATUS_SUCCESSFUL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("校验失败", ShadowToast.getTextOfLatestToast());

        // 完成后不再监听：另一个版本的下载失败
        start(version(3, ""));
        click(AlertDialog.BUTTON_POSITIVE);
        // Rows are looked up by versionCode because the version 2 row is still in the table.
        long failed = DataSupport.where("versionCode=?", "3").findFirst(DbApkDownload.class).downloadId;
        complete(failed, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

        // 再次选择下载：失败的下载重新入队
        start(version(3, ""));
        click(AlertDialog.BUTTON_POSITIVE);
        // Three requests in total: version 2, the failed version 3, and its re-enqueue under a
        // fresh id.
        assertEquals(3, shadowOf(dm()).getRequestCount());
        assertNotEquals(failed, DataSupport.where("versionCode=?", "3").findFirst(DbApkDownload.class).downloadId);
    }

    @Test
    public void ignoredVersionShowsToastUntilHigherVersion() throws Exception {
        start(version(2, ""));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the ignore choice and marks the version 2 row as ignored.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(DataSupport.where("versionCode=?", "2").findFirst(DbVersionInfo.class).ignore);

        start(version(2, ""));
        // No dialog is created for an ignored code. assertSame shows the latest dialog is still
        // the first one, and a toast explains why instead.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您已选择忽略本次升级（version=2）"));

        // A higher code is not covered by the ignore, so the dialog comes back, titled 1.3.
        start(version(3, ""));
        assertEquals("是否下载新版本？version=1.3",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void sameVersionOrBadAnswerShowsNothing() throws Exception {
        // Four starts that must stay silent: the same code 1, an HTTP 500 carrying a newer body,
        // an empty body, and cut-off JSON. The request count shows that each start did query the
        // server.
        start(version(1, ""));
        start(new MockResponse().setResponseCode(500).setBody(version(2, "")));
        start("");
        start("{\"versionCode\":2,");
        assertEquals(4, server.getRequestCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void knownDownloadIdIsCheckedBeforeEnqueueingAgain() throws Exception {
        String json = version(2, md5(apk));
        start(json);
        click(AlertDialog.BUTTON_POSITIVE);
        long first = DataSupport.findFirst(DbApkDownload.class).downloadId;
        // Sets the shadow request to RUNNING so the next start finds the download still in
        // progress.
        shadowOf(shadowOf(dm()).getRequest(first)).setStatus(DownloadManager.STATUS_RUNNING);
        // 模拟应用重启：旧的下载监听随进程消失
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();

        // 仍在下载：不再入队，完成后由新的界面安装
        MainActivity again = start(json);
        click(AlertDialog.BUTTON_POSITIVE);
        // Still one request: the known id was checked and reused, and completing it lets the new
        // activity's receiver launch the install.
        assertEquals(1, shadowOf(dm()).getRequestCount());
        complete(first, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());

        // DownloadManager已不认识这个id：重新入队并更新记录
        dm().remove(first);
        start(json);
        click(AlertDialog.BUTTON_POSITIVE);
        List<DbApkDownload> rows = DataSupport.findAll(DbApkDownload.class);
        // The row is updated in place, not duplicated, and the manager holds only the new request.
        assertEquals(1, rows.size());
        assertNotEquals(first, rows.get(0).downloadId);
        assertEquals(1, shadowOf(dm()).getRequestCount());
    }

    /**
     * Builds version JSON. For example, code 2 gives version "1.2", versionCode 2, description
     * "新功能2", and the server's /vv.apk as the download URL.
     */
    private String version(long code, String md5) {
        return "{\"version\":\"1." + code + "\",\"versionCode\":" + code + ",\"versionDesc\":\"新功能" + code
                + "\",\"downloadUrl\":\"" + server.url("/vv.apk") + "\",\"md5sum\":\"" + md5 + "\"}";
    }

    private MainActivity start(String body) throws Exception {
        return start(new MockResponse().setBody(body));
    }

    // 启动MainActivity，等升级线程结束后处理它投递到主线程的消息
    private MainActivity start(MockResponse response) throws Exception {
        // One response per start, since each start is expected to make exactly one version
        // request.
        server.enqueue(response);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        // Joins each thread whose class is a MainActivity inner class, for up to 10 s each, so the
        // version request has finished before the main looper is drained.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DownloadManager dm() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // 代替DownloadManager：从请求地址取回文件写到目标位置，设置状态并发出完成广播
    private void complete(long id, int status) throws Exception {
        DownloadManager.Request request = shadowOf(dm()).getRequest(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The served body is the same apk bytes, so the file written here matches md5(apk).
            server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
            okhttp3.Request get = new okhttp3.Request.Builder().url(shadowOf(request).getUri().toString()).build();
            // The destination is a file URI. Its path is written directly, after creating the
            // Downloads directory if needed.
            File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new OkHttpClient().newCall(get).execute().body().bytes());
        }
        // The status is set before broadcasting so any status query the broadcast triggers sees
        // the final value. The idle then delivers the broadcast.
        shadowOf(request).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // Lowercase hex with two digits per byte, which gives 32 characters for MD5.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
