/*
 * Asks an HTTPS endpoint for a device's subscription state and turns the reply into a Reply with a
 * status string, a day count and a new-user flag. query builds the address with buildUrl and a
 * random nonce, reads a size- and time-bounded body through readLimited, then hands the text to
 * parse. Every error leaves these methods as a Failure whose kind is one of "identity",
 * "protocol", "security", "rate", "server" or "network". The reply may be either a bare day count
 * or a strict JSON object whose flags must agree with each other.
 */
package ir.dalvenor.nativecamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.json.JSONTokener;

final class LegacySubscriptionApi {
    /**
     * The status is one of "active", "inactive", "maintenance", "server", "banned" or "expired";
     * days is nonzero only for "active".
     */
    static final class Reply {
        final String status;
        final int days;
        final boolean newUser;

        Reply(String status, int days, boolean newUser) {
            this.status = status;
            this.days = days;
            this.newUser = newUser;
        }
    }

    /**
     * Carries a short kind string instead of a message so callers can branch on the category of
     * error.
     */
    static final class Failure extends Exception {
        final String kind;

        Failure(String kind) {
            super(kind);
            this.kind = kind;
        }
    }

    private static final int MAX_DAYS = 3650000;
    private static final int MAX_BODY = 16 * 1024;
    /**
     * 45 seconds measured from the start of query, so the connect time and every read share this
     * single budget.
     */
    private static final long READ_DEADLINE_NANOS = 45_000_000_000L;

    private LegacySubscriptionApi() {}

    /**
     * The device id must be "sc_" followed by 32 lowercase hex digits, and the nonce must be 1 to
     * 80 letters, digits or dashes; otherwise the Failure is thrown before the endpoint is even
     * parsed.
     */
    static String buildUrl(String apiEndpoint, String deviceId, String nonce) throws Failure {
        try {
            if (deviceId == null || !deviceId.matches("sc_[0-9a-f]{32}"))
                throw new Failure("identity");
            if (nonce == null || !nonce.matches("[A-Za-z0-9-]{1,80}")) {
                throw new Failure("protocol");
            }
            URL url = new URL(apiEndpoint);
            // The endpoint must not already carry a query or fragment, because the parameters are
            // appended with a bare "?".
            if (!"https".equalsIgnoreCase(url.getProtocol())
                    || url.getHost().isEmpty()
                    || url.getUserInfo() != null
                    || url.getQuery() != null
                    || url.getRef() != null) {
                throw new Failure("security");
            }
            return apiEndpoint + "?id=" + URLEncoder.encode(deviceId, "UTF-8")
                    + "&format=json&_sc=" + URLEncoder.encode(nonce, "UTF-8");
        } catch (Failure failure) {
            // Failures raised above keep their kind; anything else, such as a malformed URL, is
            // reported as "security".
            throw failure;
        } catch (Exception failure) {
            throw new Failure("security");
        }
    }

    static Reply query(String apiEndpoint, String deviceId) throws Failure {
        // The start time is taken before connecting and passed to readLimited, which checks the
        // whole elapsed time.
        long start = System.nanoTime();
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(buildUrl(apiEndpoint, deviceId,
                    UUID.randomUUID().toString()));
            // The cast holds because buildUrl has already rejected any scheme other than https.
            connection = (HttpsURLConnection) url.openConnection();
            // With redirects disabled, a 3xx arrives here as a status code and is mapped to
            // "protocol" below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json, text/plain");
            // Bypass intermediary and Android HTTP caches for entitlement.
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
            int code = connection.getResponseCode();
            // 429 is tested first, so it becomes "rate" instead of falling into the general
            // "server" range.
            if (code == 429) {
                throw new Failure("rate");
            }
            if (code < 200 || code >= 300) {
                throw new Failure(code >= 300 && code < 400
                        ? "protocol" : "server");
            }
            try (InputStream stream = connection.getInputStream()) {
                return parse(new String(readLimited(stream, start), SubscriptionProtocol.UTF8), deviceId);
            }
        } catch (Failure failure) {
            throw failure;
        } catch (SSLException failure) {
            throw new Failure("security");
        } catch (IOException failure) {
            throw new Failure("network");
        } catch (SecurityException failure) {
            throw new Failure("security");
        } catch (Exception failure) {
            throw new Failure("server");
        } finally {
            // Runs on every path, including the successful return from inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] readLimited(InputStream stream, long start) throws IOException, Failure {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int total = 0;
        // The 12s setting remains the idle-read timeout; this separate
        // ceiling prevents a trickling peer from retaining the worker forever.
        while (System.nanoTime() - start <= READ_DEADLINE_NANOS) {
            int read = stream.read(buffer);
            // Even a clean end of stream fails as "network" if it arrives after the deadline.
            if (read == -1) {
                if (System.nanoTime() - start > READ_DEADLINE_NANOS) {
                    throw new Failure("network");
                }
                return byteOutput.toByteArray();
            }
            total += read;
            // The size is checked before writing, so the buffer never holds more than MAX_BODY
            // bytes; the 16385th byte aborts the read.
            if (total > MAX_BODY) throw new Failure("protocol");
            byteOutput.write(buffer, 0, read);
        }
        throw new Failure("network");
    }

