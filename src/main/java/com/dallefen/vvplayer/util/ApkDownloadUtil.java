/*
 * Downloads an APK with the system DownloadManager into the app's external downloads folder,
 * listens for completion, checks the file's MD5 when one is known and then opens the package
 * installer. The version-info constructor first looks up a stored download id for that version
 * code in a LitePal table. It reuses that download while it is queued or finished, and enqueues a
 * new one only when the old one failed, has an unknown status or no longer exists, storing the new
 * id afterwards. downloadAPK, checkStatus and the receiver share downloadId, pathstr and the
 * hasRegisterReceiver flag, which keeps the receiver registered at most once.
 */
package com.dallefen.vvplayer.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dallefen.vvplayer.data.net.NetVersionInfo;
import com.dallefen.vvplayer.db.DbApkDownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.litepal.crud.DataSupport;

public class ApkDownloadUtil {
    private static String TAG = ApkDownloadUtil.class.getSimpleName();

    private Context mContext;
    /**
     * True while receiver is registered with mContext; it is checked before every register and
     * unregister so that neither happens twice.
     */
    private boolean hasRegisterReceiver = false;
    private DownloadManager downloadManager;

    private long downloadId;
    private String name;
    private String pathstr;
    /**
     * Expected MD5 in hex; null or blank turns off the check in checkMd5.
     */
    private String md5sum = null;

    /**
     * Starts a download at once with no stored id and no MD5, so the file is installed unchecked
     * when it completes.
     */
    public ApkDownloadUtil(Context context, String url, String name) {
        mContext = context;
        this.name = name;
        downloadAPK(url, name);
    }

    public ApkDownloadUtil(Context context, NetVersionInfo netVersionInfo) {
        mContext = context;
        // The file name depends only on the version code, e.g. versionCode 12 gives
        // vvplayer-12.apk, so repeated downloads of one version target the same file.
        String name = "vvplayer-" + netVersionInfo.versionCode + ".apk";
        String url = netVersionInfo.downloadUrl;
        this.name = name;
        md5sum = netVersionInfo.md5sum;

        // 检查这个版本的下载是否曾经进行过
        long id = getDownloadId(netVersionInfo);

        if (id != -1) {
            // 如果存在这个下载id，先检查状态，需要时再次下载
            downloadId = id;
            // pathstr is set here because downloadAPK is skipped when the old download is reused,
            // and installAPK reads this path.
            pathstr = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).getAbsolutePath();
            // If the stored download has already succeeded, checkStatus installs it right away; if
            // it is still queued, paused or running, it registers the receiver to wait.
            boolean doNext = checkStatus();
            if (doNext){
                // 需要重新下载，并更新新的下载id
                downloadAPK(url ,name);
                saveDownloadId(netVersionInfo);
            }
        } else {
            // 下载这个版本，并保存
            downloadAPK(url ,name);
            saveDownloadId(netVersionInfo);
        }
    }

    private void downloadAPK(String url ,String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
//设置通知栏标题
        request.setTitle("下载通知(" + name + ")");
        request.setDescription("新版" + name + "下载中...");
        request.setVisibleInDownloadsUi(true);

//设置下载的路径
        File file = new File(mContext.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), name);
        Log.e(TAG, "file=" + file.getAbsolutePath());
        request.setDestinationUri(Uri.fromFile(file));
        pathstr = file.getAbsolutePath();

//获取DownloadManager
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
//将下载请求加入下载队列，加入下载队列后会给该任务返回一个long型的id，
//通过该id可以取消任务，重启任务等等
        if (downloadManager != null) {
            // If the service is unavailable, nothing is enqueued and downloadId keeps its previous
            // value.
            downloadId = downloadManager.enqueue(request);
        }
