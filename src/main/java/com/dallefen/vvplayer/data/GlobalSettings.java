/*
 * Keeps app-wide tunables in one lazily created instance: the concurrent download limit, the
 * download and crash-log directories, and the version.json address used for upgrade checks. Both
 * directories resolve to the same vvplayer folder under the public Downloads directory and end in
 * a separator, so a file name can be appended directly.
 */
package com.dallefen.vvplayer.data;

import android.os.Environment;

import java.io.File;

public class GlobalSettings {
    public static String TAG=GlobalSettings.class.getSimpleName();
    private static GlobalSettings instance=null;
    public int concurrentDownloadNum=5;   //同时下载的最大数量
    public String downloadPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator+"vvplayer"+ File.separator;
    public String crashLogPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator+"vvplayer"+ File.separator;
    public String versionUrl="https://vvplayer-upgrade.example/vvplayer/upgrade/version.json";   //升级检查的version.json地址



    private GlobalSettings(){
    }

    public static GlobalSettings getInstance(){
        if(instance==null)instance=new GlobalSettings();
        return instance;
    }
}
