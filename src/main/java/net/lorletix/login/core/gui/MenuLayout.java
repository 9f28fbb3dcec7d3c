package net.lorletix.login.core.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.lorletix.login.core.config.ConfigFile;
import net.lorletix.login.core.text.MessageService;

import org.bukkit.Material;

/**
 * I valori di una maschera letti da una sezione del suo file in
 * {@code menus/}, ciascuno con il valore predefinito scritto nel codice.
 *
 * <p>Un file mancante o una chiave mancante danno il predefinito, cosi' la
 * maschera funziona anche senza il file.
 */
public final class MenuLayout {

    /** Same placeholder form as the lang files: {@code <name>}. */
    private static final Pattern PLACEHOLDER = Pattern.compile("<([A-Za-z0-9_.-]+)>");

    private final ConfigFile file;
    private final MessageService messages;
    private final String section;

    /**
     * @param file     il file della maschera, o null se non c'e'
     * @param messages per trasformare i testi in componenti
     * @param section  la sezione del file con i valori di questa maschera
     */
    public MenuLayout(ConfigFile file, MessageService messages, String section) {
        this.file = file;
        this.messages = messages;
        this.section = section;
    }

    /**
     * Un testo della maschera, con i segnaposto riempiti.
     *
     * @param key          chiave dentro la sezione
     * @param fallback     testo predefinito, con codici {@code &}
     * @param placeholders coppie nome, valore
     * @return il testo pronto
     */
    public Component component(String key, String fallback, String... placeholders) {
        return messages.parse(fill(string(key, fallback), placeholders));
    }

    /**
     * Le righe di descrizione, con i segnaposto riempiti; vuote se la chiave manca.
     *
     * @param key          chiave dentro la sezione
     * @param placeholders coppie nome, valore
     * @return una riga per voce della lista
     */
    public List<Component> lore(String key, String... placeholders) {
        List<Component> lines = new ArrayList<>();
        if (file == null) {
            return lines;
        }
        for (String line : file.getStringList(path(key))) {
            lines.add(messages.parse(fill(line, placeholders)));
        }
        return lines;
    }

    /** Un materiale; un nome sconosciuto da' il predefinito. */
    public Material material(String key, Material fallback) {
        String name = string(key, null);
        if (name == null) {
            return fallback;
        }
        Material found = Material.matchMaterial(name);
        if (found == null) {
            file.report(path(key), name, "il nome di un materiale");
            return fallback;
        }
        return found;
    }

    /** Una casella: da 0 a 53, l'ultima di un inventario di sei righe. */
    public int slot(String key, int fallback) {
        return file == null ? fallback : file.getInt(path(key), fallback, 0, 53);
    }

    /** Un numero di righe, da 1 a 6. */
    public int rows(String key, int fallback) {
        return file == null ? fallback : file.getInt(path(key), fallback, 1, 6);
    }

    /** Un testo grezzo, senza trasformarlo. */
    public String string(String key, String fallback) {
        return file == null ? fallback : file.getString(path(key), fallback);
    }

    /** Un si'/no. */
    public boolean bool(String key, boolean fallback) {
        return file == null ? fallback : file.getBool(path(key), fallback);
    }

    private String path(String key) {
        return section == null || section.isEmpty() ? key : section + "." + key;
    }

    /**
     * Writes each {@code <name>} given in the pairs, in one pass. Unlike chat messages the values
     * are not escaped: they come from the code and from this same file (the empty PIN display is
     * markup of its own), never from players.
     */
    private static String fill(String text, String... placeholders) {
        if (text == null || placeholders == null || placeholders.length < 2) {
            return text;
        }
        Map<String, String> values = new HashMap<>();
        for (int index = 0; index + 1 < placeholders.length; index += 2) {
            values.put(placeholders[index], placeholders[index + 1] == null ? "" : placeholders[index + 1]);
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
}
