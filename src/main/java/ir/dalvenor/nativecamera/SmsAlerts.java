/*
 * Keeps a persistent queue of pending alert-event bits in shared preferences and sends one summary
 * SMS per batch, at most once per configured interval. Event bits enter through record, which sets
 * a due time on the elapsed-realtime clock and arms a main-thread callback plus a wakeup alarm;
 * flush then either pushes the due time back to the end of the interval or builds the message,
 * clears the queue and sends it. Sends carry a fresh token, and result accepts an outcome only
 * when its token matches the stored one, then writes it as the status text. Every method that
 * changes state holds LOCK, which also guards the static scheduled callback.
 */
package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * All members are static, so the settings, the pending batch and the armed callback are shared by
 * the whole process.
 */
final class SmsAlerts {
    static final String ENABLED = "sms_enabled";
    static final String NUMBER = "sms_number";
    static final String INTERVAL = "sms_interval_minutes";
    static final String STATUS_AUTO = "sms_status_auto";
    static final String STATUS_TEST = "sms_status_test";

    /**
     * The pending batch is stored as the due time (elapsed ms), the first event's clock text, and
     * its wall time; the mask itself uses the literal key sms_pending_mask.
     */
    private static final String DUE = "sms_pending_due";
    private static final String FIRST_TIME = "sms_pending_time";
    private static final String FIRST_WALL = "sms_pending_wall";
    /**
     * Elapsed-realtime of the last automatic send attempt; it is set before sending, so failed
     * attempts also count against the interval.
     */
    private static final String LAST = "sms_last_attempt_elapsed";
    /**
     * Wall time at boot, computed as wall minus elapsed, which clockReset compares with the
     * current value.
     */
    private static final String BOOT_WALL = "sms_boot_anchor";
    private static final String EVENT_PREFIX = "sms_event_";
    /**
     * Tokens of the automatic and test sends still waiting for an outcome, kept apart so a test
     * cannot replace the token of an automatic send.
     */
    private static final String TOKEN_AUTO = "sms_token_auto";
    private static final String TOKEN_TEST = "sms_token_test";
    static final String ACTION_ALARM = "ir.dalvenor.nativecamera.SMS_ALARM";
    private static final String ACTION_RESULT = "ir.dalvenor.nativecamera.SMS_RESULT";
    private static final String CHANNEL = "guard_sms_errors_v1";
    private static final int ALARM_REQUEST = 3151;
    private static final int FAILURE_NOTIFICATION = 3152;
    /**
     * Two hours: a batch whose first event is older than this is dropped instead of sent.
     */
    private static final long MAX_PENDING_AGE = 2L * 60L * 60L * 1000L;
    /**
     * Five minutes of slack for the boot anchor and for a first-event time that lies in the
     * future.
     */
    private static final long ANCHOR_TOLERANCE = 5L * 60L * 1000L;
    /**
     * Guards the preferences read-modify-write sequences and the scheduled field across the UI,
     * the receivers and the main-thread callback.
     */
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The callback posted on MAIN, kept so it can be removed before it is replaced or cancelled.
     */
    private static Runnable scheduled;

    private SmsAlerts() {}

    /**
     * Always goes through the application context so every caller reads and writes the same
     * preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(GuardConfig.PREFS, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean(ENABLED, false);
    }

    static String number(Context context) {
        return prefs(context).getString(NUMBER, "");
    }

    static int interval(Context context) {
        return SmsPolicy.minutes(prefs(context).getInt(INTERVAL, SmsPolicy.DEFAULT_MINUTES));
    }

    static String status(Context context, boolean test) {
        return prefs(context).getString(test ? STATUS_TEST : STATUS_AUTO, "");
    }

    static boolean selected(Context context, SmsPolicy.Event event) {
        return prefs(context).getBoolean(EVENT_PREFIX + event.key, false);
    }

    /**
     * ORs the bit of each event whose checkbox key is true; the result is 0 when none are chosen.
     */
    private static int selectedMask(SharedPreferences prefs) {
        int mask = 0;
        for (SmsPolicy.Event event : SmsPolicy.Event.values()) {
            if (prefs.getBoolean(EVENT_PREFIX + event.key, false)) mask |= event.bit;
        }
        return mask;
    }

