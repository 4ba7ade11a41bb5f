/*
 * Schedules the background update check for a non-null context and swallows any error raised while
 * scheduling it.
 */
package com.A1x.genericibo43.util;

import android.content.Context;

public class IboUpdate {
    public static void check(Context ctx){
        try {
            if (ctx == null) return;
            new IboUpdateTask(ctx).execute();
        }catch (Throwable e){}
    }
}
