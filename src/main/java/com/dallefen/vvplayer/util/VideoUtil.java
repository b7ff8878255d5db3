/*
 * Inspects video sources. It classifies a URL by its path suffix into a streaming type code, and
 * reads the duration and a thumbnail frame from a local file through MediaMetadataRetriever. Both
 * retriever methods log runtime failures, return null and release the retriever in finally.
 */
package com.dallefen.vvplayer.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

public class VideoUtil {

    /**
     * 按url的路径判断视频类型：0: 普通文件, 1: DASH(.mpd), 2: Smooth Streaming(.ism), 3: HLS(.m3u8)
     */
    public static int getVideoType(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return 0;
        }
        // Lowercasing makes the suffix checks case-insensitive, so ".M3U8" still counts as HLS.
        path = path.toLowerCase();
        if (path.endsWith(".mpd")) {
            return 1;
        } else if (path.matches(".*\\.isml?(/manifest(\\(.+\\))?)?")) {
            return 2;
        } else if (path.endsWith(".m3u8")) {
            return 3;
        }
        return 0;
    }

    // 视频时长（毫秒），读不到时返回null
    public static Long ffGetVideoTotalTime(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives null. A non-numeric value throws NumberFormatException,
            // which the catch below turns into null.
            return duration == null ? null : Long.valueOf(duration);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    // 毫秒时长转为 "HH:mm:ss"，没有时长时为 "0"
    public static String durationToString(Long ms) {
        if (ms == null) {
            return "0";
        }
        // Integer division drops the sub-second part: 3725999 ms becomes 3725 s, which is
        // "01:02:05".
        return TimeUtil.durationToString((int) (ms / 1000));
    }

    // 取视频的一帧作为缩略图，失败返回null
    public static Bitmap ffGetVideoThumbnail(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Release errors are only logged, so they cannot replace the value returned from the caller's
     * try block.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
