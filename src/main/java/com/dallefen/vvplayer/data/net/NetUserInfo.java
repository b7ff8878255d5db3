package com.dallefen.vvplayer.data.net;

import java.io.Serializable;

/**
 * Serializable user profile as plain fields, the same fields as DbUserInfo without the database
 * id.
 */
public class NetUserInfo implements Serializable {

    public String terminalId;
    public String phone;
    public String userName;
    public String nickName;
    public String password;
    public String avatarUrl;
    public String backgroudUrl;
    public String memo;
    public boolean checked;

}
