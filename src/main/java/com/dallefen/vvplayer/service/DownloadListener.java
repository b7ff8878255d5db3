/*
 * Callbacks a download reports through, each given its DbVodDownload row; DownloadService's
 * progress, success, failure and pause handlers save and broadcast that row.
 */
package com.dallefen.vvplayer.service;

import com.dallefen.vvplayer.db.DbVodDownload;

public interface DownloadListener {
    void onProgress(DbVodDownload dbVodDownload, int currentLength);
    void onSuccess(DbVodDownload dbVodDownload);
    void onFailed(DbVodDownload dbVodDownload);
    void onPaused(DbVodDownload dbVodDownload);
    void onCanceled(DbVodDownload dbVodDownload);
}
