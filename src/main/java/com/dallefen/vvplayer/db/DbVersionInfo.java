package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * LitePal row of a release's version fields, as in NetVersionInfo, plus an ignore flag and a
 * timestamp.
 */
public class DbVersionInfo extends DataSupport implements Serializable {
    public int id;
    public String version;
    public long versionCode;
    public String versionDesc;
    public String downloadUrl;
    public String md5sum;
    public boolean ignore;
    public long timestamp;
}