    static boolean hasSelected(Context context) {
        return selectedMask(prefs(context)) != 0;
    }

    static boolean hasPermission(Context context) {
        return AndroidCompat.permission(context, Manifest.permission.SEND_SMS);
    }

    /**
     * Rejects input that normalizes to empty. A changed number turns automatic sending off, drops
     * the pending batch and both tokens, and writes a fixed status text, so an outcome still
     * arriving for the old number is ignored.
     */
    static boolean saveNumber(Context context, String raw) {
        String number = SmsPolicy.normalizeNumber(raw);
        if (number.isEmpty()) return false;
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            if (!number.equals(prefs.getString(NUMBER, ""))) {
                prefs.edit().putString(NUMBER, number)
                        .putBoolean(ENABLED, false)
                        .remove("sms_pending_mask").remove(DUE).remove(FIRST_TIME).remove(FIRST_WALL)
                        .remove(TOKEN_AUTO).remove(TOKEN_TEST).remove(STATUS_TEST)
                        .putString(STATUS_AUTO, "\u0634\u0645\u0627\u0631\u0647 \u062a\u063a\u06cc\u06cc\u0631 \u06a9\u0631\u062f\u061b \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u062f\u06a9\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a.")
                        .apply();
                // Removes both the main-thread callback and the alarm, so nothing left over from
                // the old number fires.
                cancelLocked(app);
            } else {
                prefs.edit().putString(NUMBER, number).apply();
            }
            return true;
        }
    }

    /**
     * Turning off always succeeds and drops any pending batch. Turning on returns false unless
     * there is a valid number, at least one selected event and the SEND_SMS permission.
     */
    static boolean setEnabled(Context context, boolean value) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            if (value && (SmsPolicy.normalizeNumber(prefs.getString(NUMBER, "")).isEmpty()
                    || selectedMask(prefs) == 0 || !hasPermission(app))) {
                return false;
            }
            prefs.edit().putBoolean(ENABLED, value)
                    .putString(STATUS_AUTO, value ? "ارسال خودکار روشن است؛ منتظر رویدادهای انتخابی است." : "ارسال خودکار خاموش است.")
                    .apply();
            if (!value) clearPendingLocked(app, prefs);
            return true;
        }
    }

    /**
     * Clearing an event also removes its bit from the pending batch, so it is not reported later.
     */
    static void setSelected(Context context, SmsPolicy.Event event, boolean value) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            SharedPreferences.Editor editor = prefs.edit().putBoolean(EVENT_PREFIX + event.key, value);
            if (!value) editor.putInt("sms_pending_mask", prefs.getInt("sms_pending_mask", 0) & ~event.bit);
            editor.apply();
            // apply updates the in-memory values at once, so this reads the new mask. If nothing
            // remains pending, the due time and timers are cleared as well.
            if (prefs.getInt("sms_pending_mask", 0) == 0) clearPendingLocked(app, prefs);
        }
    }

    /**
     * Minutes go through SmsPolicy.minutes before they are compared and stored; storing the same
     * value again returns early and changes nothing.
     */
    static void setInterval(Context context, int minutes) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            minutes = SmsPolicy.minutes(minutes);
            if (interval(app) == minutes) return;
            prefs.edit().putInt(INTERVAL, minutes).apply();
            if (prefs.getInt("sms_pending_mask", 0) != 0 && prefs.getBoolean(ENABLED, false)) {
                long now = SystemClock.elapsedRealtime();
                long last = prefs.getLong(LAST, -1L);
                // New due time for an enabled pending batch, at least 2 s away. With a new
                // interval of 5 min, last = 100000 and now = 200000, it is max(202000, 400000) =
                // 400000. If no send has been recorded, or elapsed is behind it after a reboot, it
                // is now + 2 s.
                long due = last < 0 || now < last ? now + 2_000L
                        : Math.max(now + 2_000L, last + interval(app) * 60_000L);
                prefs.edit().putLong(DUE, due).apply();
                scheduleLocked(app, due);
            }
        }
    }

    /**
     * Merges newly detected event bits into the pending batch and arms delivery. Bits are dropped
     * unless sending is enabled and the event is selected.
     */
    static void record(Context context, int events) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            if (!prefs.getBoolean(ENABLED, false)) return;
            int accepted = events & selectedMask(prefs) & SmsPolicy.ALL_MASK;
            if (accepted == 0) return;
            // A revoked permission turns automatic sending off and posts the failure notification,
            // instead of queuing a batch that cannot be sent.
            if (!hasPermission(app)) {
                prefs.edit().putBoolean(ENABLED, false).apply();
                clearPendingLocked(app, prefs);
                statusLocked(prefs, STATUS_AUTO, "مجوز ارسال پیامک در دسترس نیست؛ ارسال خودکار خاموش شد.");
                failureNotification(app);
                return;
            }
            if (SmsPolicy.normalizeNumber(prefs.getString(NUMBER, "")).isEmpty()) {
                statusLocked(prefs, STATUS_AUTO, "شمارهٔ دریافت‌کننده نامعتبر است.");
                return;
            }

            long elapsed = SystemClock.elapsedRealtime();
            long wall = System.currentTimeMillis();
            // After a reboot or clock jump, the old batch is dropped and LAST is set to now. A new
            // event then waits a full interval: due = max(now + 2 s, now + interval).
            if (clockReset(prefs, elapsed, wall)) {
                clearPendingLocked(app, prefs);
                prefs.edit().putLong(LAST, elapsed).putLong(BOOT_WALL, wall - elapsed).apply();
            }
            int pending = prefs.getInt("sms_pending_mask", 0);
            int combined = pending | accepted;
            // No new bits means the armed timer stays as it is.
            if (combined == pending) return;
            long due;
            SharedPreferences.Editor editor = prefs.edit()
                    .putInt("sms_pending_mask", combined)
                    .putLong(BOOT_WALL, wall - elapsed);
            // Joining an existing batch keeps its due time, so further events never postpone the
            // send.
            if (pending != 0 && prefs.getLong(DUE, 0L) > 0) {
                due = prefs.getLong(DUE, 0L);
            } else {
                long last = prefs.getLong(LAST, -1L);
                due = last < 0 || elapsed < last ? elapsed + 2_000L
                        : Math.max(elapsed + 2_000L, last + interval(app) * 60_000L);
                // Only the first event of a batch records its wall time, used by stale, and its
                // HH:mm text, used in the message; Locale.US keeps the digits Latin.
                editor.putLong(DUE, due).putLong(FIRST_WALL, wall)
                        .putString(FIRST_TIME, new SimpleDateFormat("HH:mm", Locale.US).format(new Date(wall)));
            }
            editor.apply();
            scheduleLocked(app, due);
        }
    }

    /**
     * Re-arms the timers from the stored due time, never sooner than 2 s from now. It turns
     * sending off if the permission is gone, and drops a batch that is stale or from before a
     * clock reset.
     */
    static void restore(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            long elapsed = SystemClock.elapsedRealtime();
            long wall = System.currentTimeMillis();
            if (prefs.getBoolean(ENABLED, false) && !hasPermission(app)) {
                prefs.edit().putBoolean(ENABLED, false).apply();
                clearPendingLocked(app, prefs);
                statusLocked(prefs, STATUS_AUTO, "مجوز پیامک برداشته شد؛ ارسال خودکار خاموش است.");
                failureNotification(app);
                return;
            }
            if (!prefs.getBoolean(ENABLED, false) || prefs.getInt("sms_pending_mask", 0) == 0) return;
            if (clockReset(prefs, elapsed, wall) || stale(prefs, wall)) {
                clearPendingLocked(app, prefs);
                statusLocked(prefs, STATUS_AUTO, "گزارش معوق قدیمی حذف شد؛ پایش را بررسی کنید.");
                return;
            }
            // A due time already in the past becomes now + 2 s. If none is stored, the default
            // also gives now + 2 s.
            long due = Math.max(elapsed + 2_000L, prefs.getLong(DUE, elapsed + 2_000L));
            scheduleLocked(app, due);
        }
    }

    /**
     * Runs when the due time is reached. It either defers to the end of the interval or sends one
     * message for every pending, still-selected event and empties the batch.
     */
    static void flush(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            long elapsed = SystemClock.elapsedRealtime();
            long wall = System.currentTimeMillis();
            // Disabled means any pending batch is discarded without sending.
            if (!prefs.getBoolean(ENABLED, false)) {
                clearPendingLocked(app, prefs);
                return;
            }
            if (!hasPermission(app)) {
                prefs.edit().putBoolean(ENABLED, false).apply();
                clearPendingLocked(app, prefs);
                statusLocked(prefs, STATUS_AUTO, "مجوز پیامک برداشته شد؛ ارسال خودکار خاموش است.");
                failureNotification(app);
                return;
            }
            if (clockReset(prefs, elapsed, wall) || stale(prefs, wall)) {
                clearPendingLocked(app, prefs);
                statusLocked(prefs, STATUS_AUTO, "گزارش معوق قدیمی حذف شد؛ پایش را بررسی کنید.");
                return;
            }
            // Events cleared after they were recorded are masked out here too.
            int mask = prefs.getInt("sms_pending_mask", 0) & selectedMask(prefs) & SmsPolicy.ALL_MASK;
            if (mask == 0) {
                clearPendingLocked(app, prefs);
                return;
            }
            long last = prefs.getLong(LAST, -1L);
            // Inside the interval the send is deferred. With an interval of 5 min, last = 100000
            // and elapsed = 250000, the gap is 150000 < 300000, so due = 400000.
            if (last >= 0 && elapsed >= last && elapsed - last < interval(app) * 60_000L) {
                long due = last + interval(app) * 60_000L;
                prefs.edit().putLong(DUE, due).apply();
                scheduleLocked(app, due);
                return;
            }
            String message = SmsPolicy.message(mask, prefs.getString(FIRST_TIME, ""));
            // The batch is cleared and LAST written before sending, so a second trigger (handler
            // or alarm) finds an empty mask and does nothing.
            prefs.edit()
                    .remove("sms_pending_mask").remove(DUE).remove(FIRST_TIME).remove(FIRST_WALL)
                    .putLong(LAST, elapsed).putLong(BOOT_WALL, wall - elapsed).apply();
            // Stops the other timer of the pair so it does not fire again after this send.
            cancelLocked(app);
            sendLocked(app, prefs, message, false);
        }
    }

    /**
     * Sends the test message to the saved number; the result is reported under the test status and
     * token keys.
     */
    static boolean sendTest(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            return sendLocked(app, prefs(app), SmsPolicy.testMessage(), true);
        }
    }

    /**
     * Returns true once the request is handed to SmsManager, which does not mean it was delivered.
     * Each check that fails writes its reason to the status key for this kind of send.
     */
    private static boolean sendLocked(Context app, SharedPreferences prefs, String message, boolean test) {
        String statusKey = test ? STATUS_TEST : STATUS_AUTO;
        String tokenKey = test ? TOKEN_TEST : TOKEN_AUTO;
        String number = SmsPolicy.normalizeNumber(prefs.getString(NUMBER, ""));
        if (number.isEmpty()) {
            statusLocked(prefs, statusKey, "شمارهٔ دریافت‌کننده نامعتبر است.");
            return false;
        }
        if (!hasPermission(app)) {
            statusLocked(prefs, statusKey, "مجوز ارسال پیامک در دسترس نیست.");
            return false;
        }
        // 70 characters is one SMS part in UCS-2 encoding, the encoding needed for non-Latin text,
        // so the message always fits in a single sendTextMessage call.
        if (message.isEmpty() || message.length() > 70) {
            statusLocked(prefs, statusKey, "متن گزارش قابل ارسال نیست.");
            return false;
        }
        // A new token replaces any earlier one, so only the newest send of this kind can update
        // its status.
        String token = UUID.randomUUID().toString();
        prefs.edit().putString(tokenKey, token).putString(statusKey, "در انتظار نتیجهٔ ارسال اپراتور…").apply();
        // The token in the data URI makes each Intent distinct, so request code 0 still yields a
        // separate PendingIntent per send.
        Intent intent = new Intent(app, SmsResultReceiver.class).setAction(ACTION_RESULT)
                .setData(Uri.parse("guard-sms://result/" + token))
                .putExtra("kind", test ? "test" : "auto").putExtra("token", token);
        PendingIntent pending = null;
        try {
            // FLAG_ONE_SHOT lets the sent-status broadcast fire once; no delivery report is
            // requested.
            pending = PendingIntent.getBroadcast(app, 0, intent,
                    immutable() | PendingIntent.FLAG_ONE_SHOT);
            SmsManager.getDefault().sendTextMessage(number, null, message, pending, null);
            return true;
        } catch (RuntimeException e) {
            // When the request throws, the unused callback is cancelled and the token removed, so
            // no later broadcast can change the failure status.
            if (pending != null) {
                try { pending.cancel(); } catch (Exception ignored) {}
            }
            prefs.edit().remove(tokenKey)
                    .putString(statusKey, "ارسال ممکن نشد؛ مجوز، سیم‌کارت و شبکه را بررسی کنید.")
                    .apply();
            if (!test) failureNotification(app);
            Log.w("GuardSMS", "SMS request failed: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Handles the sent-status broadcast. Broadcasts with the wrong action, an unknown kind or a
     * token that is not the stored one are ignored.
     */
    static void result(Context context, Intent intent, int code) {
        if (intent == null || !ACTION_RESULT.equals(intent.getAction())) return;
        String kind = intent.getStringExtra("kind");
        String token = intent.getStringExtra("token");
        if (!"test".equals(kind) && !"auto".equals(kind)) return;
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = prefs(app);
            boolean test = "test".equals(kind);
            String tokenKey = test ? TOKEN_TEST : TOKEN_AUTO;
            String statusKey = test ? STATUS_TEST : STATUS_AUTO;
            // Removing the token below makes a repeated broadcast for the same send a no-op.
            if (token == null || !token.equals(prefs.getString(tokenKey, ""))) return;
            String status = code == Activity.RESULT_OK
                    ? "اپراتور ارسال را پذیرفت؛ تحویل به گیرنده تأیید نشده است."
                    : "ارسال به شبکه ناموفق بود؛ سیم‌کارت، آنتن و مجوز را بررسی کنید. (کد " + code + ")";
            // RESULT_OK means the network accepted the message, not that it was delivered. Any
            // other code is written into the status; only automatic sends also post the failure
            // notification.
            prefs.edit().remove(tokenKey).putString(statusKey, status).apply();
            if (code != Activity.RESULT_OK && !test) failureNotification(app);
        }
    }

    // Detects a reboot or wall-clock change since the boot anchor was stored.
    private static boolean clockReset(SharedPreferences prefs, long elapsed, long wall) {
        // With no stored anchor there is nothing to compare against, so this is never a reset.
        if (!prefs.contains(BOOT_WALL)) return false;
        long anchor = prefs.getLong(BOOT_WALL, wall - elapsed);
        // The boot-time wall clock should stay stable. A shift of more than 5 min in either
        // direction counts as a reset, and so does an elapsed time below the last send, which
        // happens after a reboot.
        long delta = (wall - elapsed) - anchor;
        return delta > ANCHOR_TOLERANCE || delta < -ANCHOR_TOLERANCE
                || (prefs.contains(LAST) && elapsed < prefs.getLong(LAST, 0L));
    }

    /**
     * Stale when the first event's wall time is more than 5 min ahead of now, or more than 2 h
     * behind it.
     */
    private static boolean stale(SharedPreferences prefs, long wall) {
        if (!prefs.contains(FIRST_WALL)) return false;
        long first = prefs.getLong(FIRST_WALL, wall);
        return wall < first - ANCHOR_TOLERANCE || wall - first > MAX_PENDING_AGE;
    }

    /**
     * Skips the write when the text is unchanged, avoiding a redundant preferences commit.
     */
    private static void statusLocked(SharedPreferences prefs, String key, String value) {
        if (!value.equals(prefs.getString(key, ""))) prefs.edit().putString(key, value).apply();
    }

    /**
     * Removes the mask, due time and first-event fields and both timers, but keeps LAST, so the
     * interval still applies.
     */
    private static void clearPendingLocked(Context app, SharedPreferences prefs) {
        prefs.edit().remove("sms_pending_mask").remove(DUE).remove(FIRST_TIME).remove(FIRST_WALL).apply();
        cancelLocked(app);
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23; older versions get no extra flag.
     */
    private static int immutable() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * The fixed request code and action make every call return the same PendingIntent, so cancel
     * and set always target one alarm.
     */
    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, ALARM_REQUEST,
                new Intent(context, SmsAlarmReceiver.class).setAction(ACTION_ALARM),
                immutable() | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Safe to call with nothing armed; a failure to cancel the alarm is only logged.
     */
    private static void cancelLocked(Context context) {
        if (scheduled != null) {
            MAIN.removeCallbacks(scheduled);
            scheduled = null;
        }
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) manager.cancel(alarmIntent(context));
        } catch (RuntimeException e) {
            Log.w("GuardSMS", "Could not cancel alarm", e);
        }
    }

    /**
     * Arms two triggers for the same due time. The Handler runs flush while the process lives; the
     * wakeup alarm targets SmsAlarmReceiver, because postDelayed counts uptime, which stops during
     * deep sleep.
     */
    private static void scheduleLocked(Context context, long due) {
        if (scheduled != null) MAIN.removeCallbacks(scheduled);
        scheduled = () -> flush(context);
        // Converts the elapsed-realtime due time into a delay; a past due time runs as soon as
        // possible.
        MAIN.postDelayed(scheduled, Math.max(0L, due - SystemClock.elapsedRealtime()));
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) return;
            // setAndAllowWhileIdle lets the alarm fire in Doze on API 23 and later; older versions
            // use plain set.
            if (Build.VERSION.SDK_INT >= 23) {
                manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, alarmIntent(context));
            } else {
                manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, alarmIntent(context));
            }
        } catch (RuntimeException e) {
            Log.w("GuardSMS", "Could not schedule fallback alarm", e);
        }
    }

    /**
     * Posts one notification with a fixed id, so repeats replace each other; tapping it opens
     * SmsSettingsActivity. Errors are logged instead of thrown, so callers holding LOCK continue.
     */
    private static void failureNotification(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel that already exists is a no-op, so this runs on every call.
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL, "خطای پیامک", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent intent = new Intent(context, SmsSettingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 3153 keeps this PendingIntent apart from the alarm's.
            PendingIntent pending = PendingIntent.getActivity(context, 3153, intent,
                    immutable() | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
            manager.notify(FAILURE_NOTIFICATION, builder
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle("ارسال هشدار پیامکی ناموفق بود")
                    .setContentText("سیم‌کارت، شبکه و مجوز پیامک را بررسی کنید.")
                    .setContentIntent(pending).setAutoCancel(true).build());
        } catch (RuntimeException e) {
            Log.w("GuardSMS", "Could not show SMS error notification", e);
        }
    }
}
