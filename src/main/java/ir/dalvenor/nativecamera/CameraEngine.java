/*
 * Runs a camera guard on its own handler thread: it opens the front or back camera, feeds small
 * YUV frames to an ImageReader for motion, scene-light and optional visual checks, and on a
 * trigger swaps to a capture session that also feeds a MediaRecorder writing an MP4 into a
 * document-tree folder. A light sensor, when enabled, feeds the same trigger path. Camera,
 * session, recorder and phase state are changed on the handler thread. Rotation, preview and
 * detection run on a single worker thread, gated by an atomic busy flag. A Phase value and a
 * session generation counter make callbacks from superseded sessions close themselves. A
 * one-second tick enforces the subscription check, the time window, the hold time and the maximum
 * length. stop() sets a volatile flag and routes teardown through the handler, waiting a bounded
 * time for a pending open callback so a late-opened device is still closed.
 */
package ir.dalvenor.nativecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements SensorEventListener so light readings arrive here directly; the listener is
 * registered with the camera handler, so those callbacks run on the same thread as trigger().
 */
final class CameraEngine implements SensorEventListener {
    private static final String TAG = "GuardCamera";

    /**
     * Wraps failures from creating the output document or opening its descriptor.
     * recordingAttemptFailed uses it to tell storage problems, which end monitoring at once, from
     * session or encoder problems, which move on to the next video size.
     */
    private static final class StorageFailure extends Exception {
        StorageFailure(Throwable cause) {
            super(cause);
        }
    }

    /**
     * OPENING lasts until the first monitor session is configured. MONITORING means analysis only.
     * STARTING covers the time a recording session is being configured. RECORDING begins after
     * recorder.start(). STOPPING covers recording teardown and blocks new triggers. CLOSED is set
     * by shutdown.
     */
    private enum Phase {
        OPENING,
        MONITORING,
        STARTING,
        RECORDING,
        STOPPING,
        CLOSED
    }

    private final GuardService service;
    private final GuardConfig cfg;
    private final HandlerThread thread =
            new HandlerThread("GuardCameraThread");
    /**
     * A single thread means at most one rotation and detection job at a time. Together with
     * mlBusy, extra frames are dropped instead of queued.
     */
    private final ExecutorService ml =
            Executors.newSingleThreadExecutor();
    private final AtomicBoolean mlBusy = new AtomicBoolean(false);
    private final VisualDetector detector;

    private Handler handler;
    private CameraDevice camera;
    private CameraCharacteristics characteristics;
    private ImageReader reader;
    private CameraCaptureSession session;
    /**
     * Bumped on every closeSession and new session. Session callbacks capture the value they were
     * created with and close themselves if it has moved on.
     */
    private long sessionGeneration;

    private SensorManager sensorManager;
    /**
     * Volatile because stop() and the worker thread read or write it off the handler thread.
     * Nothing in this class resets it once it is true.
     */
    private volatile boolean stopping;
    /**
     * True from the openCamera call until the first device callback. While it is set, stop waits
     * for that callback and shutdown delays quitting the thread.
     */
    private boolean openPending;
    /**
     * The onClosed callback parked by beginShutdown while an open callback is still due; it is run
     * by finishPendingOpen or openTimeout.
     */
    private Runnable pendingStop;
    private Phase phase = Phase.OPENING;

    private int sensorOrientation;
    private int rotationDegrees;
    private boolean front;
    private float actualZoom = 1f;
    private Rect activeArray;

    private MediaRecorder recorder;
    private ParcelFileDescriptor outputFd;
    private Uri outputUri;
    private Size[] videoSizes;
    private Size currentVideoSize;
    /**
     * Indices into videoSizes in the order RecordingProfiles.select returns them; recordingAttempt
     * is the position currently being tried.
     */
    private int[] recordingSizeIndices;
    private int recordingAttempt;
    private long recordingStartMs;

    /**
     * The last 64×48 luma sample, the reference for the next comparison; it is set to null when a
     * session changes or the window edge passes.
     */
    private byte[] previousFrame;
    private long lastSampleMs;
    private long lastMlMs;
    private long lastPreviewMs;
    /**
     * elapsedRealtime of the most recent accepted trigger; the tick ends a recording once
     * holdSeconds pass without a newer one.
     */
    private long lastTriggerMs;
    private boolean lastWindow;
    /**
     * NaN until the first valid lux reading, which becomes the baseline without triggering.
     */
    private float luxBaseline = Float.NaN;
    private String lastReason = "حرکت";

    CameraEngine(GuardService service, GuardConfig cfg) {
        this.service = service;
        this.cfg = cfg;
        this.detector = new VisualDetector(service);
    }

