/*
 * Runs at each launch to count starts per installed app version, seed the local database from
 * bundled JSON files on a version's first start, load global config, set up bottom navigation, ask
 * for storage permission and start the download service once that permission is held. A background
 * thread then fetches version info over HTTP, stores it in GlobalConfig and posts
 * UPDATE_VERSION_INFO to a static Handler, which runs checkVersionInfo on the main thread to offer
 * an upgrade dialog. Versions the user chooses to ignore are kept as DbVersionInfo rows keyed by
 * versionCode, so later launches show a toast instead of the dialog. In onCreate, the start
 * counter is loaded before seeding, and seeding runs before loadGlobalConfig.
 */
package com.dallefen.vvplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.data.GlobalSettings;
import com.dallefen.vvplayer.data.StartCounter;
import com.dallefen.vvplayer.data.net.NetBasicConfig;
import com.dallefen.vvplayer.data.net.NetUserInfo;
import com.dallefen.vvplayer.data.net.NetVersionInfo;
import com.dallefen.vvplayer.db.DbBasicConfig;
import com.dallefen.vvplayer.db.DbStartCounter;
import com.dallefen.vvplayer.db.DbUserInfo;
import com.dallefen.vvplayer.db.DbVersionInfo;
import com.dallefen.vvplayer.service.DownloadService;
import com.dallefen.vvplayer.util.ApkDownloadUtil;
import com.dallefen.vvplayer.util.FileUtil;
import com.dallefen.vvplayer.util.MyCrashHandler;
import com.dallefen.vvplayer.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.List;

import okhttp3.Response;

import org.litepal.crud.DataSupport;

public class MainActivity extends AppCompatActivity {
    //自定义权限申请回调请求码
    public static final int REQUEST_PHONE = 10000;
    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult to tell which request is answering.
     */
    public static final int REQUEST_STORAGE = 10001;
    public static final int REQUEST_FINE_LOCATION = 10002;

    /**
     * Values for Message.what posted to upgradeHandler; handleMessage acts only on
     * UPDATE_VERSION_INFO.
     */
    public static final int UPDATE_VERSION_INFO = 1000;
    public static final int UPDATE_DOWNLOAD_STATUS = 1001;

    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * Static so the worker thread in loadVersionInfo can reach it; each onCreate replaces it, so
     * messages go to the most recently created activity.
     */
    private static UpgradeHandler upgradeHandler = null;

    /**
     * Holds the activity through a WeakReference so a queued message does not keep a destroyed
     * activity alive; a message that arrives after the activity was collected is dropped.
     */
    private static class UpgradeHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public UpgradeHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = mActivity.get();
            if (activity == null) {
                // The activity is dead
                return;
            }

