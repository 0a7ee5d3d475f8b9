/*
 * Handles broadcasts and, only for the SMS_ALARM action, calls SmsAlerts.flush with the received
 * context.
 */
package ir.dalvenor.nativecamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SmsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && SmsAlerts.ACTION_ALARM.equals(intent.getAction())) {
            SmsAlerts.flush(context);
        }
    }
}
