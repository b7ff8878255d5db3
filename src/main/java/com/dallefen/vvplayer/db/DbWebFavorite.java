package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * LitePal row for a web address a user saved, with its creation timestamp and a checked flag that
 * is stored as a column.
 */
public class DbWebFavorite extends DataSupport implements Serializable {
    public int id;
    public String userName;         //所属用户名
    public String url;              //收藏的网址
    public boolean checked;
    public long timestamp;          //建立收藏网页时的时间戳

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
