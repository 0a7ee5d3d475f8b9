/*
 * Keeps the latest subscription check and the latest one carrying a definite server verdict, both
 * under one lock, and computes the lease window. Times are elapsed-clock milliseconds, and a
 * deadline of 0 means no lease.
 */
package ir.dalvenor.nativecamera;

final class SubscriptionState {
    static final long POLL_MS = 120_000L;
    static final long LEASE_MS = 300_000L;
    static final long START_FRESH_MS = 30_000L;

    static class Snapshot {
        final String status;
        final String id;
        final boolean newUser;
        final int days;
        final long expiresElapsed;
        final long verifiedElapsed;

        Snapshot(String status, String id, boolean newUser, int days,
                long expiresElapsed, long verifiedElapsed) {
            this.status = status;
            this.id = id == null ? "" : id;
            this.newUser = newUser;
            this.days = days;
            this.expiresElapsed = expiresElapsed;
            this.verifiedElapsed = verifiedElapsed;
        }

        /**
         * The window is half-open: with verification at 1000 and expiry at 301000, a now of 301000
         * is already inactive.
         */
        boolean activeAt(long now) {
            return "active".equals(status) && now >= verifiedElapsed && now < expiresElapsed;
        }

        long remainingAt(long now) {
            return activeAt(now) ? expiresElapsed - now : 0L;
        }
    }

    private Snapshot lastAuthoritative;
    private Snapshot lastCheck;

    /**
     * Every snapshot replaces lastCheck. Only active, inactive, expired or banned replace
     * lastAuthoritative, so an error keeps the previous verdict.
     */
    synchronized void record(Snapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("null result");
        }
        lastCheck = snapshot;
        if ("active".equals(snapshot.status) || "inactive".equals(snapshot.status)
                || "expired".equals(snapshot.status) || "banned".equals(snapshot.status)) {
            lastAuthoritative = snapshot;
        }
    }

    synchronized Snapshot current() {
        return lastAuthoritative;
    }

    /**
     * True only when the newest check was itself the authoritative one, is active now, and was
     * verified at most 30 seconds ago.
     */
    synchronized boolean freshStart(long now) {
        Snapshot snapshot = lastAuthoritative;
        return snapshot != null && snapshot == lastCheck && snapshot.activeAt(now)
                && now - snapshot.verifiedElapsed <= START_FRESH_MS;
    }

    /**
     * With a start of 10000 and a reply at 12000, the deadline is 310000. A reply at 310000 or
     * later, or negative or reversed times, yield 0.
     */
    static long leaseDeadline(long requestStarted, long responseReceived) {
        // Guard against overflow when adding the lease length
        if (requestStarted < 0L || responseReceived < requestStarted
                || requestStarted > Long.MAX_VALUE - LEASE_MS) {
            return 0L;
        }
        long deadline = requestStarted + LEASE_MS;
        return responseReceived < deadline ? deadline : 0L;
    }
}
