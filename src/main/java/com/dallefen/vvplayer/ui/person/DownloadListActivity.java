/*
 * Lists the current user's download records newest first and lets the user pick one row. The
 * options menu then acts on that row: it plays the row in one of three players, deletes its folder
 * and record, pauses it through the bound DownloadService, marks it to wait for download again, or
 * returns its url to the caller. downloadList is the same list the adapter draws, so changes made
 * here appear on screen after a notify call. checkedPosition tracks the picked row and is set by
 * loadData, the item click listener and deleteOne. A "download.progress" broadcast carries an
 * updated record, and updateDownload copies it into the matching row.
 */
package com.dallefen.vvplayer.ui.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.service.DownloadService;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.ui.local.VR1PlayerActivity;
import com.dallefen.vvplayer.ui.local.VR2PlayerActivity;
import com.dallefen.vvplayer.ui.local.VideoPlayerActivity;
import com.dallefen.vvplayer.util.FileUtil;

import java.util.List;

import org.litepal.crud.DataSupport;

public class DownloadListActivity extends AppCompatActivity {

    private static final String TAG = "DownloadListActivity";

    private RecyclerView recyclerView;
    private DownloadStatusAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Index into downloadList of the picked row, or -1 when there is none. loadData sets it to 0
     * when it finds any rows.
     */
    private int checkedPosition;

    /**
     * The same list object is handed to the adapter, so every edit here needs a notify call on
     * adapter afterwards.
     */
    private List<DbVodDownload> downloadList;

    /**
     * Assigned only in onServiceConnected, which runs after bindService connects; it is null until
     * then.
     */
    private DownloadService.DownloadBinder downloadBinder;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            downloadBinder = (DownloadService.DownloadBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private DownloadReceiver downloadReceiver;

    private String fromWho;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloadlist_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("下载列表");
        }

        // Reset before loadData, which moves it to 0 when the list is not empty.
        checkedPosition = -1;

        // Has to run before the adapter is built, because the adapter keeps a reference to the
        // downloadList this call assigns.
        loadData();

        //使用RecyclerView
        recyclerView = findViewById(R.id.download_list);
        layoutManager = new LinearLayoutManager(this); // 第一个参数是Context
        recyclerView.setLayoutManager(layoutManager);
        //用自带的DefaultItemAnimator() 也可以自定义
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ////添加分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));//设置添加分割线

