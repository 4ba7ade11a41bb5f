/*
 * Returns the platform's ANDROID_ID from Settings.Secure; ChangePlaylistActivity guards against a
 * null result.
 */
package device;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {
    public static String getDeviceId(Context ctx){
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
