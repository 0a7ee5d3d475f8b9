/*
 * Robolectric tests of the SMS alert settings screen and its sending path. With SEND_SMS granted,
 * they fill SmsSettingsActivity's views found by id name, confirm its dialogs, and read what the
 * SMS, alarm and notification shadows captured. The first test is one ordered flow, each step
 * needing the one before: save a number, choose motion, send a test text, enable alerts, record
 * events held for an alarm, fire it, then fail the send. The second checks that bad numbers are
 * refused with a dialog and that nothing is stored or sent.
 */
package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import static ir.dalvenor.nativecamera.AppHost.alertTitle;
import static ir.dalvenor.nativecamera.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsAlertsTest {
    private final Application app = (Application) AppHost.device();

    /**
     * Clicks the positive button of the newest dialog, then runs the main looper so work posted by
     * the click finishes before the next assertion.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void settingsTestSmsBatchedAlarmAndFailureNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Activity screen = Robolectric.buildActivity(SmsSettingsActivity.class).setup().get();
        ((EditText) view(screen, "sms_phone")).setText("0912 345-6789");
        view(screen, "sms_save").performClick();
        // The typed "0912 345-6789" is stored without its space and dash.
        assertEquals("09123456789", SmsAlerts.number(app));
        ((Switch) view(screen, "sms_event_motion")).setChecked(true);
        assertTrue(SmsAlerts.selected(app, SmsPolicy.Event.MOTION));

        view(screen, "sms_test").performClick();
        confirm();
        // The status text is the assertion message, so a failure shows what the screen reports.
        assertEquals(SmsAlerts.status(app, true), "09123456789", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(SmsPolicy.testMessage(), sms().getLastSentTextMessageParams().getText());

        ((Switch) view(screen, "sms_enabled")).setChecked(true);
        // Turning alerts on opens a confirmation dialog, and enabled only becomes true once that
        // dialog is confirmed.
        confirm();
        assertTrue(SmsAlerts.enabled(app));

        sms().clearLastSentTextMessageParams();
        // The two recorded events send nothing at once: they are held and an alarm is scheduled.
        // Only delivering the alarm's saved intent to SmsAlarmReceiver sends one text.
        SmsAlerts.record(app, SmsPolicy.Event.MOTION.bit | SmsPolicy.Event.FACE.bit);
        SmsAlerts.record(app, SmsPolicy.Event.MOTION.bit);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertNull(sms().getLastSentTextMessageParams());
        Intent fired = shadowOf(alarm).getSavedIntent();
        new SmsAlarmReceiver().onReceive(app, fired);
        String text = sms().getLastSentTextMessageParams().getText();
        // The text begins with motion followed by a space, so the face event, recorded but not
        // selected, is left out.
        assertTrue(text, text.startsWith("دوربین حفاظتی:حرکت "));

        // The sent-status PendingIntent is replayed as an ordered broadcast with
        // RESULT_ERROR_GENERIC_FAILURE. That must post notification 3152 and mark the status text
        // as failed.
        Intent sent = shadowOf(sms().getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification failure = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3152);
        assertEquals("ارسال هشدار پیامکی ناموفق بود", failure.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(SmsAlerts.status(app, false).contains("ناموفق"));
    }

    @Test
    public void emptyOrBadNumberIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        sms().clearLastSentTextMessageParams();
        Activity screen = Robolectric.buildActivity(SmsSettingsActivity.class).setup().get();
        view(screen, "sms_test").performClick();
        // With no number saved, pressing test shows the invalid-number dialog instead of sending.
        assertEquals("شماره نامعتبر است", alertTitle());
        ((EditText) view(screen, "sms_phone")).setText("*123#");
        view(screen, "sms_save").performClick();
        assertEquals("شماره نامعتبر است", alertTitle());
        // A refused number is not stored, so the saved number stays empty.
        assertEquals("", SmsAlerts.number(app));
        assertNull(sms().getLastSentTextMessageParams());
    }
}
