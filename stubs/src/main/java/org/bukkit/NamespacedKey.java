// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/** A {@code namespace:key} name, here for cookies. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** Key in the plugin's namespace (its name in lower case). */
    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /** The namespace. */
    public String getNamespace() {
        return namespace;
    }

    /** The key within the namespace. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
