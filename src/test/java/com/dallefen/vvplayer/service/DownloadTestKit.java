/*
 * A MockWebServer dispatcher that serves byte arrays by request path, records every requested
 * path, and can hold a path back on a semaphore. It also has helpers to insert and reload
 * DbVodDownload rows and to wait on conditions. Map keys include the query string, because
 * RecordedRequest.getPath returns it.
 */
package com.dallefen.vvplayer.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallefen.vvplayer.db.DbVodDownload;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.litepal.crud.DataSupport;

/** Test helpers: a local file server whose paths can be held back, rows, bounded waits. */
public class DownloadTestKit extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /**
     * Keyed by path plus query. A path with no entry is answered with 404.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** A request for a gated path waits for a permit before it is answered. */
    public final Map<String, Semaphore> gates = new ConcurrentHashMap<>();
    /**
     * Synchronized because the server answers on its own threads while tests read the list.
     */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());

    public DownloadTestKit() throws Exception {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public int count(String path) {
        return Collections.frequency(requested, path);
    }

    public void close() throws Exception {
        // Releasing 100 permits per gate frees requests still blocked there, so shutdown need not
        // wait out their 20 s timeouts.
        for (Semaphore gate : gates.values()) gate.release(100);
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String path = request.getPath();
        requested.add(path);
        Semaphore gate = gates.get(path);
        // The timeout is only a bound: after 20 s without a permit, the file is served anyway.
        if (gate != null) gate.tryAcquire(20, TimeUnit.SECONDS);
        byte[] body = files.get(path);
        return body == null ? new MockResponse().setResponseCode(404)
                : new MockResponse().setBody(new Buffer().write(body));
    }

    public static DbVodDownload addRow(String user, String url, DownloadStatus status, long timestamp) {
        DbVodDownload row = new DbVodDownload();
        row.userName = user;
        row.url = url;
        row.downloadStatus = status.getCode();
        row.timestamp = timestamp;
        // save() assigns the row's id, which row() and waitStatus use.
        row.save();
        return row;
    }

    public static DbVodDownload row(int id) {
        return DataSupport.where("id=?", String.valueOf(id)).findFirst(DbVodDownload.class);
    }

    /** Polls (running the main looper, where task results and broadcasts land) for up to 20 s. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    public static DbVodDownload waitStatus(int id, DownloadStatus status) throws InterruptedException {
        // Rereads the row on each poll, so it sees writes made by service threads.
        waitUntil("row " + id + " " + status, () -> row(id).downloadStatus == status.getCode());
        return row(id);
    }
}
