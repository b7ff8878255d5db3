package com.dallefen.vvplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.util.TimeUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.litepal.crud.DataSupport;

/**
 * Background service that runs queued video downloads. One poll thread, started by the first start
 * command, picks the current user's oldest waiting DbVodDownload row, marks it downloading and
 * hands a DownloadTask to a thread pool. downloadNum counts running tasks: the loop raises it for
 * each task, the success, failure and pause callbacks lower it, and no new task starts while it is
 * at MAX_DOWNLOAD_NUM or more. Each of these callbacks saves the row and broadcasts it with action
 * download.progress and the row as the DbVodDownload extra.
 */
public class DownloadService extends Service {
    private static String TAG=DownloadService.class.getSimpleName();
    /**
     * Delay passed to TimeUtil.sleep between polls when every slot is busy or no row is waiting.
     */
    private static long MIN_CHECK_TIME=2000;
    /**
     * Ceiling on downloadNum, checked before each pick: with 5 tasks running, a sixth waiting row
     * stays queued until one task reports success, failure or pause.
     */
    private static int MAX_DOWNLOAD_NUM=5;

    /**
     * Atomic because the poll thread increments it while task callbacks, possibly on other
     * threads, decrement it.
     */
    private final AtomicInteger downloadNum=new AtomicInteger(0);

    /**
     * Set by onDestroy; the poll loop ends on its next pass.
     */
    private volatile boolean isDestroyed=false;

    /**
     * Set by the first start command; later ones (each MainActivity.onCreate sends one) start no
     * second loop that would pick the same waiting row.
     */
    private boolean isPolling=false;


    /**
     * One listener shared by every task; the end callbacks each set the status code, save,
     * broadcast, then release the slot.
     */
    private DownloadListener listener=new DownloadListener() {
        @Override
        public void onProgress(DbVodDownload dbVodDownload,int currentLength) {
            dbVodDownload.save();
            Intent intent=new Intent();
            intent.putExtra("DbVodDownload",dbVodDownload);
            intent.setAction("download.progress");
            sendBroadcast(intent);
        }

        @Override
        public void onSuccess(DbVodDownload dbVodDownload) {
            Log.e(TAG,"onSuccess.");
            dbVodDownload.downloadStatus=DownloadStatus.DOWNLOAD_DONE.getCode();
            dbVodDownload.save();
            Intent intent=new Intent();
            intent.putExtra("DbVodDownload",dbVodDownload);
            intent.setAction("download.progress");
            sendBroadcast(intent);
            downloadNum.decrementAndGet();
        }

        @Override
        public void onFailed(DbVodDownload dbVodDownload) {
            Log.e(TAG,"onFailed.");
            // A failed row leaves the waiting state, so the poll loop, which picks only waiting
            // rows, does not retry it.
            dbVodDownload.downloadStatus=DownloadStatus.DOWNLOAD_FAIL.getCode();
            dbVodDownload.save();
            Intent intent=new Intent();
            intent.putExtra("DbVodDownload",dbVodDownload);
            intent.setAction("download.progress");
            sendBroadcast(intent);
            downloadNum.decrementAndGet();
        }

        @Override
        public void onPaused(DbVodDownload dbVodDownload) {
            Log.e(TAG,"onPaused.");
            // A paused row is not picked again by the poll loop until something sets its status
            // back to waiting.
            dbVodDownload.downloadStatus=DownloadStatus.DOWNLOAD_PAUSE.getCode();
            dbVodDownload.save();
            Intent intent=new Intent();
            intent.putExtra("DbVodDownload",dbVodDownload);
            intent.setAction("download.progress");
            sendBroadcast(intent);
            downloadNum.decrementAndGet();
        }

        @Override
        public void onCanceled(DbVodDownload dbVodDownload) {

        }
    };

    /**
     * Returned from onBind, so every bound client gets this same binder.
     */
    private DownloadBinder mBinder=new DownloadBinder();



