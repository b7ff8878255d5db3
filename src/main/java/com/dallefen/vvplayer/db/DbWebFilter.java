package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * LitePal row for one user's filter string, with flags for regular-expression matching, combining
 * with other filters, negation and enabling, plus a memo and a timestamp. checked is stored as a
 * column, unlike the one in DbVodDownload.
 */
public class DbWebFilter extends DataSupport implements Serializable {
    public int id;
    public String userName;    //所属用户名
    public String filter;      //过滤的字符串
    public boolean isRegExp;    //是否使用正则表达式
    public boolean andOr;       //与或关系，true-and, false-or
    public boolean not;         //成立或不成立
    public boolean enable;      //是否启用
    public String memo;
    public long timestamp;
    public boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
