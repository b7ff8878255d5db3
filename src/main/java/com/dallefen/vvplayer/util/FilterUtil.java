/*
 * Inserts a fixed set of eight DbWebFilter rows for the current user name, one per media file
 * pattern, through LitePal's save. Every row is built field by field with checked, andOr and not
 * all false, and only enable differs between them. Nothing looks for existing rows first, so every
 * call adds eight more.
 */
package com.dallefen.vvplayer.util;

import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbWebFilter;

public class FilterUtil {

    // 仅仅用于在过滤表里面保存系统过滤规则，用户不必操心
    public static void saveSysFilters()
    {
        // Read once and shared by all eight rows.
        String userName = GlobalConfig.getInstance().userName;

        // Each block uses a new DbWebFilter instance, so each save inserts a separate row rather
        // than updating an earlier one.
        DbWebFilter dbWebFilter_hls = new DbWebFilter();
        dbWebFilter_hls.userName = userName;
        dbWebFilter_hls.filter = ".m3u8";
        dbWebFilter_hls.checked = false;
        dbWebFilter_hls.andOr = false;
        dbWebFilter_hls.enable = true;
        dbWebFilter_hls.not = false;
        dbWebFilter_hls.memo = "HLS";
        // Each timestamp is taken at its own step, so rows saved later carry equal or later times
        // than earlier ones.
        dbWebFilter_hls.timestamp = System.currentTimeMillis();
        dbWebFilter_hls.save();

        DbWebFilter dbWebFilter_dash = new DbWebFilter();
        dbWebFilter_dash.userName = userName;
        dbWebFilter_dash.filter = ".mpd";
        dbWebFilter_dash.checked = false;
        dbWebFilter_dash.andOr = false;
        dbWebFilter_dash.enable = true;
        dbWebFilter_dash.not = false;
        dbWebFilter_dash.memo = "DASH";
        dbWebFilter_dash.timestamp = System.currentTimeMillis();
        dbWebFilter_dash.save();

        DbWebFilter dbWebFilter_smooth = new DbWebFilter();
        dbWebFilter_smooth.userName = userName;
        dbWebFilter_smooth.filter = ".ism";
        dbWebFilter_smooth.checked = false;
        dbWebFilter_smooth.andOr = false;
        dbWebFilter_smooth.enable = true;
        dbWebFilter_smooth.not = false;
        dbWebFilter_smooth.memo = "SmoothStreaming";
        dbWebFilter_smooth.timestamp = System.currentTimeMillis();
        dbWebFilter_smooth.save();

        DbWebFilter dbWebFilter_mp4 = new DbWebFilter();
        dbWebFilter_mp4.userName = userName;
        dbWebFilter_mp4.filter = ".mp4";
        dbWebFilter_mp4.checked = false;
        dbWebFilter_mp4.andOr = false;
        dbWebFilter_mp4.enable = true;
        dbWebFilter_mp4.not = false;
        dbWebFilter_mp4.memo = "MP4";
        dbWebFilter_mp4.timestamp = System.currentTimeMillis();
        dbWebFilter_mp4.save();

        DbWebFilter dbWebFilter_f4v = new DbWebFilter();
        dbWebFilter_f4v.userName = userName;
        dbWebFilter_f4v.filter = ".f4v";
        dbWebFilter_f4v.checked = false;
        dbWebFilter_f4v.andOr = false;
        // Stored disabled, unlike the .m3u8, .mpd, .ism, .mp4, m3u8 and .m4s rows; the .ts row
        // below is also disabled.
        dbWebFilter_f4v.enable = false;
        dbWebFilter_f4v.not = false;
        dbWebFilter_f4v.memo = "F4V";
        dbWebFilter_f4v.timestamp = System.currentTimeMillis();
        dbWebFilter_f4v.save();

        DbWebFilter dbWebFilter_ts = new DbWebFilter();
        dbWebFilter_ts.userName = userName;
        dbWebFilter_ts.filter = ".ts";
        dbWebFilter_ts.checked = false;
        dbWebFilter_ts.andOr = false;
        dbWebFilter_ts.enable = false;
        dbWebFilter_ts.not = false;
        dbWebFilter_ts.memo = "TS";
        dbWebFilter_ts.timestamp = System.currentTimeMillis();
        dbWebFilter_ts.save();

        DbWebFilter dbWebFilter_m3u8 = new DbWebFilter();
        dbWebFilter_m3u8.userName = userName;
        // Unlike the first row, this pattern has no leading dot.
        dbWebFilter_m3u8.filter = "m3u8";
        dbWebFilter_m3u8.checked = false;
        dbWebFilter_m3u8.andOr = false;
        dbWebFilter_m3u8.enable = true;
        dbWebFilter_m3u8.not = false;
        dbWebFilter_m3u8.memo = "M3U8 too";
        dbWebFilter_m3u8.timestamp = System.currentTimeMillis();
        dbWebFilter_m3u8.save();

        DbWebFilter dbWebFilter_m4s = new DbWebFilter();
        dbWebFilter_m4s.userName = userName;
        dbWebFilter_m4s.filter = ".m4s";
        dbWebFilter_m4s.checked = false;
        dbWebFilter_m4s.andOr = false;
        dbWebFilter_m4s.enable = true;
        dbWebFilter_m4s.not = false;
        dbWebFilter_m4s.memo = "M4S";
        dbWebFilter_m4s.timestamp = System.currentTimeMillis();
        dbWebFilter_m4s.save();


    }
}
