/*
 * Maps each download state to the integer stored in the database and a Chinese display label, and
 * getName turns a stored integer back into its label.
 */
package com.dallefen.vvplayer.service;

/**
 * DbVodDownload.downloadStatus 的各个状态，code 是保存在数据库中的值
 */
public enum DownloadStatus {
    NO_RECORD(0, "无记录"),
    WAIT_DOWNLOAD(1, "等待下载"),
    DOWNLOAD_ING(2, "下载中"),
    DOWNLOAD_PAUSE(3, "已暂停"),
    DOWNLOAD_DONE(4, "下载完成"),
    DOWNLOAD_FAIL(5, "下载失败");

    private final int code;
    private final String name;

    DownloadStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    // 根据数据库中保存的值，得到显示的文字
    public static String getName(int code) {
        // The search scans all six constants in order. For example, code 4 returns the
        // DOWNLOAD_DONE label, while code 9 matches none and falls through.
        for (DownloadStatus status : values()) {
            if (status.code == code) {
                return status.name;
            }
        }
        return "未知状态";
    }
}
