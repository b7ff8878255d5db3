/*
 * Picks a MIME type from a file's extension and opens the file in an app that handles that type. A
 * static table maps lowercase dotted extensions to types. openFile lowercases the extension and
 * wraps the file in a FileProvider content Uri under AUTHORITY. It then starts an ACTION_VIEW
 * intent that grants the receiving app read access.
 */
package com.dallefen.vvplayer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MapTable {

    /**
     * This must match the authority of the FileProvider declared for the app, or getUriForFile
     * throws IllegalArgumentException.
     */
    public static final String AUTHORITY = "com.dallefen.vvplayer.fileprovider";

    // 后缀（小写，带点）到MIME类型的对照表
    private static final Map<String, String> MIME_MAP = new HashMap<>();

    static {
        // Rows are {extension, type} pairs. A repeated extension would overwrite the earlier entry
        // when put into the map.
        String[][] table = {
                {".mp4", "video/mp4"}, {".m4v", "video/x-m4v"}, {".3gp", "video/3gpp"},
                {".mkv", "video/x-matroska"}, {".avi", "video/x-msvideo"}, {".flv", "video/x-flv"},
                {".f4v", "video/x-f4v"}, {".mov", "video/quicktime"}, {".wmv", "video/x-ms-wmv"},
                {".asf", "video/x-ms-asf"}, {".mpg", "video/mpeg"}, {".mpeg", "video/mpeg"},
                {".ts", "video/mp2t"}, {".webm", "video/webm"}, {".rmvb", "video/vnd.rn-realvideo"},
                {".rm", "video/vnd.rn-realvideo"},
                {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".aac", "audio/aac"},
                {".wav", "audio/x-wav"}, {".wma", "audio/x-ms-wma"}, {".ogg", "audio/ogg"},
                {".flac", "audio/flac"}, {".amr", "audio/amr"}, {".mid", "audio/midi"},
                {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"},
                {".gif", "image/gif"}, {".bmp", "image/bmp"}, {".webp", "image/webp"},
                {".txt", "text/plain"}, {".log", "text/plain"}, {".xml", "text/xml"},
                {".htm", "text/html"}, {".html", "text/html"}, {".json", "application/json"},
                {".m3u8", "application/vnd.apple.mpegurl"}, {".pdf", "application/pdf"},
                {".doc", "application/msword"}, {".xls", "application/vnd.ms-excel"},
                {".ppt", "application/vnd.ms-powerpoint"},
                {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {".apk", "application/vnd.android.package-archive"}, {".zip", "application/zip"},
                {".rar", "application/x-rar-compressed"}, {".7z", "application/x-7z-compressed"},
                {".gz", "application/gzip"}, {".tar", "application/x-tar"},
        };
        for (String[] row : table) {
            MIME_MAP.put(row[0], row[1]);
        }
    }

    // 未知后缀返回 "*/*"
    public static String getMIMETypeBySuffix(String suffix) {
        String type = MIME_MAP.get(suffix);
        return type == null ? "*/*" : type;
    }

    // 用系统中能处理该类型的应用打开文件
    public static void openFile(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        int pos = name.lastIndexOf('.');
        String suffix = pos < 0 ? "" : name.substring(pos).toLowerCase();

        // getUriForFile throws IllegalArgumentException if the file is outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getMIMETypeBySuffix(suffix));
        // The read grant lets the viewer open the content Uri. NEW_TASK allows a non-Activity
        // context. startActivity throws ActivityNotFoundException when no app handles the type.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
