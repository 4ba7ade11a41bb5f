/*
 * Shows a sports web page inside a WebView and ties the TV remote to it. The page address carries
 * a MAC-style value made from the device id, plus the stored username when there is one. Page
 * scripts get a bridge object. Back presses and select keys are routed into the page instead of
 * the default handling.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.A1x.genericibo43.R;
import com.A1x.genericibo43.util.A1xNotif;
import com.A1x.genericibo43.util.IboSportsBridge;
import com.PanelUrl;

import java.net.URLEncoder;

import storage.AccountStore;

import device.DeviceIdProvider;

public class SportActivity extends Activity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports);
        webView = findViewById(R.id.WebView);

        String deviceId = DeviceIdProvider.getDeviceId(this);
        // A null device id becomes an empty string before conversion, so the mac parameter is
        // always present.
        String u = PanelUrl._panelUrl
                + "sports.php?mac=" + A1xNotif.androidIdToMac(deviceId == null ? "" : deviceId);

        // Any failure reading or encoding the username is ignored, and the page then loads without
        // the user parameter.
        try {
            String user = new AccountStore(this).getUsername();
            if (user != null && !user.isEmpty()) u += "&user=" + URLEncoder.encode(user, "UTF-8");
        } catch (Throwable ignored) {}
        webView.loadUrl(u);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new IboSportsBridge(this), "IboSports");

    }


    @Override
    public void onBackPressed() {
        String url = this.webView.getUrl();
        Log.d(url, url);
        // A URL containing #modal means the page has an open modal, so going back closes it
        // instead of leaving the activity.
        if (url.contains("#modal")) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                final int code = event.getKeyCode();
                // On key-down, select keys call A1xSportsOK if the page defines it, else
                // A1xSportsPlayActive, else click the focused element.
                if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BUTTON_SELECT) && webView != null) {
                    // Delegate to embedded page handlers
                    webView.evaluateJavascript(
                        "javascript:(function(){try{if(window.A1xSportsOK){window.A1xSportsOK();}else if(window.A1xSportsPlayActive){window.A1xSportsPlayActive();}else{var el=document.activeElement;if(el&&el.click){el.click();}}}catch(e){}})();",
                        null);
                    return true; // swallow event
                }
            }
        } catch (Throwable ignored) { }
        // Key-up events and all other keys get the default handling.
        return super.dispatchKeyEvent(event);
    }
}