//注册广播接收者，监听下载状态
        if (!hasRegisterReceiver) {
            // receiver is a field initialised before any constructor body runs, so it already
            // exists when the constructors reach this call.
            mContext.registerReceiver(receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            hasRegisterReceiver = true;
        }

    }

    /**
     * The completion broadcast is sent for any download, but checkStatus queries only downloadId,
     * so a broadcast for another download just re-reads this one's status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkStatus();
        }
    };

    /**
     * 检查下载状态，返回true表示需要重新下载
     */
    private boolean checkStatus() {
        // Stays false for paused, pending, running and successful downloads; failure, an unknown
        // status or a missing row make the method return true so that the caller enqueues again.
        boolean doNext = false;
        DownloadManager.Query query = new DownloadManager.Query();
//通过下载的id查找
        query.setFilterById(downloadId);
        if (downloadManager == null) {
            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        Cursor c = downloadManager.query(query);
        // moveToFirst fails when DownloadManager has no row for the id, for example after the
        // download was removed, and that is treated like a failure.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            Log.e(TAG, "status=" + status);
            switch (status) {
                case DownloadManager.STATUS_PAUSED://暂停
                    if (!hasRegisterReceiver) {
                        mContext.registerReceiver(receiver,
                                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        hasRegisterReceiver = true;
                    }
                    break;
                case DownloadManager.STATUS_PENDING://延迟
                    if (!hasRegisterReceiver) {
                        mContext.registerReceiver(receiver,
                                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        hasRegisterReceiver = true;
                    }
                    break;
                case DownloadManager.STATUS_RUNNING://正在下载
                    if (!hasRegisterReceiver) {
                        mContext.registerReceiver(receiver,
                                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
//注册广播接收者，监听下载状态
                        hasRegisterReceiver = true;
                    }
                    break;
                case DownloadManager.STATUS_SUCCESSFUL://完成，停止监听
                    // Unregistering before installAPK keeps later completion broadcasts from
                    // running the install again.
                    if (hasRegisterReceiver) {
                        mContext.unregisterReceiver(receiver);
                        hasRegisterReceiver = false;
                    }
                    installAPK();
                    break;
                case DownloadManager.STATUS_FAILED://失败，停止监听；再次选择下载时重新下载
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
                    if (hasRegisterReceiver) {
                        mContext.unregisterReceiver(receiver);
                        hasRegisterReceiver = false;
                    }
                    doNext = true;
                    break;
                default:
                    // 未知状态，需要重新下载
                    doNext = true;
                    break;
            }
        } else {
            // 说明没有找到downloadId的下载记录
            // 需要重新下载，并保存新的下载id
            c.close();
            return true;
        }

        c.close();
        return doNext;
    }

    /**
     * 下载到本地后执行安装
     */
    private void installAPK() {
        // 校验md5
        if (checkMd5(pathstr) == false) {
            return;
        }

        // Reached only when the MD5 matches or none was given; a mismatch or a read error returns
        // early and no installer opens.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because mContext need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, a file URI passed to another app throws FileUriExposedException, so the
        // APK is shared through a FileProvider content URI with a read grant; the authority string
        // must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(pathstr);
            Uri contentUri = FileProvider.getUriForFile(mContext,
                    "com.dallefen.vvplayer.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri,
                    "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(pathstr)),
                    "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }

    private void setPermission(String absolutePath) {
        String command = "chmod 777 " + absolutePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean checkMd5(String path) {
        // 没有提供md5时不做校验
        if (md5sum == null || md5sum.trim().length() == 0) {
            return true;
        }
        if (path == null) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reads the file in 8 KB chunks so the whole APK is never held in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff gives 0 to 255 and %02x pads it, so each byte becomes exactly two
                // lowercase hex digits, e.g. 0x0a becomes 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            // The comparison ignores case and the expected value's surrounding spaces, so an
            // upper-case sum still matches.
            boolean match = sb.toString().equalsIgnoreCase(md5sum.trim());
            if (!match) {
                Log.e(TAG, "md5 mismatch: " + sb.toString());
                Toast.makeText(mContext, "校验失败", Toast.LENGTH_SHORT).show();
            }
            return match;
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file yields false, which makes installAPK skip the install.
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * saveDownloadId
     * 保存下载id
     */
    private void saveDownloadId(NetVersionInfo netVersionInfo) {
        if (netVersionInfo == null) {
            return ;
        }
        Log.e(TAG, "保存downloadId：" + netVersionInfo.versionCode);
        String strVersionCode = "" + netVersionInfo.versionCode;
        // Overwrites the row for this version code or creates one, so each save leaves that
        // version's latest downloadId and metadata.
        DbApkDownload dbApkDownload = DataSupport.where("versionCode=?", strVersionCode).findFirst(DbApkDownload.class);
        if (dbApkDownload == null) {
            dbApkDownload = new DbApkDownload();
        }
        dbApkDownload.downloadUrl = netVersionInfo.downloadUrl;
        dbApkDownload.version = netVersionInfo.version;
        dbApkDownload.versionCode = netVersionInfo.versionCode;
        dbApkDownload.versionDesc = netVersionInfo.versionDesc;
        dbApkDownload.md5sum = netVersionInfo.md5sum;
        dbApkDownload.downloadId = downloadId;
        dbApkDownload.timestamp = System.currentTimeMillis();
        dbApkDownload.save();
        Toast.makeText(mContext,"已保存: "+netVersionInfo.versionCode,Toast.LENGTH_SHORT).show();
    }



    /*
     * getDownloadId
     * 获取下载id
     */
    private long getDownloadId(NetVersionInfo netVersionInfo) {
        if (netVersionInfo == null) {
            return -1;
        }
        Log.e(TAG, "检查该版本是否存在下载id：" + netVersionInfo.versionCode);
        String strVersionCode = "" + netVersionInfo.versionCode;
        DbApkDownload dbApkDownload = DataSupport.where("versionCode=?", strVersionCode).findFirst(DbApkDownload.class);
        // -1 means no row exists for the version, and the constructor treats it as never
        // downloaded.
        if (dbApkDownload == null) {
            return -1;
        }
        return dbApkDownload.downloadId;
    }

}
