package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import securecam.SubscriptionServer;

import static ir.dalvenor.nativecamera.AppHost.alertTitle;
import static ir.dalvenor.nativecamera.AppHost.await;
import static ir.dalvenor.nativecamera.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuardActivityTest {
    static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGuard");
    private final Application app = (Application) AppHost.device();
    private SubscriptionServer server;

    @After
    public void close() throws Exception {
        GuardService.running = false;
        if (server != null) server.close();
    }

    private ActivityController<GuardActivity> open() throws Exception {
        server = AppHost.paidServer();
        ActivityController<GuardActivity> controller = Robolectric.buildActivity(GuardActivity.class).setup();
        await(() -> SubscriptionClient.current() != null && SubscriptionClient.current().active());
        assertFalse(controller.get().isFinishing());
        return controller;
    }

    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    private static <T extends TextView> T labelled(Activity activity, Class<T> type, String text) {
        for (T view : all(activity.getWindow().getDecorView(), type, new ArrayList<>())) {
            if (view.getText().toString().equals(text)) return view;
        }
        throw new AssertionError("no view " + text);
    }

    /** Picks the folder through the document-tree picker, as the user does. */
    static void pickFolder(Activity activity) {
        labelled(activity, Button.class, "انتخاب پوشهٔ فیلم‌ها").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    @Test
    public void controlsAreWhatGuardConfigLoadsAndFolderPickIsKept() throws Exception {
        ActivityController<GuardActivity> controller = open();
        GuardActivity activity = controller.get();
        labelled(activity, Switch.class, "حرکت / تغییر پیکسل").setChecked(false);
        labelled(activity, Switch.class, "تشخیص چهرهٔ روبه‌رو").setChecked(true);
        labelled(activity, Switch.class, "ضبط صدا با میکروفون").setChecked(true);
        List<SeekBar> bars = all(activity.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        bars.get(0).setProgress(79);
        bars.get(2).setProgress(30);
        bars.get(3).setProgress(15);
        List<Spinner> spinners = all(activity.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(2);
        spinners.get(2).setSelection(3);
        spinners.get(3).setSelection(0);
        pickFolder(activity);
        controller.pause();

        GuardConfig config = GuardConfig.load(app);
        assertFalse(config.motion);
        assertTrue(config.face && config.audio && config.front);
        assertEquals(80, config.motionSensitivity);
        assertEquals(40, config.confidence);
        assertEquals(25, config.zoomTenths);
        assertEquals(2, config.quality);
        assertEquals(60, config.holdSeconds);
        assertEquals(60, config.maxSeconds);
        assertEquals(TREE.toString(), config.folder);
        assertEquals(TREE, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(labelled(activity, TextView.class, "پوشه: primary:Guard").isShown());
    }

    @Test
    public void startWithFolderAndGrantsStartsTheServiceAndStopStopsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        GuardActivity activity = open().get();
        pickFolder(activity);
        view(activity, "monitor_start").performClick();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(GuardService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        GuardService.running = true;
        view(activity, "monitor_stop").performClick();
        assertEquals(GuardService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void startStopsAtTheMessagesForNoFolderAndNoGrant() throws Exception {
        GuardActivity activity = open().get();
        view(activity, "monitor_start").performClick();
        assertEquals("پوشه انتخاب نشده", alertTitle());
        assertNull(shadowOf(app).getNextStartedService());

        pickFolder(activity);
        view(activity, "monitor_start").performClick();
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("مجوز لازم است", alertTitle());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
