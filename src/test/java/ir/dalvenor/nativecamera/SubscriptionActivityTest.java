/*
 * Robolectric tests of SubscriptionActivity against a local securecam.SubscriptionServer, each
 * polling with AppHost.await until the screen settles. The cases are an inactive reply, no server
 * listening, a reply naming another device, and an active reply from AppHost.paidServer that hands
 * off to GuardActivity.
 */
package ir.dalvenor.nativecamera;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import securecam.SubscriptionServer;

import static ir.dalvenor.nativecamera.AppHost.await;
import static ir.dalvenor.nativecamera.AppHost.text;
import static ir.dalvenor.nativecamera.AppHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    /**
     * Starts the activity and blocks until its title shows the expected text.
     */
    private static Activity launch(String expectedTitle) throws Exception {
        Activity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        await(() -> expectedTitle.equals(text(activity, "subscription_title")));
        return activity;
    }

    @Test
    public void standInRefusesThisDeviceAndRetryAsksAgain() throws Exception {
        Context app = AppHost.device();
        String id = DeviceIdentity.id(app);
        try (SubscriptionServer server = new SubscriptionServer().start()) {
            Activity activity = launch("اشتراک فعال نیست");
            assertTrue(text(activity, "subscription_device_id").contains(id));
            // first is kept so the retry can be detected by a new result object rather than by
            // status, which stays inactive.
            SubscriptionClient.Result first = SubscriptionClient.current();
            assertEquals("inactive", first.status);

            // Clicking the shown id copies exactly that id to the clipboard.
            view(activity, "subscription_device_id").performClick();
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            view(activity, "subscription_upgrade").performClick();
            Intent purchase = shadowOf(activity).getNextStartedActivity();
            // The upgrade page receives the device id as its id query parameter.
            assertEquals(SubscriptionClient.UPGRADE_URL + "?id=" + id, purchase.getDataString());
            view(activity, "subscription_support").performClick();
            assertEquals(SubscriptionClient.SUPPORT_URL, shadowOf(activity).getNextStartedActivity().getDataString());

            view(activity, "subscription_retry").performClick();
            // The checking title appears right after the click, before the new result arrives.
            assertEquals("در حال بررسی اشتراک", text(activity, "subscription_title"));
            await(() -> SubscriptionClient.current() != first);
            await(() -> "اشتراک فعال نیست".equals(text(activity, "subscription_title")));
        }
    }

    @Test
    public void noServerGivesTheNetworkScreen() throws Exception {
        AppHost.device();
        // Starting and at once closing the server leaves nothing listening on the proxy port. The
        // request cannot connect, so the network screen appears.
        new SubscriptionServer().start().close();
        Activity activity = launch("اتصال برقرار نشد");
        assertNotNull(view(activity, "subscription_retry"));
    }

    @Test
    public void malformedReplyGivesTheProtocolScreen() throws Exception {
        AppHost.device();
        try (SubscriptionServer server = new SubscriptionServer() {
            // A well-formed reply for sc_other rather than this device, which the parser refuses
            // as protocol.
            @Override protected String reply(String deviceId) {
                return "{\"ok\":true,\"active\":false,\"days\":0,\"device_id\":\"sc_other\"}";
            }
        }.start()) {
            launch("پاسخ سرور قابل بررسی نیست");
        }
    }

    @Test
    public void activeReplyOpensTheMainScreen() throws Exception {
        AppHost.device();
        try (SubscriptionServer server = AppHost.paidServer()) {
            Activity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
            // An active reply finishes this activity and starts GuardActivity.
            await(activity::isFinishing);
            assertEquals(GuardActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
