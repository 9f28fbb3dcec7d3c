package net.lorletix.login.core.gui;

import java.util.ArrayList;
import java.util.List;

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
        return messages.parse(MessageService.fill(string(key, fallback), false, (Object[]) placeholders));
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
            lines.add(messages.parse(MessageService.fill(line, false, (Object[]) placeholders)));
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
}
