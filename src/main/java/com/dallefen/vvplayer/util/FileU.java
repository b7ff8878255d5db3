package com.dallefen.vvplayer.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileU {

    // 将文件大小转换为可阅读的形式
    public static String getSizeString(long size) {
        String size_str = null;

        double size_double = (double)size;

        // 小于1K
        if (size_double < 1024) {
            size_str = String.valueOf(size_double) + "B";
            return size_str;
        }

        size_double = new BigDecimal(size_double/1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        if (size_double < 1024) {
            size_str = String.valueOf(size_double) + "KB";
            return size_str;
        }

        size_double = new BigDecimal(size_double/1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        if (size_double < 1024) {
            size_str = String.valueOf(size_double) + "MB";
            return size_str;
        }

        size_double = new BigDecimal(size_double/1024).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        size_str = String.valueOf(size_double) + "GB";
        return size_str;
    }

    public static String getTimeString(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }
}
