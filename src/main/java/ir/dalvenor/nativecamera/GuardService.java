/*
 * Runs camera monitoring as a foreground service. onStartCommand checks the subscription, loads
 * GuardConfig and verifies detectors, permissions and the folder grant, then enters the foreground
 * with a status notification, may take a wake lock, starts a CameraEngine and schedules two
 * subscription checks on the main-thread handler. Package-private hooks update status, announce
 * recordings and readiness, and report failures; failures are moved onto the main thread and the
 * first one shuts down. Shutdown runs requestShutdown, the engine's stop, then finishShutdown,
 * with closing and cleaned making each run once.
 */
package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class GuardService extends Service {
    /**
     * Handled by onStartCommand as a stop request; the ongoing notification's stop action sends
     * it.
     */
    static final String ACTION_STOP = "ir.dalvenor.nativecamera.STOP";
    private static final String CHANNEL = "guard_monitor_v1";
    private static final String ALERTS = "guard_alerts_v1";
    private static final String EVENTS = "guard_events_v1";
    /**
     * Separate ids keep the status, error and event notifications from replacing one another.
     */
    private static final int NOTIFICATION_ID = 1401;
    private static final int ERROR_ID = 1402;
    private static final int EVENT_ID = 1403;
    private static final String TAG = "GuardService";

    /**
     * Set only after startForeground succeeds and cleared in finishShutdown.
     */
    public static volatile boolean running;
    /** Becomes true as soon as a permanent end request starts camera shutdown. */
    public static volatile boolean shuttingDown;
    /**
     * Survives shutdown; after a fatal error it keeps the error text instead of the stopped
     * message.
     */
    public static volatile String lastStatus = "آماده برای شروع";

    private final Handler main = new Handler(Looper.getMainLooper());
    private GuardConfig config;
    private CameraEngine engine;
    private PowerManager.WakeLock lock;
    /**
     * cleaned and closing make finishShutdown and requestShutdown run at most once, and closing
     * also refuses any later start on this instance.
     */
    private boolean cleaned;
    private boolean closing;
    private boolean destroyed;
    /**
     * Snapshot of monitoringAnnounced taken when shutdown begins; decides whether a STOP SMS goes
     * out.
     */
    private boolean reportStop;
    private boolean monitoringAnnounced;
    /**
     * Set by the first failure; later failures only send SMS.
     */
    private boolean fatal;
    /**
     * elapsedRealtime milliseconds of the last event notification; 0 means none has been shown
     * yet.
     */
    private long lastEventNotification;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager notifications =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older builders used below take no channel id.
        if (notifications != null && Build.VERSION.SDK_INT >= 26) {
            NotificationChannel monitor = new NotificationChannel(
                    CHANNEL,
                    "پایش دوربین",
                    NotificationManager.IMPORTANCE_LOW
            );
            monitor.setDescription("اعلان دائمی دوربین حفاظتی");
            notifications.createNotificationChannel(monitor);

            NotificationChannel alerts = new NotificationChannel(
                    ALERTS,
                    "خطاهای دوربین",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notifications.createNotificationChannel(alerts);

            NotificationChannel events = new NotificationChannel(
                    EVENTS,
                    "رویدادهای ضبط",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notifications.createNotificationChannel(events);
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop requests are handled before the running check so they work while monitoring.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            requestShutdown(true);
            return START_NOT_STICKY;
        }
        // A repeated start while running, stopping or closing is ignored rather than starting a
        // second engine.
        if (running || shuttingDown || closing) return START_NOT_STICKY;
        if (!SubscriptionClient.freshStart()) {
            reportSubscriptionFailure("برای شروع، اشتراک باید در برنامه و با اتصال امن بررسی شود.");
            return START_NOT_STICKY;
        }
        // Settings are reloaded on each start, so changes apply from the next start.
        config = GuardConfig.load(this);
        // Permissions and folder access are re-checked here before the camera is touched.
        int initialErrors = invalidConfigurationEvents();
        if (initialErrors != 0) {
            // Started through startForegroundService, the service must enter the foreground before
            // stopSelf, or the platform ends the app; a folder without its grant still has the
            // camera permission this type needs.
            try {
                Notification starting = notification("در حال راه‌اندازی دوربین…");
                if (Build.VERSION.SDK_INT >= 30) {
                    startForeground(NOTIFICATION_ID, starting,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
                } else {
                    startForeground(NOTIFICATION_ID, starting);
                }
            } catch (RuntimeException ignored) {
                // Refused without the camera permission; the failure is still reported below.
            }
            reportFatal(
                    "مجوز دوربین، اعلان، میکروفون یا دسترسی پوشه وجود ندارد. برنامه را باز و تنظیم کنید.",
                    null,
                    initialErrors
            );
            return START_NOT_STICKY;
        }
        try {
            Notification notification = notification("در حال راه‌اندازی دوربین…");
            // API 30 and later need the foreground type; the microphone type is added only when
            // audio recording is enabled.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        config.audio
                                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                : ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            running = true;
            shuttingDown = false;
            fatal = false;
            setStatus("در حال راه‌اندازی دوربین…");
            // A partial wake lock keeps the CPU on with the screen off; without reference counting
            // one release frees it however often it was acquired.
            if (config.wake) {
                PowerManager powerManager =
                        (PowerManager) getSystemService(POWER_SERVICE);
                if (powerManager != null) {
                    lock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            getPackageName() + ":GuardCamera"
                    );
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
            }
            engine = new CameraEngine(this, config);
            engine.start();
            // Expiry is first checked after 1 second and the server poll after 2 minutes.
            main.postDelayed(subscriptionExpiry, 1000L);
            main.postDelayed(subscriptionPoll, 120000L);
        } catch (Throwable error) {
            reportFatal("سرویس پیش‌زمینه شروع نشد؛ برنامه را باز نگه دارید و مجوزها را بررسی کنید.", error);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Reschedules itself with the remaining time clamped to 1..60 seconds: 5,000 ms left means a 5
     * s wait, an hour left means 60 s, 0 means 1 s.
     */
    private final Runnable subscriptionExpiry = new Runnable() {
        @Override public void run() {
            // Once not running or closing, the chain stops rescheduling.
            if (!running || closing) return;
            SubscriptionClient.Result result = SubscriptionClient.current();
            if (result == null || !result.active()) {
                reportSubscriptionFailure(SubscriptionClient.monitoringFailureMessage());
            } else
                main.postDelayed(this,
                        Math.min(60_000L,
                                Math.max(1_000L, result.remaining())));
        }
    };

    /**
     * Polls every 120 seconds; the result arrives through the callback.
     */
    private final Runnable subscriptionPoll = new Runnable() {
        @Override public void run() {
            if (!running || closing) return;
            SubscriptionClient.check(GuardService.this, result -> {
                // Acts only if the result is still SubscriptionClient.current(), so a result
                // replaced by a newer one is ignored, and only for the statuses inactive, expired
                // or banned.
                if (running && !closing && SubscriptionClient.current() == result
                        && ("inactive".equals(result.status)
                        || "expired".equals(result.status)
                        || "banned".equals(result.status))) {
                    reportSubscriptionFailure(
                            SubscriptionClient.monitoringFailureMessage());
                }
            });
            // Rescheduled whatever the check returns; only the early return above ends the chain.
            main.postDelayed(this, 120000L);
        }
    };

    /**
     * Returns a bitmask: CAMERA for no detectors or a missing camera, microphone or notification
     * permission, STORAGE for a bad folder; 0 means ready, e.g. no detectors plus an empty folder
     * gives CAMERA|STORAGE.
     */
    private int invalidConfigurationEvents() {
        int errors = 0;
        if (!config.hasAnyDetector()
                || !AndroidCompat.permission(this, Manifest.permission.CAMERA)
                || (config.audio
                && !AndroidCompat.permission(this, Manifest.permission.RECORD_AUDIO))
                || (Build.VERSION.SDK_INT >= 33
                && !AndroidCompat.permission(this, Manifest.permission.POST_NOTIFICATIONS))) {
            errors |= SmsPolicy.Event.CAMERA.bit;
        }
        try {
            if (config.folder == null || config.folder.isEmpty()) {
                errors |= SmsPolicy.Event.STORAGE.bit;
            } else {
                // The folder must be a tree URI with a persisted write grant whose URI equals it
                // exactly.
                Uri root = Uri.parse(config.folder);
                boolean valid = AndroidCompat.isTreeUri(root);
                if (valid) {
                    valid = false;
                    for (UriPermission permission :
                            getContentResolver().getPersistedUriPermissions()) {
                        if (root.equals(permission.getUri()) && permission.isWritePermission()) {
                            valid = true;
                            break;
                        }
                    }
                }
                if (!valid) errors |= SmsPolicy.Event.STORAGE.bit;
            }
        } catch (Exception ignored) {
            errors |= SmsPolicy.Event.STORAGE.bit;
        }
        return errors;
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code;
     * FLAG_IMMUTABLE is added where the platform supports it.
     */
    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Builds the ongoing status notification with an open action and a stop action; request codes
     * 1 and 2 here, and 3 and 4 elsewhere, keep the PendingIntents distinct.
     */
    private Notification notification(String text) {
        Intent open = new Intent(this, GuardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = pendingFlags();
        PendingIntent openPending =
                PendingIntent.getActivity(this, 1, open, flags);
        Intent stop = new Intent(this, GuardService.class).setAction(ACTION_STOP);
        PendingIntent stopPending =
                PendingIntent.getService(this, 2, stop, flags);
        Notification.Builder builder =
                Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(this, CHANNEL)
                        : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("دوربین حفاظتی فعال است")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_pause, "توقف", stopPending)
                .build();
    }

    /**
     * Before running is set, only the text is stored; afterwards the status notification is
     * reposted under the same id, replacing the foreground notification.
     */
    void setStatus(String text) {
        // پس از شروع پایان، هیچ callback قبلی rebind مجدد notification را انجام نمی‌دهد.
        if (shuttingDown) return;
        lastStatus = text;
        if (!running) return;
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, notification(text));
        } catch (Exception error) {
            Log.w(TAG, "Notification update", error);
        }
    }

    /**
     * SMS and status run for every recording, but the event notification is limited to one per 10
     * seconds: recordings at t, t+4 s and t+12 s notify at t and t+12 s.
     */
    void recordingStarted(String reason, String size) {
        if (shuttingDown) return;
        reportSms(SmsPolicy.Event.RECORDING.bit);
        setStatus("در حال ضبط · " + reason + " · " + size);
        long now = SystemClock.elapsedRealtime();
        if (!config.alerts
                || (lastEventNotification != 0L && now - lastEventNotification < 10_000L))
            return;
        // Updated only when a notification is attempted, so suppressed events do not extend the
        // quiet period.
        lastEventNotification = now;
        try {
            PendingIntent open = PendingIntent.getActivity(this, 4,
                    new Intent(this, GuardActivity.class), pendingFlags());
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, EVENTS) : new Notification.Builder(this);
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("ضبط جدید آغاز شد")
                    .setContentText("تشخیص: " + reason + " · " + size)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(EVENT_ID, notification);
        } catch (Exception error) {
            Log.w(TAG, "Event notification", error);
        }
    }

    /**
     * events is a bitmask of SmsPolicy.Event bits; runtime failures are logged and swallowed so
     * reporting never interrupts the caller, including the shutdown path.
     */
    void reportSms(int events) {
        try {
            SmsAlerts.record(this, events);
        } catch (RuntimeException error) {
            Log.w(TAG, "SMS reporting failed", error);
        }
    }

    /**
     * Callable from any thread; it reposts itself to the main thread and announces START at most
     * once per instance.
     */
    void monitoringReady() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::monitoringReady);
            return;
        }
        // A readiness signal arriving after shutdown began sends no START, which also keeps the
        // STOP SMS from being sent.
        if (!running || closing || monitoringAnnounced) return;
        monitoringAnnounced = true;
        reportSms(SmsPolicy.Event.START.bit);
    }

    void reportFatal(String message, Throwable error) {
        reportFatal(message, error, SmsPolicy.Event.CAMERA.bit);
    }

    void reportStorageFailure(String message, Throwable error) {
        reportFatal(message, error, SmsPolicy.Event.STORAGE.bit);
    }

    /**
     * A recording failure reports both the camera and storage bits.
     */
    void reportRecordingFailure(String message, Throwable error) {
        reportFatal(message, error,
                SmsPolicy.Event.CAMERA.bit | SmsPolicy.Event.STORAGE.bit);
    }

    void reportSubscriptionFailure(String message) {
        reportFatal(message, null, SmsPolicy.Event.SUBSCRIPTION.bit);
    }

    /**
     * Reposting to the main thread keeps fatal, the notifications and shutdown on one thread.
     */
    private void reportFatal(String message, Throwable error, int events) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> reportFatal(message, error, events));
            return;
        }
        // Later failures are still reported by SMS, but only the first one shuts down.
        if (fatal) {
            reportSms(events);
            return;
        }
        // Set before requestShutdown so the user-stop status is skipped and finishShutdown keeps
        // the error text.
        fatal = true;
        // Assigned directly because setStatus ignores text once shutdown has begun.
        lastStatus = "خطا: " + message;
        reportSms(events);
        if (error != null) Log.e(TAG, message, error); else Log.e(TAG, message);
        try {
            PendingIntent open = PendingIntent.getActivity(this, 3,
                    new Intent(this, GuardActivity.class), pendingFlags());
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, ALERTS)
                    : new Notification.Builder(this);
            Notification notification = builder
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle("خطای دوربین حفاظتی")
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build();
            NotificationManager notifications =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notifications != null) {
                notifications.notify(ERROR_ID, notification);
            }
        } catch (Exception ignored) {
            // Best effort; shutdown continues regardless.
        }
        // Does nothing if shutdown is already under way.
        requestShutdown(false);
    }

    /**
     * Runs once per instance; userStopped only controls whether the stopping status is shown.
     */
    private void requestShutdown(boolean userStopped) {
        if (closing) return;
        closing = true;
        reportStop = monitoringAnnounced;
        // Pending subscription checks are cancelled so they cannot report during teardown.
        main.removeCallbacks(subscriptionExpiry);
        main.removeCallbacks(subscriptionPoll);
        if (userStopped && !fatal) {
            setStatus("در حال توقف و نهایی‌سازی فیلم…");
        }
        // Set after the status update because setStatus drops text once this flag is true.
        shuttingDown = true;
        // The field is cleared before stop so no other path can stop the same engine;
        // finishShutdown is passed as the callback, or runs at once when there is no engine.
        CameraEngine pendingEngine = engine;
        engine = null;
        if (pendingEngine != null) {
            pendingEngine.stop(this::finishShutdown);
        } else {
            finishShutdown();
        }
    }

    private void finishShutdown() {
        if (cleaned) return;
        cleaned = true;
        running = false;
        // While the service still exists the static flag stays true, so onStartCommand refuses new
        // starts until onDestroy clears it.
        if (destroyed) shuttingDown = false;
        if (lock != null && lock.isHeld()) {
            try { lock.release(); } catch (Exception ignored) {}
        }
        lock = null;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                // The boolean overload is used before API 24; both remove the status notification.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Exception ignored) {}
        // خطای قطعی هرگز با پیام «متوقف شد» جایگزین نشود.
        if (!fatal) {
            lastStatus = "پایش متوقف شد";
        }
        // The stop SMS is sent only if the start was announced.
        if (reportStop) reportSms(SmsPolicy.Event.STOP.bit);
        // Ends the service, which leads to onDestroy.
        stopSelf();
    }

    /**
     * destroyed is set first so a finishShutdown that runs later still clears shuttingDown; if
     * cleanup already ran, the flag is cleared here.
     */
    @Override public void onDestroy() {
        destroyed = true;
        if (!closing) requestShutdown(false);
        if (cleaned) shuttingDown = false;
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service only works through start intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
