package net.lorletix.login.core.text;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.login.core.config.ConfigFile;
import net.lorletix.login.core.config.ConfigService;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player texts, one {@code lang/<locale>.yml} per language.
 *
 * <p>Texts use {@code &} colour codes and {@code <name>} placeholders, passed as name/value pairs;
 * MiniMessage tags (such as the buttons of {@link Buttons}) work as well. A key missing in the
 * player's language comes from the default language; a key missing everywhere shows the key
 * itself. Nothing here throws for a bad text.
 */
public final class MessageService {

    /** {@code &} codes and the MiniMessage tags they stand for. */
    private static final Map<Character, String> CODES = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
            Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
            Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
            Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
            Map.entry('r', "reset"));

    private static final Pattern PLACEHOLDER = Pattern.compile("<([A-Za-z0-9_.-]+)>");

    private final ConfigService configs;
    /** Locale tag to its file; replaced as a whole by {@link #load()}, so readers never see it half built. */
    private volatile Map<String, ConfigFile> languages = Map.of();
    private volatile String defaultLocale = "it_IT";

    public MessageService(ConfigService configs) {
        this.configs = configs;
    }

    /**
     * Takes every {@code lang/*.yml} the configs have loaded (the tag is the file name without
     * {@code .yml}) and the default language from {@code messages.default-locale}.
     */
    public void load() {
        Map<String, ConfigFile> loaded = new LinkedHashMap<>();
        for (ConfigFile file : configs.inFolder("lang")) {
            String name = file.id().substring(file.id().lastIndexOf('/') + 1);
            loaded.put(name.substring(0, name.length() - ".yml".length()), file);
        }
        languages = Collections.unmodifiableMap(loaded);
        ConfigFile main = configs.main();
        String wanted = main == null ? "it_IT" : main.getString("messages.default-locale", "it_IT");
        // Written "en_us" or "en" it still finds en_US; a language with no file stays as written,
        // and then every text falls back to its key.
        String found = match(wanted);
        defaultLocale = found == null ? wanted : found;
    }

    /** The loaded locale tags, such as {@code it_IT} and {@code en_US}. */
    public Set<String> languages() {
        return languages.keySet();
    }

    /** The language for the console and for players whose language has no file. */
    public String defaultLocale() {
        return defaultLocale;
    }

    /**
     * The language a sender reads: a player's client language when it is loaded (or another of
     * the same language, so en_GB reads en_US), otherwise the default.
     */
    public String localeTagOf(CommandSender sender) {
        if (sender instanceof Player player) {
            Locale locale = player.locale();
            if (locale != null) {
                String found = match(locale.toString());
                if (found != null) {
                    return found;
                }
            }
        }
        return defaultLocale;
    }

    /**
     * The raw text of {@code key} in that language, or in the default language when missing
     * there; null when no loaded language has it.
     */
    public String rawOrNull(String localeTag, String key) {
        ConfigFile file = localeTag == null ? null : languages.get(localeTag);
        String text = file == null ? null : file.getString(key, null);
        if (text == null) {
            ConfigFile fallback = languages.get(defaultLocale);
            text = fallback == null ? null : fallback.getString(key, null);
        }
        return text;
    }

    /** Sends the text of {@code key} with its placeholders filled, in the sender's language. */
    public void send(CommandSender sender, String key, Object... placeholders) {
        if (sender != null) {
            sender.sendMessage(render(sender, key, placeholders));
        }
    }

    /** Sends a text given directly, with {@code &} codes and placeholders, rather than a key. */
    public void sendRaw(CommandSender sender, String text, Object... placeholders) {
        if (sender != null) {
            sender.sendMessage(parse(fill(text, placeholders)));
        }
    }

    /** The message of {@code key} in the viewer's language, placeholders filled. */
    public Component render(CommandSender viewer, String key, Object... placeholders) {
        return renderIn(localeTagOf(viewer), key, placeholders);
    }

    /** The message of {@code key} in the default language, for when there is no player yet. */
    public Component renderDefault(String key, Object... placeholders) {
        return renderIn(defaultLocale, key, placeholders);
    }

    /** The message of {@code key} as plain text, for use inside another message. */
    public String text(CommandSender viewer, String key, Object... placeholders) {
        return plain(render(viewer, key, placeholders));
    }

    /** A wait in the viewer's words, such as "2m 30s", with unit words from {@code time.*}. */
    public String duration(CommandSender viewer, long millis) {
        String tag = localeTagOf(viewer);
        return TimeUtil.format(millis, unit(tag, "time.days", "d"), unit(tag, "time.hours", "h"),
                unit(tag, "time.minutes", "m"), unit(tag, "time.seconds", "s"));
    }

    /** Turns markup ({@code &} codes, MiniMessage tags, {@link Buttons}) into a message. */
    public Component parse(String markup) {
        String text = markup == null ? "" : markup;
        String translated = translate(text);
        try {
            return MiniMessage.miniMessage().deserialize(translated);
        } catch (RuntimeException malformed) {
            // MiniMessage is lenient, but a text must never stop a message: it goes out as is.
            return Component.text(text);
        }
    }

    /** The text of a message without colours or buttons. */
    public String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ------------------------------------------------------------------ internals

    private Component renderIn(String tag, String key, Object... placeholders) {
        String raw = rawOrNull(tag, key);
        // A key missing everywhere shows itself, escaped so that it reads exactly.
        return parse(fill(raw == null ? Text.escape(key) : raw, placeholders));
    }

    private String unit(String tag, String key, String fallback) {
        String word = rawOrNull(tag, key);
        return word == null ? fallback : word;
    }

    /** A loaded tag for the wanted one: same tag ignoring case, else the same language. */
    private String match(String wanted) {
        if (wanted == null || wanted.isBlank()) {
            return null;
        }
        String normal = wanted.replace('-', '_');
        for (String tag : languages.keySet()) {
            if (tag.equalsIgnoreCase(normal)) {
                return tag;
            }
        }
        String language = normal.split("_", 2)[0];
        for (String tag : languages.keySet()) {
            if (tag.split("_", 2)[0].equalsIgnoreCase(language)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Writes each {@code <name>} given in the pairs, in one pass so a value is never read as a
     * placeholder itself. Values are escaped: they show exactly as given.
     */
    private static String fill(String text, Object... placeholders) {
        return fill(text, true, placeholders);
    }

    /**
     * As {@link #fill(String, Object...)}; with {@code escape} false the values are written as
     * markup of their own (for values that come from the code or a menu file, never from players).
     */
    public static String fill(String text, boolean escape, Object... placeholders) {
        if (text == null) {
            return "";
        }
        if (placeholders == null || placeholders.length < 2) {
            return text;
        }
        Map<String, String> values = new HashMap<>();
        // A trailing name without a value is ignored.
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            Object value = placeholders[index + 1];
            String written = value == null ? "" : String.valueOf(value);
            values.put(String.valueOf(placeholders[index]), escape ? Text.escape(written) : written);
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // Unknown names stay as they are, so MiniMessage tags such as <bold> still work.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Turns {@code &} codes into MiniMessage tags. As in chat, a colour code ends the styles
     * (bold and so on) written before it; MiniMessage colours do not, so those styles are
     * switched off explicitly. {@code \&} is a literal ampersand ({@link Text#escape}).
     */
    static String translate(String text) {
        StringBuilder out = new StringBuilder(text.length() + 32);
        Set<String> styles = new LinkedHashSet<>();
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\\' && index + 1 < text.length()) {
                char next = text.charAt(index + 1);
                // "\&" becomes a plain '&'; any other escape is MiniMessage's and passes through.
                if (next != '&') {
                    out.append(character);
                }
                out.append(next);
                index++;
                continue;
            }
            String tag = character == '&' && index + 1 < text.length()
                    ? CODES.get(Character.toLowerCase(text.charAt(index + 1))) : null;
            if (tag == null) {
                out.append(character);
                continue;
            }
            index++;
            switch (tag) {
                case "obfuscated", "bold", "strikethrough", "underlined", "italic" -> {
                    styles.add(tag);
                    out.append('<').append(tag).append('>');
                }
                case "reset" -> {
                    styles.clear();
                    out.append("<reset>");
                }
                default -> {
                    for (String style : styles) {
                        out.append("<!").append(style).append('>');
                    }
                    styles.clear();
                    out.append('<').append(tag).append('>');
                }
            }
        }
        return out.toString();
    }
}
