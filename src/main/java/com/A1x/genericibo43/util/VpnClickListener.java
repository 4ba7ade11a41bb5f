/*
 * Click handler that opens the VPN picker through VpnHelper.start with the activity given at
 * construction.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.view.View;

public class VpnClickListener implements View.OnClickListener {

    private final Activity activity;

    public VpnClickListener(Activity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) { VpnHelper.start(activity); }

}
