package net.lorletix.login.core.text;

/**
 * Helpers for values that travel inside message markup.
 */
public final class Text {

    private Text() {
    }

    /**
     * Makes a value show literally once it goes through {@link MessageService#parse(String)}:
     * a backslash, a {@code <} and a {@code &} each get a backslash in front, so names, file
     * names and config problems can neither open tags nor change colour.
     *
     * @param value text from outside (a player name, a file name, a problem)
     * @return the escaped text; null gives an empty text
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\\' || character == '<' || character == '&') {
                out.append('\\');
            }
            out.append(character);
        }
        return out.toString();
    }
}