    /**
     * Must be called once, since a HandlerThread cannot be started twice. The sensor is set up
     * before the camera so a missing sensor with no other enabled source can abort before any
     * device is opened. The first tick follows one second later.
     */
    void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            try {
                setupLightSensor();
                // setupLightSensor may have called fatal, which sets stopping; returning here
                // skips opening the camera.
                if (stopping) return;
                openCamera();
                handler.postDelayed(tick, 1000);
            } catch (Throwable failure) {
                fatal("راه‌اندازی دوربین ممکن نشد. دوربین و مجوزها را "
                        + "بررسی کنید.", failure);
            }
        });
    }

    /**
     * Callable from any thread. If start never ran, or the post fails because the looper has quit,
     * shutdown runs directly on the calling thread.
     */
    void stop(Runnable onClosed) {
        stopping = true;
        Handler closeHandler = handler;
        if (closeHandler == null
                || !closeHandler.post(() -> beginShutdown(onClosed))) {
            shutdown(onClosed);
        }
    }

    /**
     * When an open is still in flight, closing now would miss the device that arrives later. The
     * callback is parked instead, and the wait is capped at 10 seconds.
     */
    private void beginShutdown(Runnable onClosed) {
        if (!openPending) {
            shutdown(onClosed);
            return;
        }
        pendingStop = onClosed;
        handler.postDelayed(openTimeout, 10_000);
    }

    /**
     * Fires only if no device callback arrived within 10 seconds of the stop. openPending stays
     * true, so shutdown delays quitting the thread by another minute in case the device still
     * shows up.
     */
    private final Runnable openTimeout = () -> {
        if (!openPending || pendingStop == null) return;
        Runnable shutdown = pendingStop;
        pendingStop = null;
        Log.w(TAG, "Timed out waiting for camera open callback; late device "
                + "will be closed");
        reportLateOpenTimeout();
        shutdown(shutdown);
    };

    private void reportLateOpenTimeout() {
        service.reportFatal("پاسخ دوربین هنگام توقف دیر شد؛ پیش از شروع "
                + "دوباره وضعیت دوربین را بررسی کنید.", null);
    }

    /**
     * Called from device callbacks once stopping is set. If a stop is parked, the timeout is
     * cancelled and shutdown runs now. If the timeout already ran shutdown, phase is CLOSED and
     * the thread it kept alive is quit here.
     */
    private void finishPendingOpen() {
        openPending = false;
        if (pendingStop != null) {
            handler.removeCallbacks(openTimeout);
            Runnable shutdown = pendingStop;
            pendingStop = null;
            shutdown(shutdown);
        } else if (phase == Phase.CLOSED && thread.isAlive()) {
            // Shutdown may have deferred quitting the thread while the open
            // was still pending.
            thread.quitSafely();
        }
    }

    /**
     * Does nothing unless lux detection is enabled. With no light sensor, this is fatal only when
     * no other detection source is enabled.
     */
    private void setupLightSensor() {
        if (!cfg.lux) return;
        sensorManager =
                (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light == null) {
            // Do not report a user-visible hardware failure when another
            // enabled source can continue to work. If no source remains,
            // however, an invisible guard would be worse than a visible
            // start error.
            if (cfg.motion || cfg.sceneLight || cfg.person || cfg.animal
                    || cfg.face) {
                service.setStatus("حسگر نور در دسترس نیست؛ سایر روش‌ها فعال "
                        + "هستند.");
                return;
            }
            fatal("این دستگاه حسگر نور ندارد؛ روش تشخیص دیگری انتخاب کنید.",
                    null);
            return;
        }
        sensorManager.registerListener(
                this, light, SensorManager.SENSOR_DELAY_NORMAL, handler);
    }

    /**
     * Takes the first camera whose LENS_FACING matches the configured side and caches its
     * characteristics, orientation, zoom and active array for request building. It then creates
     * the analysis ImageReader and opens the device asynchronously; the state callbacks run on the
     * handler.
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera() throws Exception {
        CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) throw new IllegalStateException("CameraManager missing");
        String selected = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
            Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
            int expected = cfg.front
                    ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK;
            if (facing != null && facing == expected) {
                selected = id;
                characteristics = candidate;
                break;
            }
        }
        if (selected == null) throw new IllegalStateException(cfg.front ? "Front camera not found" : "Back camera not found");
        front = cfg.front;
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 90 : orientation;
        int deviceRotation = cfg.displayRotation * 90;
        // Rotation needed to bring frames upright. With sensor 90 and display rotation 1 (90°), a
        // back camera gives (90 − 90 + 360) % 360 = 0 and a front camera gives (90 + 90 + 360) %
        // 360 = 180.
        rotationDegrees = (sensorOrientation
                + (front ? deviceRotation : -deviceRotation) + 360) % 360;
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // zoomTenths is tenths of a factor. For example, 25 gives 2.5, which a camera with a
        // maximum digital zoom of 2 clamps to 2.0. The result is never below 1.
        actualZoom = Math.max(1f, Math.min(cfg.zoomTenths / 10f,
                maxZoom == null ? 1f : maxZoom));
        activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) throw new IllegalStateException("Camera stream map missing");
        Size[] yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        videoSizes = map.getOutputSizes(MediaRecorder.class);
        if (yuvSizes == null || yuvSizes.length == 0
                || videoSizes == null || videoSizes.length == 0) {
            throw new IllegalStateException("Required camera streams missing");
        }
        Size analysisSize = chooseAnalysisSize(yuvSizes);
        reader = ImageReader.newInstance(analysisSize.getWidth(),
                analysisSize.getHeight(), ImageFormat.YUV_420_888, 3);
        reader.setOnImageAvailableListener(this::onImage, handler);
        phase = Phase.OPENING;
        // Set before the open call so a stop that arrives before any callback knows to wait for
        // the device.
        openPending = true;
        try {
            manager.openCamera(selected, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // A stop arrived while the open was in flight; the new device is closed at
                    // once instead of being used.
                    if (stopping) {
                        opened.close();
                        finishPendingOpen();
                        return;
                    }
                    openPending = false;
                    camera = opened;
                    startMonitorSession();
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    camera = null;
                    if (stopping) {
                        finishPendingOpen();
                        return;
                    }
                    openPending = false;
                    fatal("دوربین قطع شد یا برنامهٔ دیگری آن را گرفت.", null);
                }

                @Override
                public void onError(CameraDevice errored, int code) {
                    errored.close();
                    camera = null;
                    if (stopping) {
                        finishPendingOpen();
                        return;
                    }
                    openPending = false;
                    fatal("خطای دوربین (کد " + code + ").", null);
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException startFailure) {
            // The open threw synchronously, so no callback will arrive; the flag is cleared before
            // rethrowing to start(), which reports the failure.
            openPending = false;
            throw startFailure;
        }
    }

    /**
     * Picks the size whose pixel count is closest to 320×240 = 76,800, adding 1,000,000 when
     * either side exceeds 640. For example, 320×240 scores 0, 640×480 scores 230,400, and 1280×720
     * scores 844,800 + 1,000,000. If no size has positive dimensions, sizes[0] is returned.
     */
    private static Size chooseAnalysisSize(Size[] sizes) {
        Size best = sizes[0];
        long bestScore = Long.MAX_VALUE;
        long target = 320L * 240L;
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            if (width <= 0 || height <= 0) continue;
            long pixels = (long) width * height;
            long score = Math.abs(pixels - target);
            // Penalizing frames above 640 keeps memory and conversion cost
            // bounded.
            if (width > 640 || height > 640) score += 1_000_000L;
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    /**
     * Flattens videoSizes into width and height arrays for RecordingProfiles.select; the indices
     * it returns point back into videoSizes.
     */
    private int[] chooseRecordingProfiles() {
        int[] widths = new int[videoSizes.length];
        int[] heights = new int[widths.length];
        for (int index = 0; index < widths.length; index++) {
            widths[index] = videoSizes[index].getWidth();
            heights[index] = videoSizes[index].getHeight();
        }
        return RecordingProfiles.select(widths, heights, cfg.quality);
    }

    /**
     * Every request targets the reader, so motion analysis keeps running during recording.
     * Continuous-video autofocus is set only if the camera lists it. Zoom is a centred crop: an
     * active array of 4000×3000 at zoom 2 becomes a 2000×1500 crop at left 1000, top 750.
     */
    private CaptureRequest.Builder buildRequest(int template)
            throws CameraAccessException {
        CaptureRequest.Builder request =
                camera.createCaptureRequest(template);
        request.addTarget(reader.getSurface());
        int[] autoFocusModes = characteristics.get(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (autoFocusModes != null) {
            for (int mode : autoFocusModes) {
                if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                    request.set(CaptureRequest.CONTROL_AF_MODE, mode);
                    break;
                }
            }
        }
        request.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);
        if (activeArray != null && actualZoom > 1f) {
            int width = (int) (activeArray.width() / actualZoom);
            int height = (int) (activeArray.height() / actualZoom);
            int left = activeArray.left + (activeArray.width() - width) / 2;
            int top = activeArray.top + (activeArray.height() - height) / 2;
            request.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(left, top, left + width, top + height));
        }
        return request;
    }

    /**
     * The generation is bumped even when no session exists, so a createCaptureSession still in
     * flight sees a mismatch and closes what it receives.
     */
    private void closeSession() {
        sessionGeneration++;
        CameraCaptureSession active = session;
        if (active == null) return;
        try { active.stopRepeating(); } catch (Exception ignored) { }
        try { active.close(); } catch (Exception ignored) { }
        session = null;
    }

    /**
     * Replaces any session with one that feeds only the analysis reader. The generation captured
     * here lets a later session change invalidate this callback.
     */
    private void startMonitorSession() {
        if (stopping || camera == null || reader == null) return;
        closeSession();
        long generation = ++sessionGeneration;
        try {
            camera.createCaptureSession(Arrays.asList(reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    // A stop, a newer session or a lost device since the request makes this
                    // session stale, so it is closed unused.
                    if (stopping || generation != sessionGeneration
                            || camera == null) {
                        configured.close();
                        return;
                    }
                    session = configured;
                    try {
                        configured.setRepeatingRequest(
                                buildRequest(CameraDevice.TEMPLATE_PREVIEW)
                                        .build(), null, handler);
                        phase = Phase.MONITORING;
                        // Clears the reference frame so the first comparison after a session
                        // change is not made against a frame from before it.
                        previousFrame = null;
                        lastWindow = inWindow();
                        service.monitoringReady();
                        service.setStatus(lastWindow
                                ? monitorText()
                                : "خارج از بازهٔ ضبط؛ دوربین در انتظار است.");
                    } catch (Throwable failure) {
                        fatal("پایش تصویر آغاز نشد.", failure);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    // A failure for a superseded session is ignored; only the current one is
                    // fatal.
                    if (stopping || generation != sessionGeneration) return;
                    fatal("این گوشی جریان تحلیل تصویر را پشتیبانی نمی‌کند.",
                            null);
                }
            }, handler);
        } catch (Throwable failure) {
            fatal("ساخت نشست دوربین ناموفق بود.", failure);
        }
    }

    private String monitorText() {
        return String.format(Locale.US,
                "پایش فعال  ·  زوم %.1f×", actualZoom);
    }

    /**
     * Converts local time to minutes since midnight, so 22:30 becomes 1350; DetectionLogic decides
     * membership against the configured start and end minutes.
     */
    private boolean inWindow() {
        Calendar now = Calendar.getInstance();
        return DetectionLogic.inWindow(
                now.get(Calendar.HOUR_OF_DAY) * 60
                        + now.get(Calendar.MINUTE),
                cfg.startMinute, cfg.endMinute);
    }

    private boolean subscriptionValid() {
        SubscriptionClient.Result release = SubscriptionClient.current();
        return release != null && release.active();
    }

    /**
     * Runs every second on the handler. It first checks the subscription, then ends or aborts
     * recording when the window closes. Otherwise it ends a recording after holdSeconds without a
     * trigger or maxSeconds overall: with hold 10 and max 300, that is 10 s after the last trigger
     * or 300 s after start.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (stopping) return;
            if (!subscriptionValid()) {
                fatalSubscription();
                return;
            }
            boolean inWindow = inWindow();
            // Leaving the window while a recording session is still being configured drops it and
            // returns to the monitor session.
            if (!inWindow && phase == Phase.STARTING) {
                abortPendingRecording();
            } else if (!inWindow && phase == Phase.RECORDING) {
                finishRecording(false);
            } else if (phase == Phase.RECORDING) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastTriggerMs >= cfg.holdSeconds * 1000L
                        || now - recordingStartMs
                                >= cfg.maxSeconds * 1000L) {
                    finishRecording(false);
                }
            }
            if (phase == Phase.MONITORING
                    && inWindow != lastWindow) {
                // Do not treat the closing/opening of the monitoring window as
                // physical scene movement or a source of SMS-worthy activity.
                previousFrame = null;
                service.setStatus(inWindow
                        ? monitorText()
                        : "خارج از بازهٔ ضبط؛ دوربین در انتظار است.");
            }
            // Updated on every tick so a window edge is handled exactly once.
            lastWindow = inWindow;
            // Rescheduling only after the checks keeps a single pending tick; returning early on
            // stop or a subscription failure ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Runs on the handler. acquireLatestImage skips any backlog, and frames are analysed at most
     * every 200 ms. Each analysed frame is reduced to a 64×48 luma sample for motion and light
     * checks. It is converted to a Bitmap only when classification (every 1.2 s) or a preview
     * (every 0.9 s) is due.
     */
    private void onImage(ImageReader imageReader) {
        Image image = null;
        Bitmap bitmap = null;
        boolean claimed = false;
        try {
            image = imageReader.acquireLatestImage();
            if (image == null || stopping) return;
            if (!subscriptionValid()) {
                fatalSubscription();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Frames inside the 200 ms gap are closed by the finally block without analysis.
            if (now - lastSampleMs < 200) return;
            lastSampleMs = now;
            boolean inWindow = inWindow();
            byte[] luma = sampleLuma(image, 64, 48);
            DetectionLogic.FrameChange change = DetectionLogic.compare(
                    previousFrame, luma,
                    cfg.motionSensitivity, cfg.lightSensitivity);
            // The reference is replaced even outside the window, so the next comparison uses a
            // recent frame.
            previousFrame = luma;
            if (inWindow) {
                if (cfg.motion && change.motion) {
                    trigger("حرکت", SmsPolicy.Event.MOTION.bit);
                }
                if (cfg.sceneLight && change.light) {
                    trigger("تغییر روشنایی",
                            SmsPolicy.Event.SCENE_LIGHT.bit);
                }
            }
            boolean runMl =
                    inWindow
                            && cfg.needsVisualClassifier()
                            && now - lastMlMs >= 1200L;
            boolean preview = GuardActivity.wantsPreview()
                    && now - lastPreviewMs >= 900L;
            if (runMl || preview) {
                // If the worker is still busy, this frame is skipped; lastMlMs is untouched, so
                // the next sampled frame tries again.
                if (!mlBusy.compareAndSet(false, true)) return;
                claimed = true;
                if (runMl) lastMlMs = now;
                if (preview) lastPreviewMs = now;
                // Conversion happens here because the Image is closed in the finally block.
                // Ownership of the Bitmap passes to processVisual, which recycles it or hands it
                // to the preview.
                bitmap = imageToBitmap(image);
                Bitmap frame = bitmap;
                ml.execute(() ->
                        processVisual(frame, runMl, preview));
            }
        } catch (Throwable failure) {
            // Reached only before or during the handoff, so the Bitmap and the busy flag are
            // released here instead of by the worker.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (claimed) {
                mlBusy.set(false);
            }
            if (!stopping) {
                fatal("خواندن فریم تصویر ناموفق بود.", failure);
            }
        } finally {
            if (image != null) image.close();
        }
    }

    /**
     * Runs on the worker thread. It rotates and, for the front camera, mirrors the frame, then
     * publishes it for preview and runs detection. Hits are posted back to the handler, because
     * trigger touches handler-thread state; the window is rechecked there. mlBusy is always
     * released in finally.
     */
    private void processVisual(Bitmap source,
                               boolean runMl,
                               boolean runPreview) {
        Bitmap bitmap = source;
        boolean consumed = false;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            // Mirroring after rotation flips the frame horizontally in its final, upright
            // orientation.
            if (front) matrix.postScale(-1f, 1f);
            if (!matrix.isIdentity()) {
                Bitmap normalized = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), matrix, true);
                // When a new bitmap is produced, the unrotated source is no longer needed.
                if (normalized != source) source.recycle();
                bitmap = normalized;
            }

            if (runPreview && !stopping) {
                GuardActivity.publishPreview(bitmap);
                // The preview now holds this bitmap, so the finally block must not recycle it.
                consumed = true;
            }
            if (runMl && !stopping) {
                VisualDetector.Result result =
                        detector.detect(bitmap, cfg);
                if (result.any()) {
                    int resultMask = SmsPolicy.visualMask(
                            result.person, result.animal, result.face);
                    handler.post(() -> {
                        if (!stopping && inWindow()) {
                            trigger(result.reason(), resultMask);
                        }
                    });
                }
            }
        } catch (Throwable visualFailure) {
            if (!stopping) {
                handler.post(() -> fatal(
                        "مدل تشخیص یا پردازش چهره اجرا نشد؛ کتابخانه و مدل "
                                + "را بررسی کنید.", visualFailure));
            }
        } finally {
            // Recycles whichever bitmap was not handed to the preview, plus the original source if
            // a rotated copy replaced it.
            if (!consumed && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (bitmap != source && !source.isRecycled()) {
                source.recycle();
            }
            mlBusy.set(false);
        }
    }

    /**
     * Nearest-neighbour downsample of the Y plane, honouring row and pixel strides. For a 320×240
     * source into 64×48, output x = 10 maps to source x 10 × 320 / 64 = 50. Indices past the
     * buffer limit read as 0. Absolute get leaves the buffer position unchanged.
     */
    private static byte[] sampleLuma(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int start = buffer.position();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] output = new byte[width * height];
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        for (int y = 0; y < height; y++) {
            int sourceY = Math.min(sourceHeight - 1,
                    y * sourceHeight / height);
            for (int x = 0; x < width; x++) {
                int sourceX = Math.min(sourceWidth - 1,
                        x * sourceWidth / width);
                int index = start + sourceY * rowStride
                        + sourceX * pixelStride;
                output[y * width + x] =
                        index < buffer.limit() ? buffer.get(index) : 0;
            }
        }
        return output;
    }

    /**
     * Chooses an integer divisor so the longer side is near 480 at most. A 640×480 frame gives
     * ceil(640/480) = 2 and a 320×240 output, while 320×240 stays at scale 1. Each side is kept at
     * least 2.
     */
    private static Bitmap imageToBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int scale = Math.max(1,
                (int) Math.ceil(Math.max(width, height) / 480.0));
        int outputWidth = Math.max(2, width / scale);
        int outputHeight = Math.max(2, height / scale);
        Image.Plane[] planes = image.getPlanes();
        int[] pixels = Yuv420.toArgb(
                new Yuv420.Plane(planes[0].getBuffer(),
                        planes[0].getRowStride(), planes[0].getPixelStride()),
                new Yuv420.Plane(planes[1].getBuffer(),
                        planes[1].getRowStride(), planes[1].getPixelStride()),
                new Yuv420.Plane(planes[2].getBuffer(),
                        planes[2].getRowStride(), planes[2].getPixelStride()),
                width, height, scale);
        return Bitmap.createBitmap(
                pixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Must run on the handler. Every accepted trigger is reported for SMS, even while recording.
     * During STARTING or RECORDING it only extends the hold time. From MONITORING it records the
     * reason, resets the attempt counter, picks a fresh size order and starts recording. OPENING,
     * STOPPING and CLOSED ignore triggers.
     */
    private void trigger(String reason, int eventMask) {
        if (stopping || !inWindow()) return;
        if (!subscriptionValid()) {
            fatalSubscription();
            return;
        }
        if (phase != Phase.MONITORING && phase != Phase.RECORDING
                && phase != Phase.STARTING) return;

        service.reportSms(eventMask);

        long now = SystemClock.elapsedRealtime();
        if (phase == Phase.RECORDING || phase == Phase.STARTING) {
            lastTriggerMs = now;
            return;
        }
        lastReason = reason;
        lastTriggerMs = now;
        recordingAttempt = 0;
        recordingSizeIndices = chooseRecordingProfiles();
        startRecordingAttempt();
    }

    private void startRecordingAttempt() {
        if (stopping || camera == null || !inWindow()) return;
        // Set before closeSession so triggers arriving during the swap only extend the hold
        // instead of starting a second recording.
        phase = Phase.STARTING;
        closeSession();
        // Uses the size for the current attempt; each failed attempt advances recordingAttempt to
        // the next index.
        currentVideoSize =
                videoSizes[recordingSizeIndices[recordingAttempt]];
        try {
            prepareRecorder(currentVideoSize);
            Surface recordSurface = recorder.getSurface();
            long generation = ++sessionGeneration;
            camera.createCaptureSession(
                    Arrays.asList(reader.getSurface(), recordSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(
                                CameraCaptureSession configured) {
                            // If anything changed since the request, the session is closed. If
                            // this is still the current STARTING attempt, for example because the
                            // window closed, the recording is aborted and monitoring resumes.
                            if (stopping
                                    || generation != sessionGeneration
                                    || phase != Phase.STARTING
                                    || !inWindow()) {
                                configured.close();
                                if (!stopping && phase == Phase.STARTING
                                        && generation == sessionGeneration) {
                                    abortPendingRecording();
                                }
                                return;
                            }
                            if (!subscriptionValid()) {
                                configured.close();
                                fatalSubscription();
                                return;
                            }
                            session = configured;
                            try {
                                CaptureRequest.Builder request =
                                        buildRequest(CameraDevice
                                                .TEMPLATE_RECORD);
                                request.addTarget(recordSurface);
                                configured.setRepeatingRequest(
                                        request.build(), null, handler);
                                recorder.start();
                                recordingStartMs =
                                        SystemClock.elapsedRealtime();
                                // Takes the later of the two, so the hold period counts from the
                                // actual start when configuration took longer than the hold.
                                lastTriggerMs = Math.max(lastTriggerMs,
                                        recordingStartMs);
                                phase = Phase.RECORDING;
                                service.recordingStarted(lastReason,
                                        currentVideoSize.getWidth() + "×"
                                                + currentVideoSize
                                                        .getHeight());
                            } catch (Throwable started) {
                                recordingAttemptFailed(
                                        "شروع ضبط ممکن نشد", started);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession failed) {
                            failed.close();
                            if (stopping
                                    || generation != sessionGeneration) {
                                return;
                            }
                            recordingAttemptFailed(
                                    "ترکیب کیفیت و تحلیل تصویر پشتیبانی نشد",
                                    null);
                        }
                    }, handler);
        } catch (Throwable failure) {
            recordingAttemptFailed("آماده‌سازی ضبط یا فایل ناموفق بود",
                    failure);
        }
    }

    /**
     * Creates a timestamped MP4 in the configured tree folder and opens it read-write, wrapping
     * any storage error as StorageFailure. It then configures MediaRecorder in its required order:
     * sources, output format, encoders, size and rate, output file, prepare. Bit rate is 6 × width
     * × height, clamped to 1.5–9 Mbit/s: 1280×720 gives 5,529,600, 1920×1080 clamps to 9,000,000,
     * and 320×240 rises to 1,500,000.
     */
    private void prepareRecorder(Size size) throws Exception {
        try {
            Uri treeUri = Uri.parse(cfg.folder);
            String parentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri parentUri = DocumentsContract
                    .buildDocumentUriUsingTree(treeUri, parentId);
            // Milliseconds in the name keep two recordings started within the same second from
            // colliding.
            String name = "guard_"
                    + new SimpleDateFormat(
                            "yyyyMMdd_HHmmss_SSS", Locale.US)
                            .format(new Date()) + ".mp4";
            outputUri = DocumentsContract.createDocument(
                    service.getContentResolver(), parentUri,
                    "video/mp4",
                    name);
            if (outputUri == null) {
                throw new IOException("Document provider could not create output");
            }
            outputFd = service.getContentResolver()
                    .openFileDescriptor(outputUri, "rw");
            if (outputFd == null) {
                throw new IOException("Document provider returned null descriptor");
            }
        } catch (Exception storageFailure) {
            throw new StorageFailure(storageFailure);
        }

        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(service) : new MediaRecorder();
        // The error callback may arrive off the handler, so it is posted back. It is ignored once
        // a newer recorder has replaced this one.
        recorder.setOnErrorListener((source, what, extra) -> {
            Handler h = handler;
            if (h != null) h.post(() -> {
                if (stopping || recorder != source) return;
                fatalRecording("خطای ضبط (" + what + "/" + extra
                        + ")؛ پوشه، فضای آزاد و میکروفون را بررسی کنید.",
                        null);
            });
        });
        if (cfg.audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (cfg.audio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128_000);
            recorder.setAudioSamplingRate(44_100);
        }
        recorder.setVideoSize(size.getWidth(), size.getHeight());
        recorder.setVideoFrameRate(30);
        long pixelRate = (long) size.getWidth() * size.getHeight();
        int bitRate = (int) Math.max(1_500_000L,
                Math.min(9_000_000L, pixelRate * 6L));
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setOrientationHint(rotationDegrees);
        recorder.setOutputFile(outputFd.getFileDescriptor());
        recorder.prepare();
    }

    /**
     * Closes the session and deletes the partial file. A storage failure ends monitoring at once.
     * Any other failure retries with the next size, and only after the last size is the failure
     * reported as fatal.
     */
    private void recordingAttemptFailed(String message, Throwable cause) {
        if (cause != null) Log.w(TAG, message, cause);
        else Log.w(TAG, message);
        closeSession();
        cleanupRecorder(false, false);
        if (stopping) return;
        if (cause instanceof StorageFailure) {
            fatalStorage("ساخت فایل یا دسترسی به پوشه ناموفق بود؛ پوشه و فضای "
                    + "آزاد را بررسی کنید.", cause);
            return;
        }
        recordingAttempt++;
        if (recordingSizeIndices != null
                && recordingAttempt < recordingSizeIndices.length) {
            startRecordingAttempt();
        } else {
            fatalRecording(message + ". پوشهٔ محلی، حافظهٔ آزاد، کیفیت و "
                    + "میکروفون را بررسی کنید.", cause);
        }
    }

    /**
     * Only acts on STARTING. STOPPING blocks triggers while the unused recorder and its file are
     * dropped, then the monitor session is rebuilt unless a stop is under way.
     */
    private void abortPendingRecording() {
        if (phase != Phase.STARTING) return;
        phase = Phase.STOPPING;
        closeSession();
        cleanupRecorder(false, false);
        if (!stopping) startMonitorSession();
    }

    /**
     * Stops the recorder so the MP4 is finalized, keeping the file on success. On failure the file
     * is deleted. During shutdown the failure is only reported; otherwise it is fatal and the
     * engine stays in STOPPING without resuming monitoring.
     */
    private void finishRecording(boolean shuttingDown) {
        if (phase != Phase.RECORDING) return;
        phase = Phase.STOPPING;
        closeSession();
        boolean finalized = cleanupRecorder(true, true);
        if (!finalized) {
            Log.e(TAG, "Recorder did not finalize; incomplete file removed");
            if (shuttingDown || stopping) {
                service.reportRecordingFailure("نهایی‌سازی فیلم هنگام توقف "
                        + "ناموفق بود؛ فایل ناقص حذف شد. پوشه و فضای "
                        + "آزاد را بررسی کنید.", null);
            } else {
                fatalRecording("ذخیره و نهایی‌سازی فیلم ناموفق بود؛ پوشه و فضای "
                        + "آزاد را بررسی کنید.", null);
                return;
            }
        }
        if (!shuttingDown && !stopping) startMonitorSession();
    }

    /**
     * Returns true only when stop() succeeded and the descriptor closed without error. Passing
     * keepCompleted false deletes even a finalized file. outputUri is cleared in every case.
     */
    private boolean cleanupRecorder(
            boolean stopRecorder,
            boolean keepCompleted) {
        boolean completed = false;
        if (recorder != null) {
            if (stopRecorder) {
                try {
                    recorder.stop();
                    completed = true;
                } catch (Throwable stopFailure) {
                    Log.e(TAG, "Finalizing MP4", stopFailure);
                }
            }
            try { recorder.reset(); } catch (Exception ignored) { }
            try { recorder.release(); } catch (Exception ignored) { }
            recorder = null;
        }
        if (outputFd != null) {
            try {
                outputFd.close();
            } catch (Exception ignored) {
                // A failed close may leave the file unwritten, so it is treated as not finalized
                // and deleted.
                completed = false;
            }
            outputFd = null;
        }
        // Anything not finalized, or not meant to be kept, is removed.
        if ((!completed || !keepCompleted) && outputUri != null) {
            try {
                DocumentsContract.deleteDocument(
                        service.getContentResolver(), outputUri);
            } catch (Exception deleteFailure) {
                Log.w(TAG, "Could not delete incomplete file", deleteFailure);
            }
        }
        outputUri = null;
        return completed;
    }

    /**
     * The first valid reading sets the baseline. A change DetectionLogic accepts moves the
     * baseline to the new reading and triggers inside the window. Smaller drifts blend in 15%:
     * baseline 100 and reading 110 give 101.5.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (stopping || event.sensor.getType() != Sensor.TYPE_LIGHT
                || event.values.length == 0) return;
        float lux = event.values[0];
        if (Float.isNaN(lux) || Float.isInfinite(lux) || lux < 0f) return;
        if (Float.isNaN(luxBaseline)) {
            luxBaseline = lux;
            return;
        }
        if (DetectionLogic.luxChanged(
                luxBaseline, lux, cfg.lightSensitivity)) {
            luxBaseline = lux;
            if (inWindow()) {
                trigger("تغییر نور حسگر", SmsPolicy.Event.SENSOR_LIGHT.bit);
            }
        } else {
            luxBaseline = luxBaseline * 0.85f + lux * 0.15f;
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Each of these fatal helpers reports only the first failure. Setting stopping makes later
     * callbacks, frames and ticks return early.
     */
    private void fatalStorage(String message, Throwable cause) {
        if (stopping) return;
        stopping = true;
        service.reportStorageFailure(message, cause);
    }

    private void fatalRecording(String message, Throwable cause) {
        if (stopping) return;
        stopping = true;
        service.reportRecordingFailure(message, cause);
    }

    private void fatalSubscription() {
        if (stopping) return;
        stopping = true;
        service.reportSubscriptionFailure(
                SubscriptionClient.monitoringFailureMessage());
    }

    private void fatal(String message, Throwable cause) {
        if (stopping) return;
        stopping = true;
        service.reportFatal(message, cause);
    }

    /**
     * Order matters. Ticks and sensor callbacks stop first. Then a running recording is finalized,
     * or the session and recorder are dropped. Then the reader and camera close. Detector closing
     * is queued after any in-flight worker job, onClosed is posted to the main looper, and the
     * thread quits last. This can run on the caller's thread when the handler post failed.
     */
    private void shutdown(Runnable onClosed) {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignored) { }
        }
        // Passing true keeps the finished file and skips restarting the monitor session.
        if (phase == Phase.RECORDING) finishRecording(true);
        else {
            closeSession();
            cleanupRecorder(false, false);
        }
        phase = Phase.CLOSED;
        if (reader != null) {
            try { reader.close(); } catch (Exception ignored) { }
            reader = null;
        }
        if (camera != null) {
            try { camera.close(); } catch (Exception ignored) { }
            camera = null;
        }
        Runnable closeWork = () -> {
            try {
                detector.close();
            } catch (Throwable detectorFailure) {
                Log.w(TAG, "Closing detector", detectorFailure);
            } finally {
                if (onClosed != null) {
                    new Handler(Looper.getMainLooper()).post(onClosed);
                }
            }
        };
        try {
            // Queuing behind any running processVisual keeps the detector from closing
            // mid-detection; if the executor rejects the task, it runs inline.
            ml.execute(closeWork);
        } catch (RuntimeException rejected) {
            closeWork.run();
        } finally {
            ml.shutdown();
            if (thread.isAlive()) {
                if (openPending && handler != null) {
                    // Quitting before the camera callback arrives would make
                    // a later cleanup no-op and leak a successfully opened
                    // CameraDevice. Defer lifecycle termination only for a
                    // bounded interval, then fail closed.
                    handler.postDelayed(() -> {
                        // If the pending open callback arrives first, finishPendingOpen quits the
                        // thread sooner; this is only the upper bound.
                        if (thread.isAlive()) thread.quitSafely();
                    }, 60_000L);
                } else {
                    thread.quitSafely();
                }
            }
        }
    }
}
