package com.A1x.genericibo43.util;

import android.app.Activity;
import android.content.DialogInterface;

public class VpnHelper$DiscClick implements DialogInterface.OnClickListener {

    private final Activity activity;

    VpnHelper$DiscClick(Activity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VpnHelper.disconnect(activity);
        try { dialog.dismiss(); } catch (Throwable ignored) {}
    }

}
