/*
 * Runs one video download on a background thread and reports progress and the final status to a
 * DownloadListener on the main thread. doInBackground picks a method from the URL's video type. A
 * plain file is streamed straight into one file under the public Downloads directory. An HLS
 * playlist is fetched and parsed, and each segment is downloaded with retries and appended to one
 * combined file, starting from the segment count already stored in the record. The shared
 * DbVodDownload record gets its locations filled in and saved before any network request, then its
 * sizes and counts are updated as data arrives, and pauseDownload is honoured only between HLS
 * segments.
 */
package com.dallefen.vvplayer.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.util.FileUtil;
import com.dallefen.vvplayer.util.M3U8;
import com.dallefen.vvplayer.util.NetworkUtil;
import com.dallefen.vvplayer.util.VideoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Response;

/**
 * The Integer result is one of the TYPE_ constants, and onPostExecute turns it into exactly one
 * listener callback.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Status codes returned by the download methods and dispatched in onPostExecute.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    public static final int MAX_TRY_COUNT = 3;

    public static String TAG = "DownloadTask";

    /**
     * The record handed to every listener callback; the download methods overwrite its host, path,
     * file names and size fields.
     */
    public DbVodDownload dbVodDownload;

    private DownloadListener listener;

    private boolean isCanceled = false;

    /**
     * Set from the caller's thread and read only at the top of each HLS segment, so a pause takes
     * effect after the current segment is finished.
     */
    private boolean isPaused = false;

    /**
     * Highest percentage passed to the listener so far; it only ever rises, which filters out
     * repeated or smaller values.
     */
    private int lastProgress = 0;

    public DownloadTask(DownloadListener listener, DbVodDownload dbVodDownload) {
        this.listener = listener;
        this.dbVodDownload = dbVodDownload;
    }

    public void pauseDownload() {
        isPaused = true;
    }

    public void cancelDownload() {
        isCanceled = true;
    }

    /**
     * Runs on the main thread; values[0] is a percentage, and the second value (content length or
     * segment count) is ignored here. Many 1024-byte chunks share the same integer percent, so the
     * listener is called at most once per new percent: for a 1,048,576-byte file, 10 chunks give 0
     * and the 11th chunk (11,264 bytes) gives 1.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = values[0];
        Log.e(TAG,"progress="+progress+", lastProgress="+lastProgress);
        if (progress > lastProgress) {
            listener.onProgress(dbVodDownload, progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        // Any status other than the four constants triggers no callback.
        switch (status) {
            case TYPE_SUCCESS:
                listener.onSuccess(dbVodDownload);
                break;
            case TYPE_FAILED:
                listener.onFailed(dbVodDownload);
                break;
            case TYPE_PAUSED:
                listener.onPaused(dbVodDownload);
                break;
            case TYPE_CANCELED:
                listener.onCanceled(dbVodDownload);
                break;
            default:
                break;
        }
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // Types 1 and 2 always fail, and a type outside 0 to 3 fails without touching the record.
        int videoType = VideoUtil.getVideoType(dbVodDownload.url);
        // 0: general, 1: DASH, 2: Smooth Streaming, 3: HLS
        if ( videoType == 0 )
            return downloadVideoGeneral();
        else if ( videoType == 1 )
            return downloadVideoDash();
        else if ( videoType == 2 )
            return downloadVideoSmooth();
        else if ( videoType == 3 )
            return downloadVideoHls();
        else
            return TYPE_FAILED;
    }

    /**
     * Saves a single file under Downloads/vvplayer/<userName>/<host>/<Base64 of URL path and query>/<last
     * path segment>. Each level is created in turn, and any makeDir failure returns TYPE_FAILED.
     */
    protected Integer downloadVideoGeneral() {
        String DIRECTORY_DOWNLOADS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        Log.e(TAG, "DIRECTORY_DOWNLOADS: ["+DIRECTORY_DOWNLOADS+"]");

        final String dir_home = "vvplayer";
        if ( FileUtil.makeDir(DIRECTORY_DOWNLOADS, dir_home) == false )
            return TYPE_FAILED;
        String dir_home_path = DIRECTORY_DOWNLOADS + "/" + dir_home;

        final String dir_user = GlobalConfig.getInstance().userName;
        if ( FileUtil.makeDir(dir_home_path, dir_user) == false )
            return TYPE_FAILED;

        String dir_user_path = dir_home_path+"/"+dir_user;

        // The host and the Base64 form of path plus query form two directory levels, so the same
        // path on two hosts, or with two queries, never shares a directory.
        Uri dl_uri = Uri.parse(dbVodDownload.url);
        String host = dl_uri.getHost();
        String path = dl_uri.getEncodedPath();
        // the query names the video too, as in play.m3u8?vid=1 and play.m3u8?vid=2
        if ( dl_uri.getEncodedQuery() != null )
            path += "?" + dl_uri.getEncodedQuery();
        // the url path, Base64 encoded on one line with no '/', names the download directory
        String strBase64Path = Base64.encodeToString(path.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        Log.e(TAG, "path="+path);
        Log.e(TAG, "strBase64Path="+strBase64Path);

        if ( FileUtil.makeDir(dir_user_path, host) == false )
            return TYPE_FAILED;
        String dir_user_host_path = dir_user_path + "/" + host;

        if ( FileUtil.makeDir(dir_user_host_path, strBase64Path) == false )
            return TYPE_FAILED;
        String dir_user_host_path_path = dir_user_host_path+"/"+strBase64Path;

        // The locations are stored and saved before the request, so the record already holds them
        // if the fetch below fails.
        dbVodDownload.host = host;
        dbVodDownload.path = strBase64Path;
        dbVodDownload.fileName = dl_uri.getLastPathSegment();
        dbVodDownload.fullPath = dir_user_host_path_path;
        dbVodDownload.fullName = dir_user_host_path_path + "/" + dbVodDownload.fileName;

        dbVodDownload.save();

        InputStream is;
        RandomAccessFile savedFile;

        String downloadUrl = dbVodDownload.url;
        String downloadFileName = dbVodDownload.fullName;

        Response response;
        // A null response or any status other than 200 fails; the response is closed only in the
        // non-200 case.
        if ( (response = NetworkUtil.httpGet(downloadUrl)) == null )
            return TYPE_FAILED;
        if ( response.code() != 200 ) {
            response.close();
            return TYPE_FAILED;
        }

        is = response.body().byteStream();
        try {
            // Mode rw creates the file if it is missing and writes from offset 0 of any existing
            // file.
            savedFile = new RandomAccessFile(downloadFileName, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            response.body().close();
            return TYPE_FAILED;
        }

        // OkHttp reports -1 when the length is unknown; progress then comes out negative (2048
        // bytes gives -204800) and never passes lastProgress, so no progress reaches the listener.
        final long realContentLength = response.body().contentLength();
        dbVodDownload.totalSize = realContentLength;

        long downloadLength = 0;
        byte[] b = new byte[1024];
        int len = 0;
        boolean downloadResult = true;
        try {
            while ((len = is.read(b)) != -1) {
                downloadLength += len;
                savedFile.write(b, 0, len);
                dbVodDownload.downloadSize = downloadLength;
                // Worked example: with a length of 2,000,000 and 512,000 bytes read, 51,200,000 /
                // 2,000,000 = 25.6, truncated to 25.
                int progress = (int) ((downloadLength * 100.0) / realContentLength);
                publishProgress(progress, (int)realContentLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            downloadResult = false;
        }
        // The body and the file are closed on both the finished and the read-error paths.
        response.body().close();
        try {
            savedFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            downloadResult = false;
        }
        // With no length from the server the size is known only now.
        if ( realContentLength < 0 )
            dbVodDownload.totalSize = downloadLength;
        if ( downloadResult == false )
            return TYPE_FAILED;

        return TYPE_SUCCESS;
    }

    protected Integer downloadVideoDash() {
        return TYPE_FAILED;
    }

    protected Integer downloadVideoSmooth() {
        return TYPE_FAILED;
    }

    /**
     * Uses the same directory layout as downloadVideoGeneral; the playlist text is saved as
     * 0.m3u8, and each segment is downloaded to its own file, appended to 00.ts and then deleted.
     */
    protected Integer downloadVideoHls() {
        String DIRECTORY_DOWNLOADS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        Log.e(TAG, "DIRECTORY_DOWNLOADS: ["+DIRECTORY_DOWNLOADS+"]");

        final String dir_sep = "/";

        final String dir_home = "vvplayer";
        if (FileUtil.makeDir(DIRECTORY_DOWNLOADS, dir_home) == false)
            return TYPE_FAILED;
        String dir_home_path = DIRECTORY_DOWNLOADS + dir_sep + dir_home;

        final String dir_user = GlobalConfig.getInstance().userName;
        if ( FileUtil.makeDir(dir_home_path, dir_user) == false )
            return TYPE_FAILED;

        String dir_user_path = dir_home_path + dir_sep + dir_user;

        Uri dl_uri = Uri.parse(dbVodDownload.url);
        String host = dl_uri.getHost();
        String path = dl_uri.getEncodedPath();
        if ( dl_uri.getEncodedQuery() != null )
            path += "?" + dl_uri.getEncodedQuery();
        String strBase64Path = Base64.encodeToString(path.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        if ( FileUtil.makeDir(dir_user_path, host) == false )
            return TYPE_FAILED;
        String dir_user_host_path = dir_user_path + dir_sep + host;

        if ( FileUtil.makeDir(dir_user_host_path, strBase64Path) == false )
            return TYPE_FAILED;
        String dir_user_host_path_path = dir_user_host_path + dir_sep + strBase64Path;

        dbVodDownload.host = host;
        dbVodDownload.path = strBase64Path;
        // A fixed name for the combined output that all segments are appended into.
        dbVodDownload.fileName = "00.ts";
        dbVodDownload.fullPath = dir_user_host_path_path;
        dbVodDownload.fullName = dir_user_host_path_path + dir_sep + dbVodDownload.fileName;

        dbVodDownload.save();

        String downloadUrl = dbVodDownload.url;

        Log.e(TAG, "downloadUrl="+downloadUrl);

        Response response;
        response = NetworkUtil.httpGet(downloadUrl);
        if ( response == null )
            return TYPE_FAILED;
        if ( response.code() != 200 ) {
            response.close();
            return TYPE_FAILED;
        }

        // The raw playlist is kept beside the segments and deleted only after every segment
        // succeeds, so it stays on disk after a pause or failure.
        String downloadM3u8Data = NetworkUtil.responseBody(response);
        String m3u8FileName = dbVodDownload.fullPath + dir_sep +"0.m3u8";
        FileUtil.writeToFile(downloadM3u8Data, m3u8FileName);

        Log.e(TAG, "begin M3U8");

        M3U8 m3u8 = new M3U8();
        // The playlist URL is passed to the parser before parsing; each segment's buildUrl later
        // receives the same parser.
        m3u8.parseUrl(downloadUrl);
        boolean parseResult = m3u8.parse(downloadM3u8Data);
        Log.e(TAG, "end M3U8 get "+parseResult);
        if ( parseResult == false )
            return TYPE_FAILED;

        // resume from the first segment not yet downloaded
        int downloadCount = dbVodDownload.downloadTsNum;
        // A segment count, not a byte size.
        int totalSize = m3u8.tsList.size();
        dbVodDownload.totalTsNum = totalSize;

        String downloadFileName = dbVodDownload.fullName;

        // If downloadTsNum already equals or exceeds the segment count, the loop is skipped and
        // the download reports success.
        for ( int i = downloadCount; i < totalSize; i++ ) {
            // Returning here leaves downloadTsNum at the next unfinished segment, so a new task on
            // the same record resumes there.
            if (isPaused) {
                return TYPE_PAUSED;
            }

            M3U8.TS ts = m3u8.tsList.get(i);
            ts.buildUrl(m3u8);
            // Segment names come from the playlist; a name such as "../x.ts" resolves outside the
            // download directory and fails the whole download.
            String saveFileName = dir_user_host_path_path + dir_sep + ts.fileName;
            if (!isInsideDir(dir_user_host_path_path, saveFileName)) {
                Log.e(TAG, "ts file name out of download directory: " + ts.fileName);
                return TYPE_FAILED;
            }
            Log.e(TAG, "begin download ts=" + ts.downloadUrl);
            // Up to three attempts, each starting the segment file over at offset 0.
            boolean downloadResult = tryDownloadTs(saveFileName, ts.downloadUrl, 3);
            Log.e(TAG, "end download get " + downloadResult + " url=" + ts.downloadUrl);
            if (downloadResult == false)
                return TYPE_FAILED;

            // The counters are updated only after the append, so downloadTsNum counts segments
            // that are already in 00.ts.
            long appendLen = FileUtil.appendToFile(downloadFileName, saveFileName);
            dbVodDownload.downloadTsNum = i + 1;
            dbVodDownload.downloadSize += appendLen;

            // update progress value
            int progress = (int) ((i + 1.0) * 100.0 / totalSize);
            publishProgress(progress, dbVodDownload.downloadTsNum);

            // Deleted only after the append; a failed segment's file is left in place.
            FileUtil.deleteFile(saveFileName);
        }

        FileUtil.deleteFile(m3u8FileName);

        return TYPE_SUCCESS;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator keeps a sibling such as /a/bc from matching /a/b, and the base directory itself is
     * not counted as inside. An IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops at the first success; a tryCount of 0 or less returns false without any request.
     */
    private boolean tryDownloadTs(String saveFilePath, String downloadUrl, int tryCount ) {
        for ( int i = 0; i < tryCount; i++ ) {
            boolean result = downloadTs(saveFilePath, downloadUrl);
            if ( result == true )
                return result;
        }

        return false;
    }

    /**
     * Fails on a null response or a status other than 200. Every attempt writes from offset 0 of
     * the same file, so a retry overwrites the earlier bytes in place.
     */
    private boolean downloadTs(String saveFilePath, String downloadUrl ) {
        InputStream is;
        RandomAccessFile savedFile;

        Response response;
        if ( (response = NetworkUtil.httpGet(downloadUrl)) == null )
            return false;
        if ( response.code() != 200 ) {
            response.close();
            return false;
        }

        is = response.body().byteStream();
        try {
            savedFile = new RandomAccessFile(saveFilePath, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            response.body().close();
            return false;
        }

        byte[] b = new byte[1024];
        int total = 0;
        int len = 0;
        boolean downloadResult = true;
        try {
            while ((len = is.read(b)) != -1) {
                total += len;
                savedFile.write(b, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            downloadResult = false;
        }
        // The body and the file are closed on both the finished and the read-error paths.
        response.body().close();
        try {
            savedFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            downloadResult = false;
        }
        return downloadResult;
    }
}
