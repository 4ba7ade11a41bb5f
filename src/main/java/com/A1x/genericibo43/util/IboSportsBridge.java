/*
 * Exposes a play method to JavaScript in a WebView that opens LiveActivity in full-screen mode for
 * the given stream and category ids. The title argument is not passed on.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.A1x.genericibo43.activities.LiveActivity;

public class IboSportsBridge {
    private final Activity ctx;
    public IboSportsBridge(Activity ctx){
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void play(String streamId, String categId, String title){
        try {
            if (ctx == null) return;
            Intent i = new Intent(ctx, LiveActivity.class);
            i.putExtra("is_full", true);
            i.putExtra("panel_stream_id", streamId);
            i.putExtra("panel_category_id", categId);
            ctx.startActivity(i);
        }catch (Throwable e){}
    }
}
