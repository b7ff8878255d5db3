/*
 * Plain data holder that carries only a user name.
 */
package com.dallefen.vvplayer.data.net;

public class NetBasicConfig {
    public String userName;
}
