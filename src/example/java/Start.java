/*
 * The start: Robolectric is this app's host. This example does the host's part only. It starts
 * the subscription stand-in of stubs/, gives the device an ANDROID_ID as a phone has, starts the
 * manifest's launcher activity, follows the activities it starts, and prints what the screen
 * shows. With an argument it first taps the view of that tag (e.g. intro_skip).
 * Run: mvn -q test-compile exec:exec [-Dstart.tap=intro_skip]
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import securecam.SubscriptionServer;

import static org.robolectric.Shadows.shadowOf;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.tap", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void launch() throws Exception {
            try (SubscriptionServer server = new SubscriptionServer().start()) {
                Context app = RuntimeEnvironment.getApplication();
                Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                        "5f2c9a1e7b3d4c60");
                Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Activity activity = settle(start(intent));
                String tap = System.getProperty("start.tap");
                if (!tap.isEmpty()) {
                    activity.getWindow().getDecorView().findViewWithTag(tap).performClick();
                    activity = settle(activity);
                }
                System.out.println("== " + activity.getClass().getSimpleName());
                print(activity.getWindow().getDecorView());
            }
        }

        private static Activity start(Intent intent) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        /** Runs the main looper until the screen is still, following each started activity. */
        private static Activity settle(Activity activity) throws Exception {
            List<String> last = new ArrayList<>();
            for (int still = 0, round = 0; still < 15 && round < 300; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) activity = start(next);
                List<String> now = new ArrayList<>();
                boolean busy = texts(activity.getWindow().getDecorView(), now);
                still = busy || !now.equals(last) ? 0 : still + 1;
                last = now;
                Thread.sleep(100);
            }
            return activity;
        }

        /** Gathers the shown texts; true while a progress spinner shows. */
        private static boolean texts(View view, List<String> out) {
            if (!view.isShown()) return false;
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            boolean busy = view instanceof ProgressBar;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    busy |= texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
            return busy;
        }

        private static void print(View root) {
            List<String> out = new ArrayList<>();
            texts(root, out);
            out.forEach(System.out::println);
        }
    }
}
