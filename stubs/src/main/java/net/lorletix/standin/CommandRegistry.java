// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Commands by label. Each registration takes its label, its aliases and the namespaced forms
 * {@code <plugin>:<label>} and {@code <plugin>:<alias>}; a short label another plugin took first
 * stays with that plugin. The command map answers a {@link PluginCommand} whose plugin is the owner.
 */
final class CommandRegistry implements CommandMap {

    /** Text a sender sees for a label nobody registered (or that he may not use). */
    static final String UNKNOWN = "Unknown or incomplete command. Type \"/help\" for help.";

    /** One registered command. */
    private record Entry(Plugin plugin, BasicCommand command, PluginCommand bukkit) {
    }

    /** The source handed to a command. */
    private record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private final Map<String, Entry> labels = new ConcurrentHashMap<>();
    private final StandinServer server;

    CommandRegistry(StandinServer server) {
        this.server = server;
    }

    /** The registrar handed to {@code plugin}'s COMMANDS handlers. */
    Commands registrar(Plugin plugin) {
        return (label, description, aliases, command) -> register(plugin, label, aliases, command);
    }

    private Set<String> register(Plugin plugin, String label, Collection<String> aliases, BasicCommand command) {
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);
        String name = label.toLowerCase(Locale.ROOT);
        Entry entry = new Entry(plugin, command, new PluginCommand(name, namespace + ":" + name, plugin));
        Set<String> got = new LinkedHashSet<>();
        List<String> shortForms = new ArrayList<>();
        shortForms.add(name);
        for (String alias : aliases == null ? List.<String>of() : aliases) {
            shortForms.add(alias.toLowerCase(Locale.ROOT));
        }
        for (String form : shortForms) {
            // The namespaced form is always this plugin's; the short one only if still free.
            labels.put(namespace + ":" + form, entry);
            got.add(namespace + ":" + form);
            Entry earlier = labels.putIfAbsent(form, entry);
            if (earlier == null || earlier.plugin() == plugin) {
                labels.put(form, entry);
                got.add(form);
            }
        }
        return Set.copyOf(got);
    }

    /** Drops every label of a plugin. */
    void unregister(Plugin plugin) {
        labels.values().removeIf(entry -> entry.plugin() == plugin);
    }

    @Override
    public Command getCommand(String label) {
        Entry entry = labels.get(label.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry.bukkit();
    }

    /** Runs a command line (without its slash) for a sender, on the calling (main) thread. */
    void dispatch(CommandSender sender, String line) {
        String trimmed = line.strip();
        int space = trimmed.indexOf(' ');
        String label = (space < 0 ? trimmed : trimmed.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : trimmed.substring(space + 1);
        Entry entry = labels.get(label);
        if (entry == null || !entry.command().canUse(sender)) {
            sender.sendMessage(Component.text(UNKNOWN));
            return;
        }
        String[] args = rest.isBlank() ? new String[0] : rest.split(" ");
        try {
            entry.command().execute(new Source(sender), args);
        } catch (Throwable failure) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            server.log("SEVERE Command '" + line + "' of " + entry.plugin().getName() + " failed: " + failure);
            failure.printStackTrace();
        }
    }

    /** Suggestions for a partial line (without its slash): labels, or the command's own suggestions. */
    List<String> complete(CommandSender sender, String partial) {
        int space = partial.indexOf(' ');
        if (space < 0) {
            String start = partial.toLowerCase(Locale.ROOT);
            return labels.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(start) && e.getValue().command().canUse(sender))
                    .map(Map.Entry::getKey).sorted().toList();
        }
        Entry entry = labels.get(partial.substring(0, space).toLowerCase(Locale.ROOT));
        if (entry == null || !entry.command().canUse(sender)) {
            return List.of();
        }
        // The last word may be empty: "2fa " completes the first argument.
        String[] args = partial.substring(space + 1).split(" ", -1);
        return List.copyOf(entry.command().suggest(new Source(sender), Arrays.copyOf(args, args.length)));
    }
}
