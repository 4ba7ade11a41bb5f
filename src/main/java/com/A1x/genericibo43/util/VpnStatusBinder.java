/*
 * Keeps a view's background in step with the VPN state. bind picks the view and posts a binder to
 * the main looper. run then checks VpnStatus.isVPNActive every 1500 ms and swaps in a green or red
 * rounded background only when the state changes. lastConnected starts at -1, so the first run
 * always paints. The loop reschedules itself until the activity is finishing or destroyed.
 */
package com.A1x.genericibo43.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.A1x.genericibo43.R;

public class VpnStatusBinder implements Runnable {

    private final Activity activity;
    private final android.view.View pill;
    private final Handler handler;
    private int lastConnected;

    private VpnStatusBinder(Activity activity, android.view.View pill) {
        this.activity = activity; this.pill = pill;
        this.handler = new Handler(Looper.getMainLooper());
        this.lastConnected = -1;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the empty set, which matches
     * anything, goes last as the fallback; focused, selected and pressed all share the
     * white-ringed drawable.
     */
    private static android.graphics.drawable.StateListDrawable _a1x_makeFocusable(int bgColor) {
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setColor(bgColor);
        normal.setCornerRadius(20f);

        android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
        focused.setColor(bgColor);
        focused.setCornerRadius(20f);
        focused.setStroke(6, 0xFFFFFFFF); // 6px white ring

        android.graphics.drawable.StateListDrawable sld = new android.graphics.drawable.StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused},  focused);
        sld.addState(new int[]{android.R.attr.state_selected}, focused);
        sld.addState(new int[]{android.R.attr.state_pressed},  focused);
        sld.addState(new int[]{}, normal);
        return sld;
    }

    public static void bind(Activity activity) {
        if (activity == null) return;
        // Use the image_vpn view if it is a ConstraintLayout, otherwise fall
        // back to the `ly_account` container.
        android.view.View pill = activity.findViewById(R.id.image_vpn);
        if (pill == null || !(pill instanceof androidx.constraintlayout.widget.ConstraintLayout)) {
            pill = activity.findViewById(R.id.ly_account);
            if (pill == null) return;
        }
        VpnStatusBinder binder = new VpnStatusBinder(activity, pill);
        // Posting to the main-looper handler makes the first check and every later one run on the
        // UI thread, where the view may be changed.
        binder.handler.post(binder);
    }

    @Override
    public void run() {
        if (activity == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            boolean connected = de.blinkt.openvpn.core.VpnStatus.isVPNActive();
            if (lastConnected != (connected ? 1 : 0)) {
                lastConnected = connected ? 1 : 0;
                pill.setBackground(_a1x_makeFocusable(connected ? 0xFF00C853 : 0xFFD32F2F));
            }
        } catch (Throwable ignored) {}
        // The next check is scheduled even after an error, so a failing check is retried in 1.5 s;
        // only the early returns above stop the loop.
        handler.postDelayed(this, 1500);
    }

}
