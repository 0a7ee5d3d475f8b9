/*
 * Pure helpers for a three-page intro: whether to show it, keeping page indexes in range, and
 * turning drag deltas into a page step or a dominant axis. A nonzero result of swipeDirection can
 * be passed straight to move as its delta.
 */
package ir.dalvenor.nativecamera;

// The intro is shown unless it was already seen, or whenever a replay is requested.
final class IntroFlow {
    static final int PAGE_COUNT = 3;

    private IntroFlow() {}

    static boolean shouldShow(boolean alreadySeen, boolean replayRequested) {
        return replayRequested || !alreadySeen;
    }

    static int clampPage(int page) {
        return Math.max(0, Math.min(PAGE_COUNT - 1, page));
    }

    /**
     * Only the sign of delta counts, and the page is clamped before and after the step, so move(1,
     * 5) gives 2, move(2, 1) stays at 2, and move(-4, 1) gives 1.
     */
    static int move(int page, int delta) {
        int direction = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
        return clampPage(clampPage(page) + direction);
    }

    static int swipeDirection(float deltaX, float deltaY, float threshold) {
        if (!Float.isFinite(deltaX) || !Float.isFinite(deltaY)
                || !Float.isFinite(threshold) || threshold <= 0f) return 0;
        float horizontal = Math.abs(deltaX);
        float vertical = Math.abs(deltaY);
        // Horizontal travel must reach the threshold and exceed 1.25 times the vertical travel;
        // with threshold 50, deltaX -60 and deltaY 40 gives 60 > 50, so the leftward drag returns
        // 1.
        if (horizontal < threshold || horizontal <= vertical * 1.25f) return 0;
        return deltaX < 0f ? 1 : -1;
    }

    // 1 when horizontal travel dominates, -1 when vertical travel dominates,
    // 0 when neither passes the threshold clearly.
    static int gestureAxis(float deltaX, float deltaY, float threshold) {
        if (!Float.isFinite(deltaX) || !Float.isFinite(deltaY)
                || !Float.isFinite(threshold) || threshold <= 0f) return 0;
        float horizontal = Math.abs(deltaX);
        float vertical = Math.abs(deltaY);
        // These tests are strict, unlike swipeDirection, so horizontal travel exactly equal to the
        // threshold counts as a swipe there but yields 0 here.
        if (horizontal > threshold && horizontal > vertical * 1.25f) return 1;
        if (vertical > threshold && vertical > horizontal * 1.25f) return -1;
        return 0;
    }
}
