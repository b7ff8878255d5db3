/*
 * Holds one in-memory version, launch count and time in a lazily created instance; nothing here
 * loads or saves them.
 */
package com.dallefen.vvplayer.data;

public class StartCounter {

    public String version;
    public int count;
    public long time;

    private static StartCounter instance=null;

    private StartCounter() {
    }

    public static StartCounter getInstance(){
        if(instance==null)instance=new StartCounter();
        return instance;
    }
}
