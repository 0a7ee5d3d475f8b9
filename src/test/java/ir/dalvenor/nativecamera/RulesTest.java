/*
 * Unit tests of the pure rules behind the app's screens and jobs, each group calling static
 * helpers with chosen inputs and checking exact results. The groups cover intro paging and swipes,
 * frame comparison and time windows, YUV 420 to ARGB conversion, recording size choice,
 * subscription lease and state, legacy API URLs and reply parsing, device ids, and SMS number and
 * message rules. Tests share only the ID constant, and each builds its own objects.
 */
package ir.dalvenor.nativecamera;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on, one group each. */
public class RulesTest {
    /**
     * Has the form sc_ plus 32 lower-case hex digits, the same form deviceId produces and buildUrl
     * accepts.
     */
    private static final String ID = "sc_0123456789abcdef0123456789abcdef";

    @Test
    public void introFlow() {
        assertTrue(IntroFlow.shouldShow(true, true));
        assertFalse(IntroFlow.shouldShow(true, false));
        // Every result here is 1 or 2, even when an argument lies far outside that range, such as
        // 5 or -4.
        assertEquals(2, IntroFlow.move(1, 5));
        assertEquals(2, IntroFlow.move(2, 1));
        assertEquals(1, IntroFlow.move(-4, 1));
        // A drag of -60 against a threshold of 50 gives 1 and one of +60 gives -1. With a second
        // value of 50 the same drag gives 0, and a NaN distance also gives 0 rather than a
        // direction.
        assertEquals(1, IntroFlow.swipeDirection(-60, 40, 50));
        assertEquals(-1, IntroFlow.swipeDirection(60, 0, 50));
        assertEquals(0, IntroFlow.swipeDirection(60, 50, 50));
        // A first value that only equals the threshold of 50 gives 0, so the threshold must be
        // passed, not just met.
        assertEquals(0, IntroFlow.gestureAxis(50, 0, 50));
        assertEquals(-1, IntroFlow.gestureAxis(0, 80, 50));
        assertEquals(0, IntroFlow.swipeDirection(Float.NaN, 0, 50));
    }

    @Test
    public void detectionCompareAndWindow() {
        // dark is 100 zero bytes, and moved raises the first 10 to 200. That makes changedFraction
        // 10 / 100 = 0.10, and with limits of 60 both motion and light are reported.
        byte[] dark = new byte[100];
        byte[] moved = dark.clone();
        Arrays.fill(moved, 0, 10, (byte) 200);
        DetectionLogic.FrameChange change = DetectionLogic.compare(dark, moved, 60, 60);
        assertTrue(change.motion);
        assertTrue(change.light);
        assertEquals(0.10, change.changedFraction, 1e-9);
        assertFalse(DetectionLogic.compare(dark, moved, 1, 1).motion);
        byte[] bright = new byte[100];
        Arrays.fill(bright, (byte) 0xF0);
        // Every sample differs by 0xF0, and the mean difference is exactly 240.0. This shows bytes
        // are read unsigned: read signed, 0xF0 would be -16.
        assertEquals(240.0, DetectionLogic.compare(dark, bright, 60, 60).meanDifference, 1e-9);
        // A missing previous frame gives no motion, and frames of different lengths (5 against 100
        // bytes) give no light change. In both cases a result is returned rather than an
        // exception.
        assertFalse(DetectionLogic.compare(null, moved, 60, 60).motion);
        assertFalse(DetectionLogic.compare(new byte[5], moved, 100, 100).light);

        // A window whose start, 1320, is above its end, 360, wraps around. 60 and 1320 fall
        // inside, while 360 and 720 do not, so the start is inclusive and the end exclusive.
        assertTrue(DetectionLogic.inWindow(60, 1320, 360));
        assertTrue(DetectionLogic.inWindow(1320, 1320, 360));
        assertFalse(DetectionLogic.inWindow(360, 1320, 360));
        assertFalse(DetectionLogic.inWindow(720, 1320, 360));
        // Equal bounds of 0 and 0 take in 720 but not 1440.
        assertTrue(DetectionLogic.inWindow(720, 0, 0));
        assertFalse(DetectionLogic.inWindow(1440, 0, 0));
        assertTrue(DetectionLogic.luxChanged(100f, 130f, 60));
        assertFalse(DetectionLogic.luxChanged(10f, 15f, 60));
        // A negative previous reading, -1, counts as no change even against 100.
        assertFalse(DetectionLogic.luxChanged(-1f, 100f, 60));
    }

