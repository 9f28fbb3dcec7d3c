package net.lorletix.login.core.text;

/**
 * Markup for clickable lines, to be turned into a message by {@link MessageService#parse(String)}.
 */
public final class Buttons {

    private Buttons() {
    }

    /**
     * A label that runs a command when clicked.
     *
     * @param label   what the player sees, with {@code &} colour codes
     * @param command the command to run, with its leading slash
     * @param tip     text shown on hover, with colour codes, or null for none
     * @return markup for {@link MessageService#parse(String)}
     */
    public static String run(String label, String command, String tip) {
        return "<click:run_command:'" + literal(command) + "'>" + hover(label, tip) + "</click>";
    }

    /**
     * A label that copies a value to the clipboard when clicked.
     *
     * @param label what the player sees, with {@code &} colour codes
     * @param value the text to copy
     * @param tip   text shown on hover, with colour codes, or null for none
     * @return markup for {@link MessageService#parse(String)}
     */
    public static String copy(String label, String value, String tip) {
        return "<click:copy_to_clipboard:'" + literal(value) + "'>" + hover(label, tip) + "</click>";
    }

    private static String hover(String label, String tip) {
        if (tip == null) {
            return label;
        }
        // The tip is markup of its own, so only its quotes are escaped: Italian tips are full of
        // apostrophes, and an unescaped one would end the argument early.
        return "<hover:show_text:'" + tip.replace("'", "\\'") + "'>" + label + "</hover>";
    }

    /**
     * A command or value goes inside single quotes and must come out exactly as given: its
     * backslashes and quotes are escaped, and its {@code &} is escaped so that no colour code is
     * read into it.
     */
    private static String literal(String value) {
        String text = value == null ? "" : value;
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("&", "\\&");
    }
}
