package com.dallefen.vvplayer.db;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * One played source per user. src_type takes SRC_* and player_type takes PLAYER_*. Both sets use 0
 * and 1, so a swapped field goes unnoticed. checked is stored.
 */
public class DbPlayHistory extends DataSupport implements Serializable {
    public static final int SRC_LOCAL=0;                 //本地视频源
    public static final int SRC_NET=1;                 //网络视频源
    public static final int PLAYER_VIDEO=0;   //默认播放器
    public static final int PLAYER_VR1=1;        //vr播放器1
    public static final int PLAYER_VR2=2;        //vr播放器2
    public int id;
    public String userName;         //所属用户名
    public int src_type;            //视频源类型,0-本地视频源，1-网络视频源
    public int player_type;        //播放器类型
    public String play_address;     //视频源地址
    public long duration;
    public long play_position;
    public boolean checked;
    public long timestamp;          //播放开始时间戳

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
