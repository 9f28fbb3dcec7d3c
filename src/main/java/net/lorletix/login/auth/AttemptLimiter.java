/*
 * Tracks wrong-password counts in two in-memory maps, one keyed by address and one by lowered
 * name, and turns them into a verdict on the next attempt. fail bumps both buckets and returns
 * either a backoff wait that doubles per failure or, once failures reach lockAfter, a lock placed
 * on both buckets. check reads both buckets and returns the longer refusal, and success clears
 * both. Failures older than the window are ignored by check and restart the count on the next
 * failure. Every method that touches the maps is synchronized on the limiter, since Bucket fields
 * are plain and changed in place.
 */
package net.lorletix.login.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Counts wrong passwords by address and by name, with backoff and a temporary lock. Memory only. */
public final class AttemptLimiter {

    /** The verdict for one attempt. */
    public record Verdict(boolean allowed, long waitMillis, int failures, boolean locked) {
        /**
         * Shared verdict for a key with no bucket or with an expired window: allowed, with no wait
         * and no failures.
         */
        static final Verdict FREE = new Verdict(true, 0L, 0, false);

        /**
         * True only for a lock. A backoff wait also has allowed set to false, but it is not a
         * block.
         */
        public boolean blocked() {
            return !allowed && locked;
        }
    }

    /**
     * Mutable counters for one key, changed only inside synchronized methods.
     */
    private static final class Bucket {
        int failures;
        long lastFailure;
        long blockedUntil;
    }

    private final Map<String, Bucket> byAddress = new ConcurrentHashMap<>();
    private final Map<String, Bucket> byName = new ConcurrentHashMap<>();

    private final int maxAttempts;
    private final long windowMillis;
    private final long backoffBase;
    private final long backoffMax;
    private final int lockAfter;
    private final long lockMillis;

    public AttemptLimiter(int maxAttempts, long windowMillis, long backoffBase, long backoffMax,
                          int lockAfter, long lockMillis) {
        // Settings are clamped: at least one attempt, a window and lock of at least 1000 ms, a
        // ceiling no lower than the base, and lockAfter no lower than maxAttempts. For example,
        // lockAfter 2 with maxAttempts 5 becomes 5.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.windowMillis = Math.max(1000, windowMillis);
        this.backoffBase = Math.max(0, backoffBase);
        this.backoffMax = Math.max(this.backoffBase, backoffMax);
        this.lockAfter = Math.max(this.maxAttempts, lockAfter);
        this.lockMillis = Math.max(1000, lockMillis);
    }

    public int maxAttempts() {
        return maxAttempts;
    }

    /** True when the given settings match what this limiter was built with. */
    public boolean sameSettings(int maxAttempts, long windowMillis, long backoffBase,
                                long backoffMax, int lockAfter, long lockMillis) {
        // Applies the same clamps as the constructor, so raw settings that clamp to the current
        // values count as the same.
        return this.maxAttempts == Math.max(1, maxAttempts)
                && this.windowMillis == Math.max(1000, windowMillis)
                && this.backoffBase == Math.max(0, backoffBase)
                && this.backoffMax == Math.max(this.backoffBase, backoffMax)
                && this.lockAfter == Math.max(this.maxAttempts, lockAfter)
                && this.lockMillis == Math.max(1000, lockMillis);
    }

    public int lockAfter() {
        return lockAfter;
    }

    /** May this attempt through now. The longest wait wins. */
    public synchronized Verdict check(String address, String nameLower, long now) {
        Verdict fromAddress = verdict(byAddress.get(key(address)), now);
        Verdict fromName = verdict(byName.get(key(nameLower)), now);
        // Only refusals compete. Between two refusals the longer wait wins, and on a tie the
        // address verdict is kept.
        Verdict worse = fromAddress.allowed() ? null : fromAddress;
        if (!fromName.allowed() && (worse == null || fromName.waitMillis() > worse.waitMillis())) {
            worse = fromName;
        }
        if (worse != null) {
            return worse;
        }
        // When both are allowed, the larger failure count is reported: address 2 and name 4 gives
        // 4.
        int failures = Math.max(fromAddress.failures(), fromName.failures());
        return failures == 0 ? Verdict.FREE : new Verdict(true, 0L, failures, false);
    }