            // Any other what value, including UPDATE_DOWNLOAD_STATUS, falls through and does
            // nothing.
            if (msg.what == UPDATE_VERSION_INFO) {
                activity.checkVersionInfo();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置自定义错误日志
        MyCrashHandler crashHandler = new MyCrashHandler();
        // Installed first so that failures in database seeding and config loading, which run
        // before super.onCreate, already go to MyCrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Must run before loadGlobalConfig so the tables are seeded on a version's first start
        // before config is read.
        doInitialJob();

        loadGlobalConfig();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The three IDs passed below are treated as top-level destinations, so switching between
        // them shows no Up arrow in the action bar.
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_cloud, R.id.navigation_local,R.id.navigation_person)
                .build();
        // nav_host_fragment lives in activity_main, so this lookup has to follow setContentView.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // detectFileUriExposure exists only from API 24 (Android N), hence the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.detectFileUriExposure();
        }

        // The permission request is asynchronous; startDownloadService starts the service now only
        // if storage permission is already held, otherwise onRequestPermissionsResult starts it
        // after the user grants both permissions.
        requestPermissions();
        startDownloadService();

        // The handler must exist before the upgrade thread starts, because loadVersionInfo posts
        // to it on success.
        upgradeHandler = new UpgradeHandler(this);
        startUpgradeTask();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE but requests READ and WRITE together under
     * REQUEST_STORAGE, so the result arrives with two entries.
     */
    private void requestPermissions() {
        //READ_EXTERNAL_STORAGE 读取存储卡内容权限
        //WRITE_EXTERNAL_STORAGE 向存储卡中写入权限
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_STORAGE);
        }
    }

    /**
     * Shared by onCreate and the REQUEST_STORAGE callback; the permission check keeps the service
     * from starting without storage access.
     */
    private void startDownloadService() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, DownloadService.class);
            startService(intent);
        }
    }

    /**
     * 系统权限回调
     * @param requestCode 请求码
     * @param permissions 权限String型数组
     * @param grantResults 授权结果int型数组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults can be empty when the permission dialog is interrupted, so each case checks
        // the array length before reading entries.
        switch (requestCode){
            // A granted phone-state request chains into the storage request if storage is still
            // denied.
            case REQUEST_PHONE:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //如果PhoneState通过，则请求WriteExcelStorage
                    if(ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED){
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },REQUEST_STORAGE);
                    }
                }
                break;
            }
            case REQUEST_STORAGE:{
                // Results come in the order requested, index 0 for READ and 1 for WRITE; both must
                // be granted before the service starts.
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    startDownloadService();
                }
                break;
            }
            default:break;
        }
    }

    /*****
     * 当前版本首次启动时初始化数据库表，并保存启动计数
     * @return success / fail
     */
    private boolean doInitialJob() {
        // Fills the StartCounter singleton; a count of 1 means no counter row exists yet or the
        // stored versionName differs from the installed one.
        loadStartCounter();

        if (StartCounter.getInstance().count == 1) {
            // Each init step returns early when its table already has a row, so a new version's
            // first start leaves existing data in place.
            initDbConfig();
        }

        // Saved after seeding, so if seeding throws, the stored counter is unchanged and the next
        // launch again counts as a first start and retries seeding.
        saveStartCounter();

        return true;
    }

    /*****
     * 初始化数据库表
     * @return success / fail
     */
    private boolean initDbConfig() {
        initDbBasicConfig();

        initDbUserInfo();

        return true;
    }

    /**
     * Compares versionName strings. Example: stored version "1.2" with count 5 and installed "1.2"
     * gives count 6; installed "1.3" resets to count 1 with version "1.3". The time is set to now
     * in every branch.
     */
    private boolean loadStartCounter() {
        DbStartCounter dbStartCounter = DataSupport.findFirst(DbStartCounter.class);
        String nowVersion = getVersion();
        if (dbStartCounter == null) {
            Log.e(TAG, "DbStartCounter is null, set count=1");
            StartCounter.getInstance().count = 1;
            StartCounter.getInstance().version = nowVersion;
            StartCounter.getInstance().time = System.currentTimeMillis();
            return true;
        }

        if (!dbStartCounter.version.equals(nowVersion)) {
            StartCounter.getInstance().count = 1;
            StartCounter.getInstance().version = nowVersion;
            StartCounter.getInstance().time = System.currentTimeMillis();
            return true;
        }

        StartCounter.getInstance().count = dbStartCounter.count + 1;
        StartCounter.getInstance().version = dbStartCounter.version;
        StartCounter.getInstance().time = System.currentTimeMillis();
        return true;
    }

    /**
     * Keeps a single counter row: updates the first row if one exists, otherwise inserts one,
     * copying all three fields from StartCounter.
     */
    private boolean saveStartCounter() {
        DbStartCounter dbStartCounter = DataSupport.findFirst(DbStartCounter.class);
        if (dbStartCounter == null) {
            dbStartCounter = new DbStartCounter();
            dbStartCounter.count = StartCounter.getInstance().count;
            dbStartCounter.version = StartCounter.getInstance().version;
            dbStartCounter.timestamp = new Timestamp(StartCounter.getInstance().time);
            dbStartCounter.save();
        } else {
            dbStartCounter.count = StartCounter.getInstance().count;
            dbStartCounter.version = StartCounter.getInstance().version;
            dbStartCounter.timestamp = new Timestamp(StartCounter.getInstance().time);
            dbStartCounter.save();
        }
        return true;
    }

    /*****
     * 数据库中没有BasicConfig时，从文件读取默认的配置信息并保存
     * @return success / fail
     */
    private boolean initDbBasicConfig() {
        DbBasicConfig dbBasicConfig = DataSupport.findFirst(DbBasicConfig.class);
        if (dbBasicConfig != null) {
            // 如果存在，就不考虑初始化了
            return false;
        }

        String fileName = "BasicConfig.json";

        // 从文件读取设备信息
        String jsonGlobalConfig = FileUtil.read(this, fileName);
        // Only userName is taken from the parsed file into the new DbBasicConfig row.
        NetBasicConfig netBasicConfig = (new Gson()).fromJson(jsonGlobalConfig, NetBasicConfig.class);

        dbBasicConfig = new DbBasicConfig();
        dbBasicConfig.userName = netBasicConfig.userName;
        dbBasicConfig.save();
        return true;
    }

    /*****
     * 数据库中没有UserInfo时，从文件读取默认的用户信息并保存
     * @return success / fail
     */
    private boolean initDbUserInfo() {
        DbUserInfo dbUserInfo = null;

        dbUserInfo = DataSupport.findFirst(DbUserInfo.class);
        if (dbUserInfo != null) {
            // 如果存在，就不考虑初始化了
            return false;
        }

        // 先擦除掉所有的旧信息，然后再保存新的信息
        DataSupport.deleteAll("DbUserInfo");

        String fileName = "UserInfo.json";

        // 从文件读取用户信息
        String jsonUserInfo = FileUtil.read(this, fileName);
        // JSON解析
        List<NetUserInfo> userInfoList = (new Gson()).fromJson(jsonUserInfo,
                new TypeToken<List<NetUserInfo>>() {}.getType());
        // Saves one DbUserInfo row per element of the JSON array, copying fields one by one; an
        // empty array saves nothing and still returns true.
        for (NetUserInfo user : userInfoList) {
            dbUserInfo = new DbUserInfo();
            dbUserInfo.checked = user.checked;
            dbUserInfo.userName = user.userName;
            dbUserInfo.nickName = user.nickName;
            dbUserInfo.password = user.password;
            dbUserInfo.phone = user.phone;
            dbUserInfo.terminalId = user.terminalId;
            dbUserInfo.avatarUrl = user.avatarUrl;
            dbUserInfo.backgroudUrl = user.backgroudUrl;
            dbUserInfo.memo = user.memo;
            dbUserInfo.save();
        }

        return true;
    }

    /**
     * loadUserInfo runs only if load succeeds; either failure shows a toast and returns false, and
     * onCreate carries on regardless of the result.
     */
    private boolean loadGlobalConfig() {
        if (!GlobalConfig.getInstance().load()) {
            // FIXME: The error must be customized.
            Toast.makeText(this, "GlobalConfig.load() failed!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!GlobalConfig.getInstance().loadUserInfo()) {
            // FIXME: The error must be customized.
            Toast.makeText(this, "GlobalConfig.loadUserInfo() failed!", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Runs the HTTP request on a new thread because Android does not allow network calls on the
     * main thread; the UI step is handed back through upgradeHandler.
     */
    public void startUpgradeTask() {
        new Thread() {
            @Override
            public void run() {
                boolean success = loadVersionInfo();
                Log.e(TAG, "loadVersionInfo: " + success);
                if (!success) {
                    return;
                }
            }
        }.start();
    }

    /**
     * Returns false when there is no response, the status is not 200, the body is missing or the
     * JSON cannot be parsed. Only on success does it set GlobalConfig.versionInfo and post
     * UPDATE_VERSION_INFO, so checkVersionInfo always reads a freshly stored value.
     */
    public boolean loadVersionInfo() {
        String url = GlobalSettings.getInstance().versionUrl;
        Log.e(TAG, "loadVersionInfo() url=" + url);

        Response response = NetworkUtil.httpGet(url);
        if (response == null) {
            Log.e(TAG, "loadVersionInfo() null, url=" + url);
            return false;
        }

        int code = response.code();
        if (code != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "loadVersionInfo() code=" + code + ", url=" + url);
            response.close();
            return false;
        }

        String data = NetworkUtil.responseBody(response);
        if (data == null) {
            Log.e(TAG, "loadVersionInfo() data=" + data + ", url=" + url);
            return false;
        }

        Log.e(TAG, "loadVersionInfo() response=" + data);

        NetVersionInfo versionInfo = parseVersionInfoResponse(data);
        if (versionInfo == null) {
            Log.e(TAG, "loadVersionInfo() parseVersionInfoResponse(" + data + ") return null");
            return false;
        }

        // Written here on the worker thread and read by checkVersionInfo on the main thread after
        // the message is delivered.
        GlobalConfig.getInstance().versionInfo = versionInfo;

        Message message = new Message();
        message.what = UPDATE_VERSION_INFO;
        upgradeHandler.sendMessage(message);

        return true;
    }

    /**
     * Returns null when Gson rejects the JSON, which loadVersionInfo treats as failure.
     */
    private NetVersionInfo parseVersionInfoResponse(String data) {
        // JSON解析
        try {
            return (new Gson()).fromJson(data, NetVersionInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prompts only when the server's versionCode is strictly greater than the installed one and
     * the installed code could be read (-1 means it could not). Example: installed 12, server 13
     * leads to the ignore check; server 12 or installed -1 only logs.
     */
    private void checkVersionInfo() {
        final NetVersionInfo netVersionInfo = GlobalConfig.getInstance().versionInfo;
        long appVersionCode = getVersionCode();
        if (netVersionInfo == null) {
            Log.e(TAG, "netVersionInfo: " + netVersionInfo);
        } else {
            Log.e(TAG, "netVersionInfo versionCode=" + netVersionInfo.versionCode);
        }
        Log.e(TAG, "app versionCode=" + appVersionCode);
        if (netVersionInfo != null && appVersionCode != -1
                && netVersionInfo.versionCode > appVersionCode) {
            // A version the user ignored before gets a toast pointing to the version screen
            // instead of the dialog.
            if (hasIgnoreVersion(netVersionInfo)) {
                String tips = "您已选择忽略本次升级（version=" + netVersionInfo.versionCode
                        + "），可在Person-版本信息中重新选择升级。";
                Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
                                "是否下载新版本？" + "version=" + netVersionInfo.version)
                        .setMessage("版本描述：" + netVersionInfo.versionDesc)
                        .setIcon(R.mipmap.ic_launcher)
                        // 设置确定按钮
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 开始下载
                                new ApkDownloadUtil(MainActivity.this, netVersionInfo);
                                Toast.makeText(MainActivity.this, "确定，开始下载...",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        // 设置取消按钮
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, "好的，取消本次升级。",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        // 设置中立按钮
                        .setNeutralButton("忽略本次升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveIgnoreVersion(netVersionInfo);
                                Toast.makeText(MainActivity.this, "好的，忽略本次升级，下次启动不再提示。",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }).create();
                dialog.show();
            }
        }
    }

    /**
     * Reads the long version code through PackageInfoCompat; returns -1 if the package lookup
     * throws, which checkVersionInfo treats as unknown.
     */
    public long getVersionCode() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(packageInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Used by loadStartCounter as the per-version key; on failure every version shares the
     * fallback string, so the counter never resets across upgrades.
     */
    public String getVersion() {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown-version";
    }

    /**
     * Inserts a row only when none exists for this versionCode; an existing row is left as it is,
     * even if its ignore flag is false.
     */
    private void saveIgnoreVersion(NetVersionInfo netVersionInfo) {
        if (netVersionInfo == null) {
            return;
        }

        String tips = "忽略版本，保存：" + netVersionInfo.versionCode;
        Log.e(TAG, tips);

        String versionCode = "" + netVersionInfo.versionCode;
        // versionCode is bound as a string in the where clause, so it is converted with string
        // concatenation first.
        DbVersionInfo dbVersionInfo = DataSupport.where("versionCode=?", versionCode)
                .findFirst(DbVersionInfo.class);
        if (dbVersionInfo == null) {
            dbVersionInfo = new DbVersionInfo();
            dbVersionInfo.downloadUrl = netVersionInfo.downloadUrl;
            dbVersionInfo.version = netVersionInfo.version;
            dbVersionInfo.versionCode = netVersionInfo.versionCode;
            dbVersionInfo.versionDesc = netVersionInfo.versionDesc;
            dbVersionInfo.md5sum = netVersionInfo.md5sum;
            dbVersionInfo.ignore = true;
            dbVersionInfo.timestamp = System.currentTimeMillis();

            dbVersionInfo.save();
            Toast.makeText(this, "已保存: " + netVersionInfo.versionCode, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * True only when a row for this versionCode exists and its ignore flag is set; a missing row
     * or a null argument gives false.
     */
    private boolean hasIgnoreVersion(NetVersionInfo netVersionInfo) {
        if (netVersionInfo == null) {
            return false;
        }

        String tips = "检查是否忽略该版本：" + netVersionInfo.versionCode;
        Log.e(TAG, tips);

        String versionCode = "" + netVersionInfo.versionCode;
        DbVersionInfo dbVersionInfo = DataSupport.where("versionCode=?", versionCode)
                .findFirst(DbVersionInfo.class);
        if (dbVersionInfo == null) {
            return false;
        }
        if (dbVersionInfo.ignore) {
            return true;
        } else {
            return false;
        }
    }
}
