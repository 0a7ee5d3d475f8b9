/*
 * Pure comparisons that turn sensitivity settings (1..100) into thresholds: frame-to-frame motion
 * and scene-brightness change on equal-length byte buffers, ambient lux jumps, and membership of a
 * minute in a daily time window that may wrap past midnight. Nothing holds state, so results
 * depend only on the arguments.
 */
package ir.dalvenor.nativecamera;

/** Pure deterministic signal comparisons. */
public final class DetectionLogic {
    private DetectionLogic() {}

    /**
     * Assumes minimum <= maximum; if they are swapped, minimum wins, e.g. clamp(7, 10, 5) returns
     * 10.
     */
    public static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static FrameChange compare(
            byte[] previous,
            byte[] current,
            int motionSensitivity,
            int lightSensitivity
    ) {
        // Missing, empty or mismatched buffers yield no motion, no light change and zero
        // measurements instead of an exception.
        if (previous == null || current == null || current.length == 0
                || previous.length != current.length) {
            return new FrameChange(false, false, 0.0, 0.0);
        }

        // At sensitivity 60 the per-pixel threshold is round(45 - 21) = 24, the motion fraction
        // 0.18 - 0.09 = 0.09 and the mean threshold round(38 - 18) = 20; at 100 they are 10, 0.03
        // and 8.
        int motion = clamp(motionSensitivity, 1, 100);
        int lighting = clamp(lightSensitivity, 1, 100);
        // Higher sensitivity lowers both the per-pixel threshold and the
        // fraction of changed pixels needed to report motion.
        int pixelDifference = Math.round(45f - motion * 0.35f);
        double motionFraction = 0.18 - motion * 0.0015;
        int meanDifference = Math.round(38f - lighting * 0.30f);

        // Totals are long so that summing up to 255 per byte cannot overflow on large frames.
        long previousTotal = 0;
        long currentTotal = 0;
        int changed = 0;
        for (int index = 0; index < current.length; index++) {
            // Masking reads each byte as an unsigned value 0..255; without it, bright pixels would
            // come out negative.
            int oldValue = previous[index] & 0xff;
            int newValue = current[index] & 0xff;
            previousTotal += oldValue;
            currentTotal += newValue;
            if (Math.abs(oldValue - newValue) >= pixelDifference) {
                changed++;
            }
        }

        double changedFraction = changed / (double) current.length;
        // The mean brightness shift is the absolute difference of the two frame averages, so it
        // catches uniform lighting changes even when no single pixel crosses the per-pixel
        // threshold.
        double average = Math.abs(currentTotal / (double) current.length
                - previousTotal / (double) current.length);
        return new FrameChange(
                changedFraction >= motionFraction,
                average >= meanDifference,
                changedFraction,
                average
        );
    }

    public static boolean luxChanged(
            float previous,
            float current,
            int lightSensitivity
    ) {
        // NaN, infinite or negative readings never count as a change.
        if (Float.isNaN(previous) || Float.isInfinite(previous)
                || Float.isNaN(current) || Float.isInfinite(current)
                || previous < 0f || current < 0f) {
            return false;
        }
        float sensitivity = clamp(lightSensitivity, 1, 100);
        // The absolute step dominates in dim rooms; in bright rooms the
        // proportional term takes over.
        float absoluteStep = (1f - sensitivity / 100f) * 10f + 2f;
        float relativeStep = 0.5f - sensitivity * 0.4f / 100f;
        // At sensitivity 60 the steps are 6 lux and 26%: from 10 lux the threshold is max(6, 2.6)
        // = 6, from 100 lux it is 26, so 100 to 130 counts. Flooring previous at 1 keeps the
        // relative term from reaching zero.
        float threshold = Math.max(absoluteStep,
                Math.max(previous, 1f) * relativeStep);
        return Math.abs(current - previous) >= threshold;
    }

    /**
     * Minutes run 0..1439; the start is inclusive and the end exclusive, and start greater than
     * end wraps midnight, e.g. 1320..360 contains 60 but not 720.
     */
    public static boolean inWindow(int currentMinute, int startMinute, int endMinute) {
        if (currentMinute < 0 || currentMinute >= 1440
                || startMinute < 0 || startMinute >= 1440
                || endMinute < 0 || endMinute >= 1440) {
            return false;
        }
        // Equal start and end mean the whole day, which is the case for the default 0..0.
        if (startMinute == endMinute) return true;
        if (startMinute < endMinute) {
            return currentMinute >= startMinute && currentMinute < endMinute;
        }
        return currentMinute >= startMinute || currentMinute < endMinute;
    }

    /**
     * Immutable result of compare: the two verdicts plus the measured changed-pixel fraction and
     * mean brightness difference they were judged on.
     */
    public static final class FrameChange {
        public final boolean motion;
        public final boolean light;
        public final double changedFraction;
        public final double meanDifference;

        FrameChange(boolean motion, boolean light,
                    double changedFraction, double meanDifference) {
            this.motion = motion;
            this.light = light;
            this.changedFraction = changedFraction;
            this.meanDifference = meanDifference;
        }
    }
}