        //设置适配器
        adapter = new DownloadStatusAdapter(downloadList, this);
        recyclerView.setAdapter(adapter);
        //设置Item 点击监听
        adapter.setOnItemClickListener(new DownloadStatusAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // After a click exactly one row is checked: all flags are cleared, the clicked row
                // is set, and a full refresh redraws every radio button.
                for (int i = 0; i < downloadList.size(); i++) {
                    DbVodDownload downloadEntity = downloadList.get(i);
                    downloadEntity.setChecked(false);
                }

                DbVodDownload downloadEntity = downloadList.get(position);
                downloadEntity.setChecked(true);
                checkedPosition = position;
                adapter.notifyDataSetChanged();

                String tips = "switch download -> " + downloadList.get(position).url;
                Toast.makeText(DownloadListActivity.this, tips, Toast.LENGTH_SHORT).show();
            }
        });

        downloadReceiver = new DownloadReceiver();


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download.progress");
        // Registered for the whole life of the activity, not only while it is visible; onDestroy
        // unregisters it.
        registerReceiver(downloadReceiver, intentFilter);

        // BIND_AUTO_CREATE starts the service if it is not running. downloadBinder becomes usable
        // only once the connection callback arrives.
        Intent intent = new Intent(this, DownloadService.class);
        //绑定活动和服务，使活动能够调用服务中的方法
        bindService(intent, connection, BIND_AUTO_CREATE); // 绑定服务

        fromWho = (String) getIntent().getSerializableExtra("in");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and backward_with_value finish the screen and return true. The other items act and
        // then fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBackward();
                return true;
            case R.id.backward_with_value:
                doBackwardWithValue();
                return true;
            case R.id.delete_one:
                deleteOne();
                break;
            case R.id.pause_download:
                pauseOne();
                break;
            case R.id.play_video:
                playVideo();
                break;
            case R.id.play_vr1:
                playVR1();
                break;
            case R.id.play_vr2:
                playVR2();
                break;
            case R.id.resume_download:
                resumeOne();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //下载列表
    private boolean loadData() {
        // Loads every row for the current user, newest timestamp first, and checks only the first
        // row. With no rows, checkedPosition keeps its previous value. The method always returns
        // true.
        String userName = GlobalConfig.getInstance().userName;
        downloadList = DataSupport.where("userName=?", userName)
                .order("timestamp desc").find(DbVodDownload.class);

        Log.e(TAG, "download count=" + downloadList.size());
        for (int i = 0; i < downloadList.size(); i++) {
            DbVodDownload downloadEntity = downloadList.get(i);
            if (i == 0) {
                downloadEntity.checked = true;
                checkedPosition = i;
            } else {
                downloadEntity.checked = false;
            }
        }

        return true;
    }

    //播放已下载的本地视频
    private void playVideo() {
        // Stops on an empty list, on a picked index past the end, or on a row with no file name
        // yet. Otherwise it opens VideoPlayerActivity with fullName under "path", the extra that
        // activity reads.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkedPosition >= downloadList.size()) {
            Toast.makeText(this, "选中视频，然后播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        String tsFileName = downloadEntity.fullName;
        Log.e(TAG, "play video=" + tsFileName);
        // a row the download task has not started has no file yet
        if (tsFileName == null) {
            Toast.makeText(this, "尚未下载，不能播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        Bundle bd = new Bundle();
        bd.putSerializable("path", tsFileName);
        intent.putExtras(bd);
        startActivity(intent);
    }
    //播放已下载的本地VR1视频
    private void playVR1() {
        // Same checks as playVideo, but it launches VR1PlayerActivity with the same "path" extra.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkedPosition >= downloadList.size()) {
            Toast.makeText(this, "选中视频，然后播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        String tsFileName = downloadEntity.fullName;
        Log.e(TAG, "play VR1=" + tsFileName);
        // a row the download task has not started has no file yet
        if (tsFileName == null) {
            Toast.makeText(this, "尚未下载，不能播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VR1PlayerActivity.class);
        Bundle bd = new Bundle();
        bd.putSerializable("path", tsFileName);
        intent.putExtras(bd);
        startActivity(intent);
    }
    //播放已下载的本地VR2视频
    private void playVR2() {
        // Same checks as playVideo, but it launches VR2PlayerActivity with the same "path" extra.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkedPosition >= downloadList.size()) {
            Toast.makeText(this, "选中视频，然后播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        String tsFileName = downloadEntity.fullName;
        Log.e(TAG, "play VR2=" + tsFileName);
        // a row the download task has not started has no file yet
        if (tsFileName == null) {
            Toast.makeText(this, "尚未下载，不能播放!", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VR2PlayerActivity.class);
        Bundle bd = new Bundle();
        bd.putSerializable("path", tsFileName);
        intent.putExtras(bd);
        startActivity(intent);
    }

    //删除空间上的视频目录，和数据库中的记录
    private void deleteOne() {
        // Removes the picked row from the list first, then moves the pick to the row that slid
        // into its index, or to the new last row when the removed row was last.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以删除！", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        //从链表中移除
        downloadList.remove(checkedPosition);
        // Example: with 3 rows and index 2 picked, removal leaves 2 rows and checkedPosition
        // becomes 1. With a single row it becomes -1 and nothing is checked.
        if (checkedPosition >= downloadList.size()) {
            checkedPosition = downloadList.size() - 1;
        }

        if (checkedPosition >= 0) {
            DbVodDownload newOne = downloadList.get(checkedPosition);
            newOne.setChecked(true);
        }
        adapter.notifyDataSetChanged();

        //删除文件夹
        String dir_download = downloadEntity.fullPath;
        // When no folder was recorded, only the database row is deleted.
        if (dir_download != null) {
            Log.e(TAG, "delete folder=" + dir_download);
            FileUtil.deleteDirectory(dir_download);
        }

        //从数据库中删除
        downloadEntity.delete();
        Toast.makeText(this, "succeed! 视频删除成功！", Toast.LENGTH_SHORT).show();
    }

    //更新，并刷新当前下载任务
    public void updateDownload(DbVodDownload downloadEntity) {
        // Scans for the row with the same id, with pos counting the index up to the match. It
        // copies the progress, status and file fields into that list object and redraws only that
        // item. The checked flag is not copied, so the pick survives updates, and an id missing
        // from the list changes nothing.
        int pos = 0;
        for (DbVodDownload downloadTemp : downloadList) {
            if (downloadTemp.id != downloadEntity.id) {
                pos++;
                continue;
            }

            //更新相应位置的列表的记录
            downloadTemp.downloadSize = downloadEntity.downloadSize;
            downloadTemp.totalSize = downloadEntity.totalSize;
            downloadTemp.downloadStatus = downloadEntity.downloadStatus;
            downloadTemp.downloadTsNum = downloadEntity.downloadTsNum;
            downloadTemp.totalTsNum = downloadEntity.totalTsNum;
            downloadTemp.fullName = downloadEntity.fullName;
            downloadTemp.fullPath = downloadEntity.fullPath;

            adapter.notifyItemChanged(pos);
            break;
        }
    }

    //暂停
    private void pauseOne() {
        // Acts only on a row whose status is DOWNLOAD_ING; other statuses return silently.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以暂停！", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        if (downloadEntity.downloadStatus != DownloadStatus.DOWNLOAD_ING.getCode()) {
            return;
        }

        // The service does the pausing; downloadBinder is set only once the connection has
        // completed.
        downloadBinder.pauseDownload(downloadEntity);
    }
    //重新启动
    private void resumeOne() {
        // Only rows that are paused, failed or NO_RECORD qualify.
        if (downloadList.size() <= 0) {
            Toast.makeText(this, "没有视频可以继续!", Toast.LENGTH_SHORT).show();
            return;
        }

        DbVodDownload downloadEntity = downloadList.get(checkedPosition);
        if (downloadEntity.downloadStatus != DownloadStatus.DOWNLOAD_PAUSE.getCode()
                && downloadEntity.downloadStatus != DownloadStatus.DOWNLOAD_FAIL.getCode()
                && downloadEntity.downloadStatus != DownloadStatus.NO_RECORD.getCode()) {
            return;
        }

        // Does not call the service: it saves WAIT_DOWNLOAD to the record and redraws that one
        // row.
        downloadEntity.downloadStatus  = DownloadStatus.WAIT_DOWNLOAD.getCode();
        downloadEntity.save();
        adapter.notifyItemChanged(checkedPosition);
    }


    @Override
    protected void onDestroy() {
        // Mirrors the registerReceiver and bindService calls made in onCreate.
        unregisterReceiver(downloadReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it can call updateDownload on this activity.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("download.progress")) {
                // The extra is a deserialized copy, not an object from the list, which is why
                // updateDownload matches rows by id and copies their fields.
                DbVodDownload downloadEntity = (DbVodDownload) intent.getSerializableExtra("DbVodDownload");

                updateDownload(downloadEntity);
            }
        }
    }


    /**
     * Puts the picked row's url under "address", or an empty string when the list is empty or the
     * index is past the end.
     */
    private void doBackwardWithValue() {
        String address = "";
        if ((downloadList.size() > 0) && (checkedPosition < downloadList.size())) {
            DbVodDownload downloadEntity = downloadList.get(checkedPosition);
            address = downloadEntity.url;
        }

        Intent intent = getIntent();
        //返回选中的下载地址
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    /**
     * Always returns an empty "address", so the result carries the key even when no download was
     * chosen.
     */
    private void doBackward() {
        String address = "";
        Intent intent = getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
