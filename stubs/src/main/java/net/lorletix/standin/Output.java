// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import java.util.ArrayList;
import java.util.List;

/** Every line the server shows, kept in order; thread-safe. Echoed to standard output when asked. */
final class Output {

    private final List<String> lines = new ArrayList<>();
    private volatile boolean echo;

    void echo(boolean value) {
        this.echo = value;
    }

    /** Adds one line per line of {@code text}, each with {@code prefix} in front. */
    synchronized void line(String prefix, String text) {
        for (String part : text.split("\n", -1)) {
            String line = prefix + part;
            lines.add(line);
            if (echo) {
                System.out.println(line);
            }
        }
    }

    synchronized int size() {
        return lines.size();
    }

    synchronized List<String> since(int index) {
        return new ArrayList<>(lines.subList(Math.min(index, lines.size()), lines.size()));
    }
}
