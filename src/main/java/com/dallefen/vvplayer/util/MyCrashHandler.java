/*
 * Handles uncaught exceptions by appending the thread name and stack trace to a timestamped log
 * file in the configured crash-log directory. It then passes the exception to the handler that was
 * installed before it. The constructor captures that previous handler once; installing the
 * instance is left to the caller.
 */
package com.dallefen.vvplayer.util;

import com.dallefen.vvplayer.data.GlobalSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理：把时间和调用栈写入 crashLogPath 下的日志文件，再交给之前的处理器
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public MyCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // MainActivity每次创建都会安装一次，不要把自己串起来
        if (previous instanceof MyCrashHandler) {
            previous = ((MyCrashHandler) previous).mDefaultHandler;
        }
        mDefaultHandler = previous;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The log is written first, because forwarding to the previous handler normally ends the
        // process.
        writeLog(t, e);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    private void writeLog(Thread t, Throwable e) {
        Date now = new Date();
        // The mkdirs result is ignored. If the directory cannot be made, opening the file fails,
        // and the IOException is only printed.
        File dir = new File(GlobalSettings.getInstance().crashLogPath);
        dir.mkdirs();
        // One file per second of crash time. Append mode keeps both traces when two crashes share
        // the same second.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name), true))) {
            pw.println(TimeUtil.timestampToDate(now.getTime()) + " thread=" + t.getName());
            e.printStackTrace(pw);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
