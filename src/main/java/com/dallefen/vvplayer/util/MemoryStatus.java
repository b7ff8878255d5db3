/*
 * Reports total and free space of internal storage and primary external storage through StatFs.
 * Byte counts can be formatted either as scaled units or as exact grouped digits.
 */
package com.dallefen.vvplayer.util;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class MemoryStatus {

    public static String getInternalMemoryPath() {
        return Environment.getDataDirectory().getPath();
    }

    public static long getTotalInternalMemorySize() {
        return getTotalSize(getInternalMemoryPath());
    }

    public static long getAvailableInternalMemorySize() {
        return getAvailableSize(getInternalMemoryPath());
    }

    // 外部存储是否已挂载
    public static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only mounts are treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalMemoryPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static long getTotalExternalMemorySize() {
        return getTotalSize(getExternalMemoryPath());
    }

    public static long getAvailableExternalMemorySize() {
        return getAvailableSize(getExternalMemoryPath());
    }

    private static long getTotalSize(String path) {
        StatFs stat = new StatFs(path);
        // Block count times block size, both as long, so large volumes do not overflow int
        // arithmetic.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    private static long getAvailableSize(String path) {
        StatFs stat = new StatFs(path);
        // Counts only the blocks available to apps, which can be fewer than the free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    // 便于阅读的大小，例如 "1.50GB"
    public static String formatSizeHuman(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Divides until the value is below 1024 or the unit reaches TB. For example, 1610612736
        // gives "1.50GB". Values past 1024 TB still print in TB.
        double value = size / 1024.0;
        int i = 0;
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[i]);
    }

    // 精确的字节数，例如 "1,610,612,736 B"
    public static String formatSize(long size) {
        // Locale.US fixes comma grouping regardless of the device locale.
        return String.format(Locale.US, "%,d B", size);
    }
}
