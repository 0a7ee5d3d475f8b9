/*
 * Derives the subscription device id from the ANDROID_ID setting, trimmed and lower-cased with
 * Locale.US (null passed through), and the package name; exceptions from SubscriptionProtocol
 * propagate.
 */
package ir.dalvenor.nativecamera;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

final class DeviceIdentity {
    private DeviceIdentity() {}

    static String id(Context context) throws Exception {
        String value = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID
        );
        return SubscriptionProtocol.deviceId(
                context.getPackageName(),
                value == null ? null : value.trim().toLowerCase(Locale.US)
        );
    }
}
