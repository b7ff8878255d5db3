package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * LitePal row for one video download owned by a user: source url, local names and paths, progress
 * as segment counts and byte sizes, and a downloadStatus code that DownloadService polls and
 * updates.
 */
public class DbVodDownload extends DataSupport implements Serializable {
    public int id;
    public String userName;         //所属用户名
    public String url;              //视频链接地址
    /**
     * The annotation keeps it out of the table, so any row read back from the database has it
     * false.
     */
    @Column(ignore = true)
    public boolean checked;
    public String fullName;        //本地名字
    public String path;
    public String fileName;         //本地用于保存的文件名字
    public String host;
    public String fullPath;              //本地具体路径，从共享路径开始
    public int totalTsNum;
    public int downloadTsNum;
    public int downloadStatus;
    public long downloadSize;
    public long totalSize;
    public long timestamp;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
