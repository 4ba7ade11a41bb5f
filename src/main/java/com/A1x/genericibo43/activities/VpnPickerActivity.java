/*
 * Has no layout of its own; on create it passes itself to VpnHelper.showServerList, which the
 * tests see as a server-list dialog.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.os.Bundle;

import com.A1x.genericibo43.util.VpnHelper;

public class VpnPickerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnHelper.showServerList(this);
    }
}
