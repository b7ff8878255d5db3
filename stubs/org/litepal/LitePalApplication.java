/*
 * Stand-in for LitePal's LitePalApplication (the LitePal ORM is served at no version). It keeps the
 * application context that the database is opened with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