    /**
     * Copy-on-write so the binder can iterate it while the poll thread appends, without a
     * ConcurrentModificationException.
     */
    private List<DownloadTask> downloadTaskList=new CopyOnWriteArrayList<DownloadTask>();

    public DownloadService() {
        downloadNum.set(0);
    }



    /**
     * Handed to bound clients so they can act on tasks through the service's task list.
     */
    public class DownloadBinder extends Binder{
        public void startDownload(DbVodDownload dbVodDownload){

        }

        public void pauseDownload(DbVodDownload dbVodDownload){
            // Matches by id, so a different instance of the same row still finds its task. Every
            // task ever started for the row is flagged, so a resumed row's running task is reached.
            for(DownloadTask one:downloadTaskList){
                if(one.dbVodDownload.id==dbVodDownload.id){
                    one.pauseDownload();
                }
            }
        }

        public void cancelDownload(DbVodDownload dbVodDownload){

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(isPolling){
            return super.onStartCommand(intent, flags, startId);
        }
        isPolling=true;

        // Runs on its own thread because it loops until onDestroy and sleeps. onStartCommand
        // returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"run()");

                // Core 5, max 10, 5-second keep-alive, queue bounded at 100; threads beyond the
                // first five are added only once that queue is full, so normally at most five
                // tasks run at the same time.
                Executor mExecutor= new ThreadPoolExecutor(5, 10, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(100));
                // A row still marked downloading was cut off with the process that ran it: it
                // waits again, and an HLS row resumes at its next segment.
                for(DbVodDownload cut:DataSupport.where("downloadStatus=?",DownloadStatus.DOWNLOAD_ING.getCode()+"")
                        .find(DbVodDownload.class)){
                    cut.downloadStatus=DownloadStatus.WAIT_DOWNLOAD.getCode();
                    cut.save();
                }
                // Reads the user name again on every pass, so after a user switch the next pass
                // picks that user's rows.
                while(!isDestroyed){
                    String userName= GlobalConfig.getInstance().userName;
                    Log.e(TAG,"begin check userName="+userName);
                    Log.e(TAG,"begin check downloadNum="+downloadNum);
                    // Checked before the query, so a full set of slots costs only a sleep, not a
                    // database read.
                    if(downloadNum.get()>=MAX_DOWNLOAD_NUM){
                        TimeUtil.sleep(MIN_CHECK_TIME);
                        continue;
                    }
                    Log.e(TAG,"begin check DbVodDownload");
                    // Oldest waiting row of this user first, by ascending timestamp; the status
                    // code goes in as a string because LitePal's where takes string arguments.
                    DbVodDownload dbVodDownload = DataSupport.where("userName=? AND downloadStatus=?",
                            userName,DownloadStatus.WAIT_DOWNLOAD.getCode()+"")
                            .order("timestamp").findFirst(DbVodDownload.class);
                    if(dbVodDownload==null){
                        TimeUtil.sleep(MIN_CHECK_TIME);
                        continue;
                    }
                    Log.e(TAG,"add DownloadTask:"+dbVodDownload.url);
                    // Marked downloading and saved before the task starts, so the next pass's
                    // query no longer matches this row and it is not started twice.
                    dbVodDownload.downloadStatus=DownloadStatus.DOWNLOAD_ING.getCode();
                    dbVodDownload.save();
                    // Counted before the task runs, so its callback's decrement always comes after
                    // this increment.
                    downloadNum.incrementAndGet();
                    DownloadTask downloadTask=new DownloadTask(listener,dbVodDownload);
                    // Listed before it runs, so pauseDownload can reach it at once.
                    downloadTaskList.add(downloadTask);
                    downloadTask.executeOnExecutor(mExecutor);
                }
            }
        }).start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Running tasks and the pool are left as they are; only the poll loop reacts to this flag.
        isDestroyed=true;
        super.onDestroy();
    }
}