    @Test
    public void yuv420() {
        // A 4x2 luma plane whose columns are 235 or 16, with neutral chroma 128. Luma 235 maps to
        // full white and 16 to full black, so the 16 to 235 video range is stretched to 0 to 255.
        ByteBuffer y = ByteBuffer.wrap(new byte[]{(byte) 235, (byte) 235, 16, 16, (byte) 235, (byte) 235, 16, 16});
        ByteBuffer chroma = ByteBuffer.wrap(new byte[]{(byte) 128, (byte) 128});
        int[] argb = Yuv420.toArgb(new Yuv420.Plane(y, 4, 1), new Yuv420.Plane(chroma, 2, 1),
                new Yuv420.Plane(chroma.duplicate(), 2, 1), 4, 2, 1);
        assertEquals(0xFFFFFFFF, argb[0]);
        assertEquals(0xFF000000, argb[2]);
        ByteBuffer red = ByteBuffer.wrap(new byte[]{(byte) 240});
        // Empty first and second planes and a one-byte third plane still give a full 2x2 image.
        // Pixel 3 is opaque red 0xB3 with green and blue 0, and the mask checks that pixel 0 also
        // has zero green and blue whatever its red. Reads past a buffer's end therefore produce
        // values instead of throwing.
        int[] missing = Yuv420.toArgb(new Yuv420.Plane(ByteBuffer.allocate(0), 2, 1),
                new Yuv420.Plane(ByteBuffer.allocate(0), 1, 1), new Yuv420.Plane(red, 1, 1), 2, 2, 1);
        assertEquals(0xFFB30000, missing[3]);
        assertEquals(0xFF000000, missing[0] & 0xFF00FFFF);
        try {
            // Null planes must fail with IllegalArgumentException specifically, since only that
            // type is caught.
            Yuv420.toArgb(null, null, null, 1, 2, 1);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void recordingProfilesSelect() {
        int[] widths = {1920, 1280, 960, 640, 1281};
        int[] heights = {1080, 720, 720, 480, 720};
        // Asked for 5 of these five sizes, select returns only indices 0, 1 and 3 (1920x1080,
        // 1280x720 and 640x480). The result can be shorter than asked, and here 960x720 and
        // 1281x720 are passed over.
        assertArrayEquals(new int[]{0, 1, 3}, RecordingProfiles.select(widths, heights, 5));
        // A count of -2 still yields one size, index 3. A lone 4000x3000 size is returned although
        // 2 were asked, two equal sizes give only the first, and an empty list is refused.
        assertArrayEquals(new int[]{3}, RecordingProfiles.select(widths, heights, -2));
        assertArrayEquals(new int[]{0}, RecordingProfiles.select(new int[]{4000}, new int[]{3000}, 2));
        assertArrayEquals(new int[]{0}, RecordingProfiles.select(new int[]{640, 640}, new int[]{480, 480}, 1));
        try {
            RecordingProfiles.select(new int[0], new int[0], 1);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void subscriptionStateLeaseAndFreshStart() {
        // The deadline is the first time plus 300_000, here 310_000. It is 0 once the second time
        // reaches that deadline, when the second time is earlier than the first, and when the sum
        // would overflow past Long.MAX_VALUE.
        assertEquals(310_000L, SubscriptionState.leaseDeadline(10_000L, 12_000L));
        assertEquals(0L, SubscriptionState.leaseDeadline(10_000L, 310_000L));
        assertEquals(0L, SubscriptionState.leaseDeadline(10_000L, 9_000L));
        assertEquals(0L, SubscriptionState.leaseDeadline(Long.MAX_VALUE - 1, Long.MAX_VALUE));
        SubscriptionState state = new SubscriptionState();
        // This snapshot is active from 1_000 up to but not including 301_000. remainingAt(300_000)
        // is 301_000 - 300_000 = 1_000.
        SubscriptionState.Snapshot active = new SubscriptionState.Snapshot("active", ID, false, 30, 301_000L, 1_000L);
        assertFalse(active.activeAt(999L));
        assertFalse(active.activeAt(301_000L));
        assertEquals(1_000L, active.remainingAt(300_000L));
        state.record(active);
        // After recording, the cut-off between a fresh start and not lies exactly at 31_000.
        assertTrue(state.freshStart(31_000L));
        assertFalse(state.freshStart(31_001L));
        // A "network" snapshot does not replace the recorded one: current() stays the same active
        // object, yet freshStart(2_000) is false afterwards. An "inactive" snapshot does replace
        // it.
        state.record(new SubscriptionState.Snapshot("network", ID, false, 0, 0L, 0L));
        assertTrue(state.current() == active);
        assertFalse(state.freshStart(2_000L));
        state.record(new SubscriptionState.Snapshot("inactive", ID, false, 0, 0L, 0L));
        assertEquals("inactive", state.current().status);
    }

    private static String status(String body) throws Exception {
        return LegacySubscriptionApi.parse(body, ID).status;
    }

    /**
     * Expects parse to throw a Failure of kind "protocol", the kind used for replies that break
     * the expected form.
     */
    private static void protocol(String body) {
        try {
            LegacySubscriptionApi.parse(body, ID);
            fail(body);
        } catch (LegacySubscriptionApi.Failure failure) {
            assertEquals("protocol", failure.kind);
        }
    }

    @Test
    public void legacyApiBuildUrlAndParse() throws Exception {
        assertEquals("https://h.example/u.php?id=" + ID + "&format=json&_sc=ab-1",
                LegacySubscriptionApi.buildUrl("https://h.example/u.php", ID, "ab-1"));
        // Plain http, a base that already has a query, and a base with user info give "security".
        // An id not of the sc_ hex form gives "identity", and a nonce with a space gives
        // "protocol".
        String[][] refusals = {{"http://h.example/u.php", ID, "n"}, {"https://h.example/u.php?x=1", ID, "n"},
                {"https://u@h.example/", ID, "n"}, {"https://h.example/", "sc_ABC", "n"}, {"https://h.example/", ID, "a b"}};
        String[] kinds = {"security", "security", "security", "identity", "protocol"};
        for (int i = 0; i < refusals.length; i++) {
            try {
                LegacySubscriptionApi.buildUrl(refusals[i][0], refusals[i][1], refusals[i][2]);
                fail(refusals[i][0]);
            } catch (LegacySubscriptionApi.Failure failure) {
                assertEquals(kinds[i], failure.kind);
            }
        }

        // A bare number is read as days. A byte order mark and spaces are ignored, 0 means
        // inactive, 30 gives 30 days, and 3650001 is refused.
        assertEquals("inactive", status("\uFEFF 0 "));
        assertEquals(30, LegacySubscriptionApi.parse("30", ID).days);
        protocol("3650001");
        // A days value of 30.0 is accepted as whole, and active with a matching device_id gives
        // "active". The flags banned or expired, or an error with ok true or false, choose the
        // other statuses.
        assertEquals("active", status("{\"ok\":true,\"active\":true,\"days\":30.0,\"new_user\":true,\"device_id\":\"" + ID + "\"}"));
        assertEquals("banned", status("{\"ok\":true,\"active\":false,\"days\":0,\"banned\":true}"));
        assertEquals("expired", status("{\"ok\":true,\"active\":false,\"days\":0,\"expired\":true}"));
        assertEquals("maintenance", status("{\"ok\":false,\"active\":false,\"days\":0,\"error\":\"maintenance\"}"));
        assertEquals("server", status("{\"ok\":false,\"active\":false,\"days\":0}"));
        assertEquals("server", status("{\"ok\":true,\"active\":false,\"days\":0,\"error\":\"x\"}"));
        // Each of these is refused as protocol: a device_id for another device, active with 0
        // days, fractional days, both banned and expired, ok as a string, trailing text after the
        // JSON, maintenance together with new_user, and a plain word.
        protocol("{\"ok\":true,\"active\":false,\"days\":0,\"device_id\":\"sc_other\"}");
        protocol("{\"ok\":true,\"active\":true,\"days\":0}");
        protocol("{\"ok\":true,\"active\":true,\"days\":30.5}");
        protocol("{\"ok\":true,\"active\":false,\"days\":0,\"banned\":true,\"expired\":true}");
        protocol("{\"ok\":\"true\",\"active\":false,\"days\":0}");
        protocol("{\"ok\":true,\"active\":false,\"days\":0}x");
        protocol("{\"ok\":true,\"active\":false,\"days\":0,\"maintenance\":true,\"new_user\":true}");
        protocol("active");
    }

    @Test
    public void subscriptionProtocolDeviceId() throws Exception {
        // Each byte becomes two lower-case hex digits, with the leading zero kept.
        assertEquals("0fa5", SubscriptionProtocol.hex(new byte[]{0x0f, (byte) 0xa5}));
        String id = SubscriptionProtocol.deviceId("ir.dalvenor.securitycam", "5f2c9a1e7b3d4c60");
        assertTrue(id.matches("sc_[0-9a-f]{32}"));
        // The id is sc_ plus the first 32 hex digits of the SHA-256 of
        // "SecureCam-v1|package|androidId" in UTF-8. A null, an empty or one fixed android id is
        // refused.
        assertEquals("sc_" + SubscriptionProtocol.sha256(
                "SecureCam-v1|ir.dalvenor.securitycam|5f2c9a1e7b3d4c60".getBytes("UTF-8")).substring(0, 32), id);
        for (String bad : new String[]{null, "", "9774D56D682E549C"}) {
            try {
                SubscriptionProtocol.deviceId("ir.dalvenor.securitycam", bad);
                fail(bad);
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test
    public void smsPolicy() {
        // Persian digits become ASCII digits, and spaces and dashes are dropped. A plus sign is
        // allowed only in front, * and # are refused, 6 digits are too few and 16 too many.
        // Refusal is an empty string, not an exception.
        assertEquals("+989123456789", SmsPolicy.normalizeNumber("+۹۸ 912-345 6789"));
        assertEquals("", SmsPolicy.normalizeNumber("12+3456789"));
        assertEquals("", SmsPolicy.normalizeNumber("*123#"));
        assertEquals("", SmsPolicy.normalizeNumber("123456"));
        assertEquals("", SmsPolicy.normalizeNumber("1234567890123456"));
        assertEquals(30, SmsPolicy.minutes(30));
        // 30 is kept, while 7 comes back as 5.
        assertEquals(5, SmsPolicy.minutes(7));
        // Three true flags give 7, three low bits. ALL_MASK, 4095, covers twelve bits.
        assertEquals(7, SmsPolicy.visualMask(true, true, true));
        assertEquals(4095, SmsPolicy.ALL_MASK);
        // Event names are joined with the Persian comma after the fixed prefix, then a space and
        // the time. An impossible time such as 25:00 shows as --:--, and a mask bit above ALL_MASK
        // gives an empty message.
        assertEquals("دوربین حفاظتی:انسان،حرکت 22:05",
                SmsPolicy.message(SmsPolicy.Event.PERSON.bit | SmsPolicy.Event.MOTION.bit, "22:05"));
        assertEquals("دوربین حفاظتی:حرکت --:--", SmsPolicy.message(SmsPolicy.Event.MOTION.bit, "25:00"));
        assertEquals("", SmsPolicy.message(4096, "10:00"));
        String all = SmsPolicy.message(SmsPolicy.ALL_MASK, "10:00");
        // With every event named, the message must fit 70 characters, the length of one SMS in the
        // UCS-2 encoding that Persian text needs, and it no longer ends with the time.
        assertTrue(all, all.length() <= 70 && !all.endsWith("10:00"));
    }
}
