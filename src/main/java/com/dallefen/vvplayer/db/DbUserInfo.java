package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * LitePal row of a user profile, with NetUserInfo's fields plus an id; GlobalConfig.loadUserInfo
 * finds it by userName.
 */
public class DbUserInfo extends DataSupport implements Serializable {
    public int id;
    public String userName;
    public String terminalId;
    public String phone;
    public String password;
    public String nickName;
    public String avatarUrl;
    public String backgroudUrl;
    public String memo;
    public boolean checked;
}
