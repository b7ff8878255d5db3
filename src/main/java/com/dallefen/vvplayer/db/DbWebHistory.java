/*
 * LitePal row for one web address a user visited, with the visit timestamp and a checked flag that
 * is stored as a column.
 */
package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

//网页浏览历史
public class DbWebHistory extends DataSupport implements Serializable {
    public int id;
    public String userName;         //所属用户名
    public String url;              //网页地址
    public boolean checked;
    public long timestamp;          //访问时间戳

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
