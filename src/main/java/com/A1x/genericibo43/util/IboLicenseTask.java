/*
 * Fetches license.php from the panel URL on a background thread, adding the guard token header
 * when one is available. Back on the UI thread, it ends the app's process if the reply reports a
 * revoked or suspended status. A null panel URL, a non-200 reply or any failure yields null, and
 * the app keeps running.
 */
package com.A1x.genericibo43.util;

import android.content.Context;
import android.os.AsyncTask;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class IboLicenseTask extends AsyncTask<Void, Void, String> {
    private Context ctx;
    public IboLicenseTask(Context ctx){
        this.ctx = ctx;
    }

    protected String doInBackground(Void... params){
        try {
            String pu = PanelUrl._panelUrl;
            // With no panel URL configured, no check is made; returning null makes onPostExecute
            // do nothing.
            if (pu == null) return null;
            String urlStr = pu + "license.php";
            URL u = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            String tok = IboGuard.token();
            if (tok != null && tok.length() != 0) {
                conn.setRequestProperty("X-Panel-Tok", tok);
            }
            int code = conn.getResponseCode();
            if (code != 200) return null;
            InputStream is = conn.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] ba = new byte[4096];
            // Reads until read returns -1 at end of stream; a zero-length read also ends the loop.
            while (true) {
                int sz = is.read(ba);
                if (sz <= 0) break;
                baos.write(ba, 0, sz);
            }
            // toString() decodes the bytes with the platform default charset.
            String resp = baos.toString();
            is.close();
            conn.disconnect();
            return resp;
        }catch (Throwable e){
            return null;
        }
    }
    protected void onPostExecute(String resp){
        try {
            if (resp == null) return;
            // This is a plain substring match on the exact JSON text, so a reply written as
            // "status": "revoked", with spaces, is not recognised.
            if (resp.contains("\"status\":\"revoked\"") || resp.contains("\"status\":\"suspended\"")) {
                // Ends the app's own process; System.exit(0) follows in case execution continues.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }catch (Throwable e){}
    }
}
