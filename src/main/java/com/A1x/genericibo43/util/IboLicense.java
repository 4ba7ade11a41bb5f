/*
 * Starts the background license check when the context is non-null; a null context does nothing.
 */
package com.A1x.genericibo43.util;

import android.content.Context;

public class IboLicense {
    public static void check(Context ctx){
        if (ctx == null) return;
        new IboLicenseTask(ctx).execute();
    }
}
