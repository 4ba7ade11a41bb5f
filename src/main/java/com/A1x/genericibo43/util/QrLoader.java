/*
 * Runs a QR activation flow on a background thread. start draws a random six-digit code and spawns
 * a QrLoader. run registers that code and the MAC with the panel, downloads a QR image for an
 * activation link carrying the code, and shows it on the UI thread. It then polls the panel every
 * five seconds until the reply reports the code activated. At that point it extracts portal URL,
 * username and password, hands them to QrAutoLogin on the UI thread and recreates the activity.
 * Each instance serves one code through its four final fields, and any exception ends the flow
 * quietly.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Toast;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class QrLoader implements Runnable {

    private final Activity activity;
    private final ImageView qrView;
    private final String code;
    private final String mac;

    private QrLoader(Activity activity, ImageView qrView, String code, String mac) {
        this.activity = activity; this.qrView = qrView; this.code = code; this.mac = mac;
    }

    // Extract `"PATTERN":"VALUE"` from a flat JSON-ish string. Returns "" if missing.
    private static String extractJsonString(String text, String pattern) {
        // Delegates to VpnHelper.jsonStringAfter with the marker "pattern":" so escapes are
        // decoded, e.g. pattern username on {"username":"a\"b"} gives a"b; null text, null pattern
        // or an absent key all give the empty string, never null.
        if (text == null) return "";
        if (pattern == null) return "";
        // Read the value past its JSON escapes
        String value = VpnHelper.jsonStringAfter(text, "\"" + pattern + "\":\"");
        return value == null ? "" : value;
    }

    // GET a URL and return body as UTF-8, or null on error.
    private static String httpGetBody(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Each timeout is 10 s, so one request can block this worker thread for about 20 s
            // before failing.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                InputStream is = c.getInputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
                is.close();
            } finally {
                c.disconnect();
            }
            // The bytes are collected whole and decoded once, so a multibyte UTF-8 character split
            // across two 2048-byte reads is not broken.
            return new String(baos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            // Every failure, including an error status that makes getInputStream throw, becomes
            // null, which the poll loop treats as not yet activated.
            return null;
        }
    }

    // GET a URL and discard response. Used to register the pending entry on the panel.
    private static void httpGetVoid(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // getResponseCode is what sends the request and waits for the reply; the status itself
            // is not looked at.
            c.getResponseCode();
            c.disconnect();
        } catch (Throwable t) { /* fire-and-forget */ }
    }

    public static void start(Activity activity, ImageView qrView, String mac) {
        if (activity == null) return;
        if (qrView == null) return;
        // %06d zero-pads, so a draw of 42 becomes 000042, and the range 0 to 999999 always gives
        // exactly six digits.
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        // A null MAC becomes the empty string so URLEncoder.encode in run is never handed null.
        new Thread(new QrLoader(activity, qrView, code, mac == null ? "" : mac)).start();
    }

    @Override
    public void run() {
        try {
            String base = PanelUrl._panelUrl;
            // Without a panel base URL nothing is registered, shown or polled.
            if (base == null) return;

            // Step 1: register the pending code on the panel BEFORE showing the QR
            String createUrl = base + "activate_create.php?code=" + code
                    + "&mac=" + java.net.URLEncoder.encode(mac, "UTF-8");
            httpGetVoid(createUrl);

            // Step 2: download the QR image and display it
            String target = "https://activate.example/?code=" + code + "&api=" + base;
            // The whole activation link is URL-encoded so its own ? and & stay inside the url
            // parameter instead of splitting the panel's query.
            String qrUrl = base + "activate_qr.php?url="
                    + java.net.URLEncoder.encode(target, "UTF-8");
            URL url = new URL(qrUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            final Bitmap bmp;
            try {
                InputStream is = c.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } finally {
                c.disconnect();
            }
            // decodeStream gives null when the reply is not an image; the flow then stops before
            // any polling.
            if (bmp == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (qrView == null) return;
                    qrView.setImageBitmap(bmp);
                }
            });

            // Step 3: poll activate_poll.php for up to 10 minutes; on hit, apply the creds.
            final String pollUrl = base + "activate_poll.php?code=" + code;
            // 120 rounds with a 5000 ms sleep before each give the 600 s of the comment above,
            // plus the time each request takes.
            for (int i = 0; i < 120; i++) {
                // An interrupt during the sleep ends the flow.
                try { Thread.sleep(5000); } catch (Throwable t) { return; }
                if (activity == null) return;
                // Polling stops once the activity is finishing, so a closed screen never receives
                // credentials.
                if (activity.isFinishing()) return;
                String body = httpGetBody(pollUrl);
                // A failed request or a reply without the activated status just waits for the next
                // round.
                if (body == null) continue;
                if (!body.contains("\"status\":\"activated\"")) continue;
                final String portalUrl = extractJsonString(body, "portal_url");
                final String username   = extractJsonString(body, "username");
                final String password   = extractJsonString(body, "password");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) return;
                        QrAutoLogin.injectCreds(activity, portalUrl, username, password);
                        QrAutoLogin.savePending(activity, portalUrl);
                        Toast.makeText(activity, "Playlist added! Logging you in…",
                                Toast.LENGTH_LONG).show();
                        // Recreation comes last, after the credentials and pending URL are stored;
                        // a failure to recreate leaves the stored values in place.
                        try { activity.recreate(); } catch (Throwable t) { /* ignore */ }
                    }
                });
                // Returning after the first activation applies the credentials once and ends
                // polling.
                return;
            }
        } catch (Throwable t) {
            // Errors are ignored.
        }
    }
}
