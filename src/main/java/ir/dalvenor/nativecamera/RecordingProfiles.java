/*
 * Chooses, for each recording profile from a preferred one downward, the index of the listed video
 * size that best fits that profile's height. Each size is scored on height distance and on
 * distance from a 16:9 shape, and sizes already chosen are dropped, so the result can hold fewer
 * indexes than there are profiles.
 */
package ir.dalvenor.nativecamera;

import java.util.ArrayList;
import java.util.List;

final class RecordingProfiles {
    private static final int[] HEIGHTS = {480, 720, 1080};

    private RecordingProfiles() {}

    // Returns indices of the best-matching size for each profile, from the
    // preferred profile down to the lowest, skipping sizes already chosen.
    static int[] select(int[] widths, int[] heights, int preferredIndex) {
        if (widths == null || heights == null || widths.length == 0
                || widths.length != heights.length) {
            throw new IllegalArgumentException("No video sizes");
        }
        // The preferred index is clamped, so 5 starts at the 1080 profile and -2 uses only the 480
        // profile.
        int first = Math.max(0, Math.min(preferredIndex, HEIGHTS.length - 1));
        List<Integer> selected = new ArrayList<>();
        for (int profile = first; profile >= 0; profile--) {
            int best = -1;
            double bestScore = Double.MAX_VALUE;
            for (int i = 0; i < widths.length; i++) {
                int w = widths[i];
                int h = heights[i];
                // Sizes with a non-positive or odd side, or larger than 1920x1080, are skipped.
                if (w <= 0 || h <= 0 || w > 1920 || h > 1080
                        || (w & 1) != 0 || (h & 1) != 0) continue;
                // For the 720 target, 1280x720 scores 0, while 960x720 scores about 155.6 from the
                // aspect term alone; any size taller than the target adds 5000.
                double score = Math.abs(h - HEIGHTS[profile]) * 8.0
                        + Math.abs(w / (double) h - 16.0 / 9.0) * 350.0;
                if (h > HEIGHTS[profile]) score += 5_000.0;
                if (score < bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            // When no size passed the filter, index 0 is used even though it was skipped above.
            if (best < 0) best = 0;
            for (int already : selected) {
                if (widths[already] == widths[best]
                        && heights[already] == heights[best]) {
                    best = -1;
                    break;
                }
            }
            if (best >= 0) selected.add(best);
        }
        int[] result = new int[selected.size()];
        for (int i = 0; i < result.length; i++) result[i] = selected.get(i);
        return result;
    }
}
