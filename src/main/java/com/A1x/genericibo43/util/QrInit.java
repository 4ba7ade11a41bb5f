/*
 * Starts QR loading for the playlist screen by passing its QR ImageView and the stored API URL to
 * QrLoader. A missing account store or null API URL is passed as "". A missing image view skips
 * loading, and errors are swallowed.
 */
package com.A1x.genericibo43.util;

import android.widget.ImageView;

import com.A1x.genericibo43.activities.ChangePlaylistActivity;

import storage.AccountStore;

public class QrInit {
    public static void start(ChangePlaylistActivity a){
        try {
            if (a == null) return;
            ImageView qr = a.imageQr;
            if (qr == null) return;
            AccountStore store = a.accountStore;
            String apiUrl;
            if (store == null) {
                apiUrl = "";
            }else {
                apiUrl = store.getApiUrl();
                if (apiUrl == null) {
                    apiUrl = "";
                }
            }
            QrLoader.start(a,qr,apiUrl);
        }catch (Throwable e){}
    }
}
