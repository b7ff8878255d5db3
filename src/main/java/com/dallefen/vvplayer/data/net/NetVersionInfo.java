package com.dallefen.vvplayer.data.net;

import java.io.Serializable;

/**
 * Serializable release description: version name and number, notes, download address and md5sum.
 */
public class NetVersionInfo implements Serializable {

    public String version;
    public long versionCode;
    public String versionDesc;
    public String downloadUrl;
    public String md5sum;
}
