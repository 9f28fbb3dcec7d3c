// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration;

/** Text that is not a valid configuration. */
public class InvalidConfigurationException extends Exception {

    /** With a reason. */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
