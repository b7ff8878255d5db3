/*
 * Picks a stable avatar drawable for each nickname from a four-entry table.
 */
package com.dallefen.vvplayer.util;

import com.dallefen.vvplayer.R;

/**
 * 根据昵称挑选默认头像
 */
public class PersonUtil {

    private static final int[] AVATARS = {
            R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4
    };

    /**
     * 同一昵称总是得到同一头像；昵称为空时返回默认头像
     */
    public static int nickname_avatar(String nickName) {
        if (nickName == null || nickName.length() == 0) {
            return R.drawable.avatar;
        }
        // floorMod keeps the index in 0..3 even for a negative hashCode: -7 maps to 1.
        return AVATARS[Math.floorMod(nickName.hashCode(), AVATARS.length)];
    }
}
