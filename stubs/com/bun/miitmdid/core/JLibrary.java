/*
 * Stand-in for the device-identifier SDK's JLibrary (not served): its start-up call does nothing.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
