/*
 * Asks update.php whether a newer build exists and, if so, offers to open the APK link.
 * doInBackground sends the installed versionCode and the guard token, then returns the trimmed
 * body, or null for errors, non-200 replies and blank bodies. onPostExecute reads the reply as
 * lines. It shows the "Update Available" dialog only when the context is an Activity and the first
 * line starts with "http". The Install Now button hands that URL to an ACTION_VIEW intent.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class IboUpdateTask extends AsyncTask<Void, Void, String> {
    private Context ctx;
    /**
     * Release notes taken from the fourth line of the reply; set in onPostExecute and read by the
     * dialog runnable.
     */
    String notes;
    public IboUpdateTask(Context ctx){
        this.ctx = ctx;
    }

    protected String doInBackground(Void... params){
        Context c = this.ctx;
        if (c == null) return null;
        try {
            // The installed build number goes into the query; for example, versionCode 42 requests
            // update.php?installed=42.
            int vc = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            String pu = PanelUrl._panelUrl;
            if (pu == null) return null;
            String url = pu + "update.php?installed=" + vc;
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            String tok = IboGuard.token();
            if (tok != null && tok.length() != 0) {
                conn.setRequestProperty("X-Panel-Tok", tok);
            }
            int code = conn.getResponseCode();
            // Any reply other than 200, such as 204 or 404, means there is no update to offer.
            if (code != 200) {
                conn.disconnect();
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] ba = new byte[4096];
            while (true) {
                int sz = is.read(ba);
                if (sz <= 0) break;
                baos.write(ba, 0, sz);
            }
            String resp = baos.toString();
            is.close();
            conn.disconnect();
            // A body that is only whitespace trims to empty and is treated as no update.
            if (resp != null) {
                String msg = resp.trim();
                if (msg.length() != 0) {
                    return msg;
                }
            }
            return null;
        }catch (Throwable e){
            return null;
        }
    }
    // Response lines: apk url, version, (unused), release notes
    protected void onPostExecute(String resp){
        if (resp == null) return;
        Context c = this.ctx;
        if (c == null) return;
        // The dialog needs an Activity, so a non-Activity context, such as an application context,
        // skips the prompt without notice.
        if (!(c instanceof Activity)) return;
        final Activity a = (Activity) c;
        try {
            String[] lines = resp.split("\n");
            if (lines.length <= 0) return;
            final String apkUrl = lines[0].trim();
            // Replies whose first line is not a link are rejected; "https" links also pass this
            // check.
            if (!apkUrl.startsWith("http")) return;
            final String ver = lines.length >= 2 ? lines[1].trim() : "";
            this.notes = lines.length >= 4 ? lines[3].trim() : "";
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the runnable at
            // once.
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the dialog if the activity is finishing, because its window is being
                    // torn down.
                    if (a == null || a.isFinishing()) return;
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("A new version of the app is available");
                        // With ver "2.1" and notes "Bug fixes", the message reads "A new version
                        // of the app is available (v2.1).", then "What's new:" with the notes,
                        // then "Install now?".
                        if (ver != null && ver.length() != 0) {
                            sb.append(" (v");
                            sb.append(ver);
                            sb.append(")");
                        }
                        sb.append(".");
                        if (notes != null && notes.length() != 0) {
                            sb.append("\n\nWhat's new:\n");
                            sb.append(notes);
                        }
                        sb.append("\n\nInstall now?");
                        String msg = sb.toString();
                        new AlertDialog.Builder(a)
                                .setTitle("Update Available")
                                .setMessage(msg)
                                .setCancelable(true)
                                .setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (a == null || apkUrl == null) return;
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(apkUrl));
                                            // NEW_TASK lets the app that handles the link open in
                                            // its own task.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            a.startActivity(i);
                                        }catch (Throwable e){}
                                    }
                                })
                                .setNegativeButton("Later", null)
                                .show();
                    }catch (Throwable e){}
                }
            });
        }catch (Throwable e){}
    }
}
