/*
 * Runs the online subscription check off the main thread and keeps its outcome. check hands the
 * work to one background thread, which derives the device id, queries the server and turns the
 * reply or any failure into a Result. That thread records the Result in the shared
 * SubscriptionState and only then posts the callback to the main looper, so current and freshStart
 * already reflect that check inside the callback. Failures become Results with an error status and
 * zero lease times.
 */
package ir.dalvenor.nativecamera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SubscriptionClient {
    static final String API_URL = "https://securecam.example/secure_cam/user.php";
    static final String UPGRADE_URL = "https://securecam.example/secure_cam/upgrade.php";
    static final String SUPPORT_URL = "https://securecam.example/secure_cam/support.html";
    static final String VIDEO_URL = "https://securecam.example/secure_cam/video.php";

    interface Callback {
        void completed(Result result);
    }

    /**
     * Active state and remaining time are measured against elapsedRealtime, the same boot-based
     * clock used for the lease times.
     */
    static final class Result extends SubscriptionState.Snapshot {
        Result(String status, String id, boolean newUser, int days,
                long expiresElapsed, long verifiedElapsed) {
            super(status, id, newUser, days, expiresElapsed, verifiedElapsed);
        }

        boolean active() {
            return activeAt(SystemClock.elapsedRealtime());
        }

        long remaining() {
            return remainingAt(SystemClock.elapsedRealtime());
        }
    }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final SubscriptionState STATE = new SubscriptionState();

    private SubscriptionClient() {}

    private static Result error(String status, String id) {
        return new Result(status, id, false, 0, 0L, 0L);
    }

    /**
     * The cast holds because this class records only Result objects. It returns null until some
     * check has produced an authoritative status.
     */
    static Result current() {
        return (Result) STATE.current();
    }

    static boolean freshStart() {
        return STATE.freshStart(SystemClock.elapsedRealtime());
    }

    static void check(Context context, Callback callback) {
        // Only the application context is captured by the background task.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            Result result = checkSync(app);
            STATE.record(result);
            MAIN.post(() -> callback.completed(result));
        });
    }

    private static Result checkSync(Context context) {
        // Taken before the identity lookup, so the lease window also covers the time spent
        // computing the id.
        long requestStarted = SystemClock.elapsedRealtime();
        String id;
        try {
            id = DeviceIdentity.id(context);
        } catch (Exception unused) {
            return error("identity", "");
        }
        try {
            LegacySubscriptionApi.Reply reply = LegacySubscriptionApi.query(API_URL, id);
            long requestFinished = SystemClock.elapsedRealtime();
            // A reply that took too long (or a clock that went backwards) is not trusted
            if (requestFinished < requestStarted || requestFinished - requestStarted > 120_000L) {
                return error("network", id);
            }
            // Only an active reply gets a lease, ending 300 seconds after requestStarted. Any
            // other status keeps the deadline at 0, so that Result is never active.
            long deadline = "active".equals(reply.status)
                    ? SubscriptionState.leaseDeadline(requestStarted, requestFinished)
                    : 0L;
            if ("active".equals(reply.status) && deadline == 0L) {
                return error("network", id);
            }
            // verifiedElapsed is the reply time, so activeAt stays false for any clock reading
            // before it.
            return new Result(reply.status, id, reply.newUser, reply.days, deadline, requestFinished);
        } catch (LegacySubscriptionApi.Failure failure) {
            return error(failure.kind, id);
        } catch (Exception unused) {
            return error("server", id);
        }
    }

    /**
     * Picks the text from the last authoritative status. A null result, an active one or any other
     * status falls through to the final generic message.
     */
    static String monitoringFailureMessage() {
        Result result = current();
        if (result != null) {
            if ("expired".equals(result.status)) {
                return "اعتبار اشتراک پایان یافته است؛ برای تمدید برنامه را باز کنید.";
            }
            if ("banned".equals(result.status)) {
                return "دسترسی حساب غیرفعال است؛ برای بررسی با پشتیبانی تماس بگیرید.";
            }
            if ("inactive".equals(result.status)) {
                return "سرور اشتراک را فعال اعلام نکرد؛ برای بررسی برنامه را باز کنید.";
            }
        }
        return "تأیید مجدد آنلاین انجام نشد؛ اتصال را بررسی کنید. این خطا به معنی پایان اشتراک نیست.";
    }
}
