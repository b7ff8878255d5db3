/*
 * Static file helpers: read a UTF-8 asset, create or recursively delete directories, overwrite or
 * append file content, and format byte counts and millisecond times for display. The I/O helpers
 * catch IOException and print it. They report failure through null, false or a partial byte count
 * instead of throwing.
 */
package com.dallefen.vvplayer.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileUtil {

    // 读取assets中的文件内容，失败返回null
    public static String read(Context context, String fileName) {
        // The asset is read into memory in 4 KB chunks and decoded once at the end, so multi-byte
        // UTF-8 characters split across chunks still decode correctly.
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int len;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 在parent下建立目录name（可含多级），目录存在时返回true
    public static boolean makeDir(String parent, String name) {
        File dir = new File(parent, name);
        // mkdirs creates any missing parents. The result comes from isDirectory, so an existing
        // plain file with that name gives false.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    // 把字符串写入文件（覆盖原内容）
    public static boolean writeToFile(String data, String fileName) {
        // Opening without append truncates an existing file. The parent directory must already
        // exist, or the open fails and false is returned.
        try (OutputStream os = new FileOutputStream(fileName)) {
            os.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 把srcFile的内容追加到dstFile末尾，返回追加的字节数
    public static long appendToFile(String dstFile, String srcFile) {
        long total = 0;
        try (InputStream is = new FileInputStream(srcFile);
             OutputStream os = new FileOutputStream(dstFile, true)) {
            byte[] b = new byte[8192];
            int len;
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
                total += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

    public static boolean deleteFile(String path) {
        // Returns false when the path is missing or cannot be removed, including when it is a
        // non-empty directory.
        return new File(path).delete();
    }

    // 删除目录及其中的全部内容
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // A missing path or a plain file returns false without deleting anything.
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, in which case only the final delete of the
        // directory is attempted.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are emptied recursively before their parent. Individual
                    // results are not checked, but the final dir.delete returns false if anything
                    // remains.
                    deleteDirectory(file.getPath());
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    // 将文件大小转换为可阅读的形式
    public static String getSizeString(long size) {
        String size_str = null;

        // Each step divides by 1024 and truncates to two decimals. For example, 500 gives "500.0B"
        // because the value is a double, 1536 gives "1.5KB", and 1048575 gives "1023.99KB".
        double size_double = size;

        // 小于1K
        if (size_double < 1024) {
            size_str = String.valueOf(size_double) + "B";
            return size_str;
        }

        // The value is truncated at every step, so each unit rounds down slightly. Anything at or
        // above 1024 MB ends in GB, with no larger unit.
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
        // time is in milliseconds since the epoch and is formatted in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return sdf.format(cal.getTime());
    }
}
