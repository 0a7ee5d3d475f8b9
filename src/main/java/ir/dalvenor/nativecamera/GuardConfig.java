/*
 * Holds the monitoring settings read from a private SharedPreferences file. load builds a new
 * instance on each call, uses defaults for missing keys and clamps every integer into a fixed
 * range, so callers get bounded values even from bad stored data. The two predicates summarise
 * which detector flags are on.
 */
package ir.dalvenor.nativecamera;

import android.content.Context;
import android.content.SharedPreferences;

public final class GuardConfig {
    public static final String PREFS = "security_camera_v1";

    public String folder;
    public boolean audio;
    public boolean motion, sceneLight, lux, person, animal, face, wake, alerts;
    public boolean front;
    public int startMinute, endMinute, quality, zoomTenths, displayRotation;
    public int motionSensitivity, lightSensitivity, confidence;
    public int holdSeconds, maxSeconds;

    public static GuardConfig load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        GuardConfig c = new GuardConfig();
        c.folder = p.getString("folder", "");
        c.audio = p.getBoolean("audio", false);
        c.motion = p.getBoolean("motion", true);
        c.sceneLight = p.getBoolean("scene_light", false);
        c.lux = p.getBoolean("lux", false);
        c.person = p.getBoolean("person", false);
        c.animal = p.getBoolean("animal", false);
        c.face = p.getBoolean("face", false);
        c.wake = p.getBoolean("wake", true);
        c.alerts = p.getBoolean("alerts", true);
        c.front = p.getBoolean("front", false);
        // Minutes of the day in 0..1439, the same range inWindow accepts.
        c.startMinute = DetectionLogic.clamp(p.getInt("start", 0), 0, 1439);
        c.endMinute = DetectionLogic.clamp(p.getInt("end", 0), 0, 1439);
        // Out-of-range stored values are pinned instead of rejected, e.g. a stored quality of 5
        // loads as 2 and a zoom of 3 loads as 10.
        c.quality = DetectionLogic.clamp(p.getInt("quality", 1), 0, 2);
        c.zoomTenths = DetectionLogic.clamp(p.getInt("zoom", 10), 10, 50);
        c.motionSensitivity = DetectionLogic.clamp(
                p.getInt("motion_sensitivity", 60), 1, 100);
        c.lightSensitivity = DetectionLogic.clamp(
                p.getInt("light_sensitivity", 60), 1, 100);
        c.confidence = DetectionLogic.clamp(p.getInt("confidence", 55), 10, 90);
        c.holdSeconds = DetectionLogic.clamp(p.getInt("hold_seconds", 20), 5, 300);
        c.maxSeconds = DetectionLogic.clamp(p.getInt("max_seconds", 180), 30, 1800);
        c.displayRotation = DetectionLogic.clamp(p.getInt("rotation", 0), 0, 3);
        return c;
    }

    /**
     * audio, wake, alerts and front are not detectors; with all six detector flags off,
     * GuardService reports a configuration error and will not start.
     */
    public boolean hasAnyDetector() {
        return motion || sceneLight || lux || person || animal || face;
    }

    /**
     * True when any of person, animal or face is on; motion, scene light and lux alone return
     * false.
     */
    public boolean needsVisualClassifier() {
        return person || animal || face;
    }
}
