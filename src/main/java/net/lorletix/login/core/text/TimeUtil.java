package net.lorletix.login.core.text;

import java.time.Duration;
import java.util.Locale;

/**
 * Parsing and formatting of time values in the configuration.
 *
 * <p>Values can be written as a bare number or with short units:
 * "90", "3m20s" or "1m30s". A bare number is seconds.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Reads a duration such as "90", "3m", "2h", "1m30s" or "500ms".
     *
     * <p>Empty values and units it does not understand yield
     * <code>null</code>, so the caller decides the default.
     *
     * @param text time string in the configuration
     * @return the parsed duration or <code>null</code> when it is not valid
     */
    public static Duration parse(String text) {
        if (text == null) {
            return null;
        }
        // Spaces are removed and case is folded with Locale.ROOT, so "1M 30S" reads as "1m30s"
        // under any default locale.
        String cleaned = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (cleaned.isEmpty()) {
            return null;
        }
        // These words give a zero duration rather than null, so the caller can tell "off" apart
        // from an invalid value.
        if (cleaned.equals("0") || cleaned.equals("none") || cleaned.equals("never")) {
            return Duration.ZERO;
        }
        // Bare number: seconds.
        try {
            // Fractions are allowed, so "1.5" gives 1500 ms. Anything under a millisecond is cut
            // off. Java would also read "2d" (two days here) and "2f" as numbers, through its
            // double and float suffixes, so only digits and a dot count as a bare number.
            if (!cleaned.matches("-?[0-9.]+")) {
                throw new NumberFormatException(cleaned);
            }
            double seconds = Double.parseDouble(cleaned);
            return Duration.ofMillis((long) (seconds * 1000));
        } catch (NumberFormatException notPlain) {
            // Not a bare number: it is parsed unit by unit below.
        }

        long totalMillis = 0;
        long pending = 0;
        boolean haveDigit = false;
        boolean anyUnit = false;
        for (int index = 0; index < cleaned.length(); index++) {
            char character = cleaned.charAt(index);
            if (character >= '0' && character <= '9') {
                pending = pending * 10 + (character - '0');
                haveDigit = true;
                continue;
            }
            // A unit must follow a number. "m5" and "1mm" are rejected here.
            if (!haveDigit) {
                return null;
            }
            long factor = -1;
            // "ms" is tested before a lone 'm', so "500ms" is 500 milliseconds rather than 500
            // minutes followed by a stray 's'.
            if (character == 'm' && index + 1 < cleaned.length() && cleaned.charAt(index + 1) == 's') {
                factor = 1;
                // Skips the 's' of "ms" so it is not read as a unit of its own.
                index++;
            } else {
                switch (character) {
                    case 'd' -> factor = 86_400_000L;
                    case 'h' -> factor = 3_600_000L;
                    case 'm' -> factor = 60_000L;
                    case 's' -> factor = 1000L;
                    // Ticks are 50 ms each, so "20t" is 1000 ms.
                    case 't' -> factor = 50L;
                    case 'w' -> factor = 604_800_000L;
                    default -> factor = -1;
                }
            }
            if (factor < 0) {
                return null;
            }
            // "1m30s" adds 60000 and then 30000, giving 90000 ms.
            totalMillis += pending * factor;
            pending = 0;
            haveDigit = false;
            anyUnit = true;
        }
        // "1m30" also gives 90000 ms.
        if (haveDigit) {
            // A trailing number with no unit reads as seconds.
            totalMillis += pending * 1000;
        }
        // A zero total with a unit, such as "0m", is still returned as a zero duration.
        if (!anyUnit && totalMillis <= 0) {
            return null;
        }
        return Duration.ofMillis(totalMillis);
    }

    /**
     * Reads a duration as milliseconds, with a fallback for invalid values.
     *
     * @param text     time string
     * @param fallback millis to return when the text is invalid
     * @return the parsed duration in milliseconds
     */
    public static long millis(String text, long fallback) {
        Duration duration = parse(text);
        // "none" returns 0 here, not the fallback.
        return duration == null ? fallback : duration.toMillis();
    }

    /**
     * Reads a duration as server ticks (1 tick = 50 ms), with a fallback.
     *
     * @param text     time string
     * @param fallback ticks to return when the text is invalid
     * @return the parsed duration in ticks
     */
    public static long ticks(String text, long fallback) {
        Duration duration = parse(text);
        // There is always at least one tick, even for a zero duration. "120ms" truncates to 2
        // ticks.
        return duration == null ? fallback : Math.max(1, duration.toMillis() / 50L);
    }

    /**
     * Formats milliseconds as a readable string in mixed units, e.g. "2h 15m 30s".
     *
     * @param millis     duration to format
     * @param dayUnit    unit label for days
     * @param hourUnit   unit label for hours
     * @param minuteUnit unit label for minutes
     * @param secondUnit unit label for seconds
     * @return the readable duration
     */
    public static String format(long millis, String dayUnit, String hourUnit, String minuteUnit, String secondUnit) {
        // Zero and negative values both print as zero seconds.
        if (millis <= 0) {
            return "0" + secondUnit;
        }
        // Leftover milliseconds are dropped, so 1999 ms prints as "1s". 8130000 ms is 8130 s,
        // which prints as "2h 15m 30s".
        long total = millis / 1000;
        long days = total / 86_400;
        long hours = (total % 86_400) / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;

        StringBuilder result = new StringBuilder();
        if (days > 0) {
            result.append(days).append(dayUnit).append(' ');
        }
        if (hours > 0) {
            result.append(hours).append(hourUnit).append(' ');
        }
        if (minutes > 0) {
            result.append(minutes).append(minuteUnit).append(' ');
        }
        // Zero seconds are printed only when nothing else was, so 3600000 ms prints "1h", not "1h
        // 0s".
        if (seconds > 0 || result.isEmpty()) {
            result.append(seconds).append(secondUnit);
        }
        // Removes the space left after the last unit when seconds are omitted.
        return result.toString().trim();
    }

    /**
     * Formats milliseconds as a compact clock, e.g. "1:05" or "1:05:30".
     *
     * @param millis duration to render
     * @return the clock time
     */
    public static String clock(long millis) {
        // Negative values clamp to "0:00". Minutes are padded only when hours are shown: 65000 ms
        // is "1:05" and 3930000 ms is "1:05:30".
        long total = Math.max(0, millis) / 1000;
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
