package ir.dalvenor.nativecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static ir.dalvenor.nativecamera.AppHost.text;
import static ir.dalvenor.nativecamera.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private boolean complete() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("security_camera_v1", Context.MODE_PRIVATE)
                .getBoolean("intro_complete_v1", false);
    }

    private static void swipe(Activity activity, float dx) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 800, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500 + dx / 2, 800, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500 + dx, 800, 0));
    }

    @Test
    public void pagesThenSubscriptionAndNextLaunchForwards() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("آرامش بیشتر،\nبا گوشی شما", text(intro, "intro_title"));
        view(intro, "intro_next").performClick();
        assertEquals("فقط لحظه‌های\nمهم را ثبت کنید", text(intro, "intro_title"));
        view(intro, "intro_previous").performClick();
        assertEquals("آرامش بیشتر،\nبا گوشی شما", text(intro, "intro_title"));
        swipe(intro, -400);
        assertEquals("فقط لحظه‌های\nمهم را ثبت کنید", text(intro, "intro_title"));
        intro.getWindow().getDecorView().findViewWithTag("intro_root")
                .performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        assertEquals("همه‌چیز در\nاختیار شماست", text(intro, "intro_title"));
        intro.onBackPressed();
        assertEquals("فقط لحظه‌های\nمهم را ثبت کنید", text(intro, "intro_title"));
        assertFalse(complete());
        view(intro, "intro_next").performClick();
        view(intro, "intro_next").performClick();
        assertTrue(complete());
        assertTrue(intro.isFinishing());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        Activity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipCompletesAndReplayOnlyFinishes() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        view(intro, "intro_skip").performClick();
        assertTrue(complete());
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        Intent replayIntent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)
                .putExtra(IntroActivity.EXTRA_REPLAY, true);
        Activity replay = Robolectric.buildActivity(IntroActivity.class, replayIntent).setup().get();
        assertEquals("آرامش بیشتر،\nبا گوشی شما", text(replay, "intro_title"));
        view(replay, "intro_skip").performClick();
        assertTrue(replay.isFinishing());
        assertNull(shadowOf(replay).getNextStartedActivity());
    }

    @Test
    public void iconsKeepTheIdsOfTheGivenR() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(ir.dalvenor.securitycam.R.drawable.icon, app.getApplicationInfo().icon);
        assertEquals("guard_icon", app.getResources().getResourceEntryName(ir.dalvenor.securitycam.R.drawable.guard_icon));
        assertTrue(app.getDrawable(ir.dalvenor.securitycam.R.drawable.icon).getIntrinsicWidth() > 0);
    }
}
