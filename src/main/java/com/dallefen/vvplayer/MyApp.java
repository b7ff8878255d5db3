/*
 * Opens the LitePal database and initializes JLibrary when the application process starts.
 */
package com.dallefen.vvplayer;

import com.bun.miitmdid.core.JLibrary;

import org.litepal.LitePal;
import org.litepal.LitePalApplication;

public class MyApp extends LitePalApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.getDatabase();

        JLibrary.InitEntry(getBaseContext());
    }
}
