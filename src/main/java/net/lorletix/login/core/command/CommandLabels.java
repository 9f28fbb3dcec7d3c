package net.lorletix.login.core.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;

/**
 * Decide sotto quale etichetta di un comando rispondere.
 *
 * <p>Quando ne' il nome voluto ne' i suoi alias risultano di questo plugin, si
 * usa la forma con lo spazio dei nomi, {@code <plugin>:<nome>}: quella e'
 * certamente nostra e non e' ambigua, quindi e' quella che finisce nei messaggi.
 */
public final class CommandLabels {

    private final Logger logger;
    private final String namespace;

    /**
     * Keyed by the command key; holds the chosen label for every recorded command, in recording
     * order.
     */
    private final Map<String, String> granted = new LinkedHashMap<>();
    /**
     * Keyed by the wanted name; only the commands that fell back to the namespaced form, in
     * recording order for announce.
     */
    private final Map<String, String> lost = new LinkedHashMap<>();

    public CommandLabels(Logger logger, String pluginName) {
        this.logger = logger;
        this.namespace = pluginName.toLowerCase(Locale.ROOT);
    }

    /**
     * Dichiara che {@code wanted} sarebbe l'etichetta preferita. Se non e'
     * nostra, vince il primo degli {@code aliases} che lo e'.
     */
    public void record(String key, String wanted, List<String> aliases) {
        String chosen = null;
        if (isOurs(wanted)) {
            chosen = wanted;
        } else {
            for (String alias : aliases) {
                if (isOurs(alias)) {
                    chosen = alias;
                    break;
                }
            }
        }
        // Neither the name nor any alias is ours. With plugin name "ShadowLogin" and wanted
        // "login" this gives "shadowlogin:login".
        if (chosen == null) {
            chosen = namespace + ":" + wanted;
            lost.put(wanted, chosen);
        }
        granted.put(key, chosen);
    }

    /** Dice se un'etichetta registrata punta davvero a questo plugin. */
    public boolean ours(String label) {
        return isOurs(label);
    }

    private boolean isOurs(String label) {
        if (label == null || label.isBlank()) {
            return false;
        }
        try {
            Command existing = Bukkit.getCommandMap().getCommand(label.toLowerCase(Locale.ROOT));
            if (existing == null) {
                return false;
            }
            if (existing instanceof PluginCommand pc) {
                // A plugin command counts as ours only when its owner's name matches the plugin
                // name, ignoring case.
                return pc.getPlugin().getName().equalsIgnoreCase(namespace);
            }
            // I comandi Brigadier non sono PluginCommand; li riconosco se la
            // forma con il nostro spazio dei nomi porta allo stesso comando, o
            // dall'etichetta con lo spazio dei nomi. Il solo nome non basta:
            // lo ha anche il comando di un altro plugin o quello vanilla.
            String name = existing.getName().toLowerCase(Locale.ROOT);
            return existing == Bukkit.getCommandMap().getCommand(namespace + ":" + name)
                    || existing.getLabel().toLowerCase(Locale.ROOT).startsWith(namespace + ":");
        } catch (Throwable notAvailable) {
            return false;
        }
    }

    /** L'etichetta da scrivere nei messaggi, cioe' quella che punta davvero a noi. */
    public String label(String key) {
        String chosen = granted.get(key);
        // A key never recorded falls back to itself, so label("x") gives "/x".
        return "/" + (chosen == null ? key : chosen);
    }

    /** Versione senza barra. */
    public String raw(String key) {
        String chosen = granted.get(key);
        return chosen == null ? key : chosen;
    }

    public void announce() {
        if (lost.isEmpty()) {
            return;
        }
        logger.warning("Alcuni comandi erano gia' di un altro plugin e sono stati registrati con il nome completo:");
        for (Map.Entry<String, String> entry : lost.entrySet()) {
            logger.warning("  /" + entry.getKey() + " -> /" + entry.getValue());
        }
        logger.warning("I messaggi del plugin useranno le etichette giuste da soli.");
    }

    public Map<String, String> all() {
        return granted;
    }

    public Map<String, String> lost() {
        return lost;
    }
}
