/*
 * Holds the fixed rules behind SMS alerts. It turns a typed phone number into a plain digit
 * string, snaps an interval to one of the allowed minute values, builds an event bit mask, and
 * writes a one-part alert text from a mask and a clock. Events are bit flags, so a mask is an OR
 * of Event.bit values, and message walks Event.values() in declaration order to list the set ones.
 */
package ir.dalvenor.nativecamera;

final class SmsPolicy {
    static final int[] INTERVALS = {1,5,10,15,30,60};
    static final int DEFAULT_MINUTES = 5;
    static final long COALESCE_MS = 2_000L;
    /**
     * Equals 4095 for the twelve events. It matches the declared bits only because each constant's
     * bit is 1 shifted by its ordinal, so a new constant must keep that pattern.
     */
    static final int ALL_MASK = (1 << Event.values().length) - 1;

    private SmsPolicy() {
    }

    /**
     * Any rejected input returns an empty string. Each Unicode decimal digit becomes its ASCII
     * digit, so "+۹۸ 912-345 6789" gives "+989123456789" with 12 digits. A plus is kept only
     * before the first kept character, separators are dropped, and any other character rejects the
     * whole number.
     */
    static String normalizeNumber(String raw) {
        if (raw == null) {
            return "";
        }
        int digits = 0;
        boolean plusUsed = false;
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < raw.length();) {
            int codePoint = raw.codePointAt(index);
            index += Character.charCount(codePoint);
            int nativeDigit = Character.digit(codePoint, 10);
            if (nativeDigit >= 0 && nativeDigit <= 9) {
                result.append((char) ('0' + nativeDigit));
                digits++;
            } else if (codePoint == '+' && result.length() == 0 && !plusUsed) {
                result.append('+');
                plusUsed = true;
            } else if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)
                    || codePoint == '-' || codePoint == '(' || codePoint == ')' || codePoint == '.') {
                continue;
            } else {
                return "";
            }
        }
        // The count excludes the plus sign, so only seven to fifteen digits pass.
        if (digits < 7 || digits > 15) {
            return "";
        }
        return result.toString();
    }

    /**
     * Any value not in INTERVALS falls back to five, so 7 or 0 both give 5.
     */
    static int minutes(int value) {
        for (int interval : INTERVALS) {
            if (interval == value) {
                return value;
            }
        }
        return DEFAULT_MINUTES;
    }

    /**
     * Sets only the PERSON, ANIMAL and FACE bits, so with all three true the mask is 7.
     */
    static int visualMask(boolean person, boolean animal, boolean face) {
        int mask = 0;
        if (person) {
            mask |= Event.PERSON.bit;
        }
        if (animal) {
            mask |= Event.ANIMAL.bit;
        }
        if (face) {
            mask |= Event.FACE.bit;
        }
        return mask;
    }

    static String message(int requestedMask, String clock) {
        // Bits outside ALL_MASK are dropped first, so a mask of 4096 alone yields an empty string.
        int mask = requestedMask & ALL_MASK;
        if (mask == 0) {
            return "";
        }
        StringBuilder names = new StringBuilder("دوربین حفاظتی:");
        for (Event event : Event.values()) {
            if ((mask & event.bit) != 0) {
                // The fixed prefix is 14 characters long. A longer builder means a label is
                // already present, so a separator goes first.
                if (names.length() > 14) {
                    names.append('،');
                }
                names.append(event.shortLabel);
            }
        }
        // Any clock that is not in 24-hour HH:mm form, including null, is shown as --:--.
        String safeClock = clock == null ? "" : clock;
        if (!safeClock.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            safeClock = "--:--";
        }
        // If the names plus the clock exceed 70 characters, the clock is dropped entirely. The
        // steps below run only while the label text alone is still over 70.
        if (names.length() + 1 + safeClock.length() <= 70) {
            return names.append(' ').append(safeClock).toString();
        }
        // Shorten step by step so the text still fits in a single SMS part
        if (names.length() > 70) {
            // Swaps the 14-character prefix for a 7-character one, which the later replace over
            // 0..7 relies on.
            names.replace(0, 14, "حفاظتی:");
        }
        if (names.length() > 70) {
            int index = names.indexOf("انسان");
            if (index >= 0) {
                names.replace(index, index + 5, "فرد");
            }
        }
        if (names.length() > 70) {
            names.replace(0, 7, "امن:");
        }
        if (names.length() > 70) {
            throw new IllegalStateException("SMS event labels exceed one part");
        }
        return names.toString();
    }

    static String testMessage() {
        return "دوربین حفاظتی: این یک پیامک آزمایشی است.";
    }

    enum Event {
        PERSON(1, "person", "تشخیص انسان", "انسان"),
        ANIMAL(2, "animal", "تشخیص حیوان", "حیوان"),
        FACE(4, "face", "تشخیص چهره", "چهره"),
        MOTION(8, "motion", "تشخیص حرکت", "حرکت"),
        SCENE_LIGHT(16, "scene_light", "تغییر نور تصویر", "نور"),
        SENSOR_LIGHT(32, "sensor_light", "تغییر نور حسگر", "حسگر"),
        START(64, "start", "شروع موفق پایش", "شروع"),
        STOP(128, "stop", "توقف پایش", "توقف"),
        RECORDING(256, "recording", "شروع ضبط فیلم", "ضبط"),
        CAMERA(512, "camera", "خطای دوربین یا پایش", "دوربین!"),
        STORAGE(1024, "storage", "خطای ذخیره\u200cسازی و فایل", "حافظه!"),
        SUBSCRIPTION(2048, "subscription", "خطای بررسی یا اعتبار اشتراک", "اشتراک!");

        final int bit;
        final String key;
        final String title;
        final String shortLabel;

        Event(int bit, String key, String title, String shortLabel) {
            this.bit = bit;
            this.key = key;
            this.title = title;
            this.shortLabel = shortLabel;
        }
    }
}
