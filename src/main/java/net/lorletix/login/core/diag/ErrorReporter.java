package net.lorletix.login.core.diag;

import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs unexpected failures under a short id, which players and staff see in place of the stack
 * trace: whoever reads the console finds the matching entry by that id.
 */
public final class ErrorReporter {

    private final Logger logger;

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs a failure with its stack trace.
     *
     * @param failure what went wrong
     * @param what    what was being done, in a few words
     * @return the id of the log entry, six hex characters
     */
    public String report(Throwable failure, String what) {
        String id = String.format("%06x", ThreadLocalRandom.current().nextInt(0x1000000));
        logger.log(Level.SEVERE, "Errore " + id + " durante: " + what, failure);
        return id;
    }

    /**
     * Logs a one-line warning for something odd that is not a failure.
     *
     * @param kind the area it concerns, such as "limbo"
     * @param text what happened
     */
    public void note(String kind, String text) {
        logger.warning("[" + kind + "] " + text);
    }
}
