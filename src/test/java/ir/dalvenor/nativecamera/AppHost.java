package ir.dalvenor.nativecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import securecam.SubscriptionServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host-side helpers shared by the tests: device values, the looper, views and the stand-in. */
final class AppHost {
    static final String ANDROID_ID = "5f2c9a1e7b3d4c60";

    private AppHost() {}

    static Context device() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return app;
    }

    /** Runs the main looper until the condition holds; background work runs meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 1500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String tag) {
        return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }

    static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /** The stand-in, answered as a paid device: test code alone sets this. */
    static SubscriptionServer paidServer() throws Exception {
        return new SubscriptionServer() {
            @Override protected String reply(String deviceId) {
                return "{\"ok\":true,\"active\":true,\"days\":30,\"device_id\":\"" + deviceId + "\"}";
            }
        }.start();
    }
}