    static Reply parse(String body, String deviceId) throws Failure {
        if (body == null) throw new Failure("protocol");
        String text = body.trim();
        // A leading byte order mark is removed, and trimming is repeated in case whitespace
        // followed it.
        if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        // Bare digits are the older reply form: "0" becomes inactive, "30" becomes active for 30
        // days, and a ten-digit value above MAX_DAYS is rejected.
        if (text.matches("[0-9]{1,10}")) {
            try {
                long legacyDays = Long.parseLong(text);
                if (legacyDays > MAX_DAYS) throw new Failure("protocol");
                return legacyDays == 0
                        ? new Reply("inactive", 0, false)
                        : new Reply("active", (int) legacyDays, false);
            } catch (NumberFormatException failure) {
                throw new Failure("protocol");
            }
        }
        if (!text.startsWith("{")) throw new Failure("protocol");
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object parsedValue = tokener.nextValue();
            // nextClean returns '\0' only at end of input, so trailing text such as "{}x" or a
            // second value is rejected.
            if (!(parsedValue instanceof JSONObject)
                    || tokener.nextClean() != '\0') {
                throw new Failure("protocol");
            }
            JSONObject payload = (JSONObject) parsedValue;
            boolean ok = requiredBoolean(payload, "ok");
            boolean active = requiredBoolean(payload, "active");
            int days = requiredDays(payload);
            boolean maintenance = optionalBoolean(payload, "maintenance");
            boolean banned = optionalBoolean(payload, "banned");
            boolean expired = optionalBoolean(payload, "expired");
            boolean newUser = optionalBoolean(payload, "new_user");
            String error = optionalString(payload, "error");
            // The device_id echo is optional, but when present it must be a string equal to the id
            // that was queried.
            if (payload.has("device_id")) {
                Object echoed = payload.opt("device_id");
                if (!(echoed instanceof String) || !echoed.equals(deviceId)) {
                    throw new Failure("protocol");
                }
            }
            // Maintenance outranks ok and active, and must arrive with days 0 and every other flag
            // off.
            if (maintenance || "maintenance".equals(error)) {
                if (active || days != 0 || banned || expired || newUser) {
                    throw new Failure("protocol");
                }
                return new Reply("maintenance", 0, false);
            }
            // Any reply with ok false is reported as "server" once maintenance has been ruled out.
            if (!ok) return new Reply("server", 0, false);
            if (active) {
                // An active reply needs at least one day and no banned, expired or error values.
                if (days < 1 || banned || expired || !error.isEmpty()) {
                    throw new Failure("protocol");
                }
                return new Reply("active", days, newUser);
            }
            // An inactive reply must have zero days and no new-user flag, and may not be both
            // banned and expired.
            if (days != 0 || newUser || (banned && expired)) {
                throw new Failure("protocol");
            }
            // Error messages from the server are not interpreted or shown.
            if (!error.isEmpty()) return new Reply("server", 0, false);
            // At most one of banned and expired can be true here, so the order only decides which
            // status is returned.
            String status = banned ? "banned" : (expired ? "expired" : "inactive");
            return new Reply(status, 0, false);
        } catch (Failure failure) {
            throw failure;
        } catch (Exception failure) {
            throw new Failure("protocol");
        }
    }

    private static boolean requiredBoolean(JSONObject payload, String field) throws Failure {
        // opt yields null for an absent key, and null fails the Boolean test, so a missing
        // required field is a "protocol" Failure.
        Object value = payload.opt(field);
        if (!(value instanceof Boolean)) throw new Failure("protocol");
        return (Boolean) value;
    }

    private static boolean optionalBoolean(JSONObject payload, String field) throws Failure {
        // An absent field means false, but one present with another type, such as the string
        // "true", is still rejected.
        if (!payload.has(field)) return false;
        return requiredBoolean(payload, field);
    }

    private static String optionalString(JSONObject payload, String field) throws Failure {
        if (!payload.has(field)) return "";
        Object value = payload.opt(field);
        if (!(value instanceof String)) throw new Failure("protocol");
        return (String) value;
    }

    private static int requiredDays(JSONObject payload) throws Failure {
        Object value = payload.opt("days");
        if (!(value instanceof Number)) throw new Failure("protocol");
        double days = ((Number) value).doubleValue();
        // Whole numbers from 0 to MAX_DAYS pass, so 30.0 becomes 30 and 30.5 or -1 fail; the range
        // keeps the int cast from overflowing.
        if (Double.isNaN(days) || Double.isInfinite(days)
                || days < 0 || days > MAX_DAYS || days != Math.floor(days)) {
            throw new Failure("protocol");
        }
        return (int) days;
    }
}
