package net.lorletix.login.auth;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The per-player authentication state: who connected, from where, and how far they have got.
 */
public final class AuthState {

    public enum Stage {
        /** Premium check or account load is still resolving. */
        CHECKING,
        NEEDS_LOGIN,
        NEEDS_REGISTER,
        NEEDS_TWO_FACTOR,
        AUTHENTICATED
    }

    private final UUID uuid;
    private final String name;
    private final String address;
    private final long joinedAt;

    /**
     * A state starts in CHECKING, which pending() counts as not yet authenticated.
     */
    private volatile Stage stage = Stage.CHECKING;
    private volatile String accountKey;
    /** True when the connection carried a genuine Mojang session. */
    private volatile boolean premiumSession;
    /** True when the name belongs to a real Mojang account. */
    private volatile boolean premiumName;
    private volatile long lastPrompt;
    /** The id of the trusted device row this player is linked to. */
    private volatile long deviceId;
    private volatile boolean rememberable;

    /**
     * Only ever incremented here; nothing in this class resets it.
     */
    private volatile int guiAttempts;

    private final AtomicBoolean busy = new AtomicBoolean();

    public AuthState(UUID uuid, String name, String address, long joinedAt) {
        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.joinedAt = joinedAt;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    public long joinedAt() {
        return joinedAt;
    }

    public Stage stage() {
        return stage;
    }

    public void stage(Stage value) {
        this.stage = value;
    }

    public String accountKey() {
        return accountKey;
    }

    public void accountKey(String value) {
        this.accountKey = value;
    }

    public boolean premiumSession() {
        return premiumSession;
    }

    public void premiumSession(boolean value) {
        this.premiumSession = value;
    }

    public boolean premiumName() {
        return premiumName;
    }

    public void premiumName(boolean value) {
        this.premiumName = value;
    }

    public boolean authenticated() {
        return stage == Stage.AUTHENTICATED;
    }

    /**
     * True for every stage but AUTHENTICATED, including CHECKING, so a player whose checks are
     * still resolving is also pending.
     */
    public boolean pending() {
        return stage != Stage.AUTHENTICATED;
    }

    /**
     * Reserves the state for one job. Returns false when one is already running, so repeat
     * submissions are ignored instead of queuing up.
     */
    public boolean claim() {
        // Only the first of several concurrent callers gets true. Whoever claimed must call
        // release(), or every later claim keeps returning false.
        return busy.compareAndSet(false, true);
    }

    public void release() {
        // Clears the flag whether or not this caller was the one that claimed it.
        busy.set(false);
    }

    public boolean working() {
        return busy.get();
    }

    /**
     * True when at least {@code every} milliseconds have passed since the last prompt, in which case
     * the prompt time is updated to {@code now}.
     */
    public boolean promptDue(long now, long every) {
        // With every = 5000 and lastPrompt = 10000, now = 14000 is not due and now = 15000 is.
        if (now - lastPrompt < every) return false;
        this.lastPrompt = now;
        return true;
    }

    /** Records a prompt sent at {@code now}, so the next reminder comes a full interval after it. */
    public void prompted(long now) {
        this.lastPrompt = now;
    }

    public long deviceId() {
        return deviceId;
    }

    public void deviceId(long value) {
        this.deviceId = value;
    }

    public boolean rememberable() {
        return rememberable;
    }

    public void rememberable(boolean value) {
        this.rememberable = value;
    }

    public int guiAttempts() {
        return guiAttempts;
    }

    public void guiAttempt() {
        this.guiAttempts++;
    }

    /**
     * Example: joinedAt 1000 and now 4500 give 3500 ms.
     */
    public long waitingMillis(long now) {
        return now - joinedAt;
    }
}