    /** Count a wrong password. Returns the verdict for the next attempt. */
    public synchronized Verdict fail(String address, String nameLower, long now) {
        // Both buckets are counted on every failure, and the lock decision uses the larger of the
        // two counts.
        Bucket addressBucket = touch(byAddress, key(address), now);
        Bucket nameBucket = touch(byName, key(nameLower), now);
        int failures = Math.max(addressBucket.failures, nameBucket.failures);
        // With lockAfter 5, the fifth failure on either key locks both buckets. Math.max keeps any
        // existing lock that ends later.
        boolean locking = failures >= lockAfter;
        if (locking) {
            addressBucket.blockedUntil = Math.max(addressBucket.blockedUntil, now + lockMillis);
            nameBucket.blockedUntil = Math.max(nameBucket.blockedUntil, now + lockMillis);
            return new Verdict(false, lockMillis, failures, true);
        }
        // Below the lock threshold, the wait is the backoff for the new count. With base 1000 and
        // 3 failures, that is 4000 ms, capped at backoffMax.
        return new Verdict(false, waitAfter(failures), failures, false);
    }

    /** A successful login clears both counters. */
    public synchronized void success(String address, String nameLower) {
        byAddress.remove(key(address));
        byName.remove(key(nameLower));
    }

    public synchronized void clearName(String nameLower) {
        byName.remove(key(nameLower));
    }

    public synchronized void clearAddress(String address) {
        byAddress.remove(key(address));
    }

    public synchronized void clearAll() {
        byAddress.clear();
        byName.clear();
    }

    /** Wrong password count for a name. */
    public synchronized int failuresOfName(String nameLower) {
        Bucket bucket = byName.get(key(nameLower));
        return bucket == null ? 0 : bucket.failures;
    }

    public synchronized int failuresOfAddress(String address) {
        Bucket bucket = byAddress.get(key(address));
        return bucket == null ? 0 : bucket.failures;
    }

    /** Wait time that grows with the failure count and stops at the ceiling. */
    public long waitAfter(int failures) {
        if (failures <= 0 || backoffBase <= 0) {
            return 0L;
        }
        // Each further failure doubles the wait: 1 failure gives base, 2 gives twice base. The
        // shift count is capped at 30.
        long wait = backoffBase << Math.min(30, failures - 1);
        return Math.min(backoffMax, wait);
    }

    /** Drops buckets that are no longer blocked and have been quiet for a whole window. */
    public synchronized void purge(long now) {
        purge(byAddress, now);
        purge(byName, now);
    }

    public synchronized int trackedAddresses() {
        return byAddress.size();
    }

    public synchronized int trackedNames() {
        return byName.size();
    }

    public synchronized List<String> addressesWithAtLeast(int failures) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Bucket> entry : byAddress.entrySet()) {
            if (entry.getValue().failures >= failures) {
                out.add(entry.getKey());
            }
        }
        return out;
    }

    private void purge(Map<String, Bucket> map, long now) {
        map.entrySet().removeIf(entry -> {
            Bucket bucket = entry.getValue();
            // A bucket is dropped only when its lock has ended and its last failure is more than a
            // window old, so active locks survive a purge.
            return bucket.blockedUntil <= now && now - bucket.lastFailure > windowMillis;
        });
    }

    private Bucket touch(Map<String, Bucket> map, String key, long now) {
        Bucket bucket = map.computeIfAbsent(key, ignored -> new Bucket());
        // A failure after a quiet gap longer than the window starts the count again at 1. Any
        // earlier blockedUntil is left as it is.
        if (now - bucket.lastFailure > windowMillis) {
            bucket.failures = 0;
        }
        bucket.failures++;
        bucket.lastFailure = now;
        return bucket;
    }

    private Verdict verdict(Bucket bucket, long now) {
        if (bucket == null) {
            return Verdict.FREE;
        }
        // A lock takes precedence over the window check, so it still holds after the failures have
        // aged out.
        if (bucket.blockedUntil > now) {
            return new Verdict(false, bucket.blockedUntil - now, bucket.failures, true);
        }
        if (now - bucket.lastFailure > windowMillis) {
            return Verdict.FREE;
        }
        long wait = waitAfter(bucket.failures);
        // The wait is measured from the last failure. With base 1000, 2 failures and the last at
        // 10000, attempts are refused until 12000.
        long freeAt = bucket.lastFailure + wait;
        if (freeAt > now) {
            return new Verdict(false, freeAt - now, bucket.failures, false);
        }
        return new Verdict(true, 0L, bucket.failures, false);
    }

    /**
     * Values are lowered so keys match without regard to case. Every null maps to the single key
     * "?", so all null values share one bucket.
     */
    private static String key(String value) {
        return value == null ? "?" : value.toLowerCase(Locale.ROOT);
    }
}
