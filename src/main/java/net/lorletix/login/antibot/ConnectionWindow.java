package net.lorletix.login.antibot;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Una finestra mobile di tempo con dentro gli istanti delle connessioni recenti;
 * via via che invecchiano si buttano via. Serve a {@link AntiBotService} per sapere
 * quante connessioni sono arrivate negli ultimi tot millisecondi.
 *
 * <p>Il numero di istanti tenuti in memoria ha un tetto, così la finestra non
 * cresce senza limite quando il traffico sale.
 */
public final class ConnectionWindow {

    private final Deque<Long> times = new ArrayDeque<>();
    private final long windowMillis;
    private final int capacity;

    public ConnectionWindow(long windowMillis, int capacity) {
        // The window is at least 100 ms and capacity at least 16, whatever is passed in.
        this.windowMillis = Math.max(100, windowMillis);
        this.capacity = Math.max(16, capacity);
    }

    /** Aggiunge una connessione e restituisce quante ce ne sono adesso nella finestra. */
    public synchronized int add(long now) {
        // Only the front is trimmed, so times are expected in non-decreasing order. An older time
        // queued behind a newer one waits until those ahead of it leave.
        times.addLast(now);
        // Trimming happens after the insert, so the returned size includes this connection. An
        // entry exactly windowMillis old stays, because the comparison is strict.
        trim(now);
        return times.size();
    }

    public synchronized int count(long now) {
        trim(now);
        return times.size();
    }

    /*
     * Toglie quelle uscite dalla finestra e, oltre il tetto di capienza,
     * le più vecchie.
     */
    private void trim(long now) {
        while (!times.isEmpty() && now - times.peekFirst() > windowMillis) times.removeFirst();
        while (times.size() > capacity) times.removeFirst();
    }

    public synchronized void clear() {
        times.clear();
    }

    public long windowMillis() {
        return windowMillis;
    }
}
