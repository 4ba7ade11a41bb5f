/*
 * Sends the package name, a signature string and the device model to a fixed endpoint as a single
 * GET query. Because run() does blocking network I/O, it belongs on a worker thread.
 */
package com.A1x.genericibo43.util;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IboGuardReport implements Runnable {
    private final Context ctx;
    private final String pkg;
    private final String sig;

    public IboGuardReport(Context ctx, String sig, String pkg){
        this.ctx = ctx;
        this.sig = sig;
        this.pkg = pkg;
    }

    public void run(){
        try {
            // Each value is URL-encoded so that characters such as '&' or spaces cannot break the
            // query; a null model is reported as "unknown".
            String safeSig = URLEncoder.encode(this.sig,"UTF-8");
            String safePkg = URLEncoder.encode(this.pkg,"UTF-8");
            String safeModel = URLEncoder.encode(Build.MODEL != null ? Build.MODEL : "unknown","UTF-8");

            String url = "https://panel.example/AutoBuild/ibo/client/a/guard_alert.php" +
                    "?p=" + safePkg +
                    "&s=" + safeSig +
                    "&m=" + safeModel;
            HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
            uc.setConnectTimeout(1500);
            uc.setReadTimeout(1500);
            uc.setRequestMethod("GET");
            // Reading the response code is what actually sends the request. The body is ignored,
            // and any failure, including the 1.5-second timeouts, is swallowed.
            uc.getResponseCode();
            uc.disconnect();
        }catch (Throwable e){}
    }
}
