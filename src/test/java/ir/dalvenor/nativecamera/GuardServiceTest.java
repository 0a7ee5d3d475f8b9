package ir.dalvenor.nativecamera;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import securecam.SubscriptionServer;

import static ir.dalvenor.nativecamera.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class GuardServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = (Application) AppHost.device();
    private SubscriptionServer server;
    private ServiceController<GuardService> controller;

    @Before
    public void device() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                        .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        FolderProvider.directory = folder.getRoot();
        Robolectric.setupContentProvider(FolderProvider.class, GuardActivityTest.TREE.getAuthority());
        app.getContentResolver().takePersistableUriPermission(GuardActivityTest.TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs().putString("folder", GuardActivityTest.TREE.toString())
                .putInt("hold_seconds", 5).putInt("max_seconds", 30).apply();
        server = AppHost.paidServer();
    }

    @After
    public void reset() throws Exception {
        if (controller != null) controller.destroy();
        server.close();
        GuardService.running = false;
        GuardService.shuttingDown = false;
    }

    private android.content.SharedPreferences.Editor prefs() {
        return app.getSharedPreferences(GuardConfig.PREFS, Context.MODE_PRIVATE).edit();
    }

    private GuardService start() throws Exception {
        SubscriptionClient.check(app, result -> { });
        await(SubscriptionClient::freshStart);
        controller = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        await(() -> GuardService.lastStatus.startsWith("پایش فعال"));
        return controller.get();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Posts one camera frame of the given luma into the engine's reader, 300 ms after the last. */
    private void frame(GuardService service, int luma) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CameraFrames.luma = luma;
        Surface surface = ((ImageReader) field(field(service, "engine"), "reader")).getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        Thread.sleep(100);
    }

    private static String notificationText(Context context, int id) {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void motionRecordsIntoTheFolderUntilHoldAndMaximumThenStopEnds() throws Exception {
        GuardService service = start();
        assertTrue(GuardService.running);
        await(() -> notificationText(app, 1401).startsWith("پایش فعال"));

        frame(service, 16);
        frame(service, 16);
        assertTrue(GuardService.lastStatus.startsWith("پایش فعال"));
        frame(service, 200);
        await(() -> GuardService.lastStatus.startsWith("در حال ضبط · حرکت · 1280×720"));
        await(() -> notificationText(app, 1403).equals("تشخیص: حرکت · 1280×720"));
        assertEquals(1, folder.getRoot().list().length);
        assertTrue(folder.getRoot().list()[0].matches("guard_\\d{8}_\\d{6}_\\d{3}\\.mp4"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> GuardService.lastStatus.startsWith("پایش فعال"));

        frame(service, 16);
        frame(service, 200);
        await(() -> GuardService.lastStatus.startsWith("در حال ضبط"));
        // Motion every 4 s keeps the hold alive; the 30 s maximum ends the file.
        int seconds = 0;
        for (; seconds < 40 && GuardService.lastStatus.startsWith("در حال ضبط"); seconds += 4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
            frame(service, seconds % 8 == 0 ? 16 : 200);
        }
        assertTrue(seconds >= 28 && seconds <= 36);
        assertEquals(2, folder.getRoot().list().length);
        frame(service, 16);
        frame(service, 200);
        await(() -> folder.getRoot().list().length == 3);

        service.onStartCommand(new Intent(GuardService.ACTION_STOP), 0, 3);
        await(() -> !GuardService.running);
        assertEquals("پایش متوقف شد", GuardService.lastStatus);
    }

    @Test
    public void lossOfTheSubscriptionEndsMonitoring() throws Exception {
        start();
        server.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        await(() -> !GuardService.running);
        assertTrue(GuardService.lastStatus, GuardService.lastStatus.startsWith("خطا: "));
    }

    @Test
    public void personWithNoModelEndsInTheEngineMessage() throws Exception {
        prefs().putBoolean("motion", false).putBoolean("person", true).apply();
        GuardService service = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        frame(service, 90);
        await(() -> !GuardService.running);
        assertEquals("خطا: مدل تشخیص یا پردازش چهره اجرا نشد؛ کتابخانه و مدل را بررسی کنید.",
                GuardService.lastStatus);
    }

    @Test
    public void aFolderWithoutItsGrantEndsInTheErrorAfterEnteringTheForeground() throws Exception {
        app.getContentResolver().releasePersistableUriPermission(GuardActivityTest.TREE,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SubscriptionClient.check(app, result -> { });
        await(SubscriptionClient::freshStart);
        controller = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        await(() -> GuardService.lastStatus.startsWith("خطا: مجوز دوربین"));
        // Started through startForegroundService, it must enter the foreground before stopSelf.
        assertEquals(1401, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(GuardService.running);
    }

    @Test
    public void guardConfigLoadClampsStoredValues() {
        prefs().putInt("quality", 5).putInt("zoom", 3).putInt("start", -5).putInt("end", 2000)
                .putInt("motion_sensitivity", 0).putInt("confidence", 95).putInt("hold_seconds", 1)
                .putInt("max_seconds", 5000).putInt("rotation", 7).apply();
        GuardConfig config = GuardConfig.load(app);
        assertEquals(2, config.quality);
        assertEquals(10, config.zoomTenths);
        assertEquals(0, config.startMinute);
        assertEquals(1439, config.endMinute);
        assertEquals(1, config.motionSensitivity);
        assertEquals(90, config.confidence);
        assertEquals(5, config.holdSeconds);
        assertEquals(1800, config.maxSeconds);
        assertEquals(3, config.displayRotation);
        assertEquals(60, config.lightSensitivity);
        assertTrue(config.hasAnyDetector());
        assertFalse(config.needsVisualClassifier());
    }
}
