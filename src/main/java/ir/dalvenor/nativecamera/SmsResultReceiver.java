/*
 * Forwards each SMS send broadcast, together with its result code, to SmsAlerts.result.
 */
package ir.dalvenor.nativecamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SmsResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsAlerts.result(context, intent, getResultCode());
    }
}
