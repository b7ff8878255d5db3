package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * LitePal-stored record of a release package download: the NetVersionInfo fields plus a downloadId
 * and a timestamp.
 */
public class DbApkDownload extends DataSupport implements Serializable {
    public int id;
    public String version;
    public long versionCode;
    public String versionDesc;
    public String downloadUrl;
    public String md5sum;
    public long downloadId;
    public long timestamp;
}
