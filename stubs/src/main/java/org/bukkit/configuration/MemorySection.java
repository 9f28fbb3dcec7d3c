// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
/** A section kept in memory: an ordered map of keys to values and sub-sections. */
public class MemorySection implements ConfigurationSection {

    /** Values by key, in file order. Sub-sections are {@link MemorySection}s. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    private final MemorySection parent;
    private final String name;

    /** The root section ({@code parent} null) or a child named {@code name}. */
    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    private MemorySection root() {
        MemorySection at = this;
        while (at.parent != null) {
            at = at.parent;
        }
        return at;
    }

    /** Defaults of the whole tree, or null; overridden by the file configuration. */
    protected MemorySection defaults() {
        MemorySection root = root();
        return root == this ? null : root.defaults();
    }

    private Object defaultAt(String path) {
        MemorySection defaults = defaults();
        if (defaults == null) {
            return null;
        }
        String full = getCurrentPath().isEmpty() ? path : getCurrentPath() + "." + path;
        return defaults.getValue(full);
    }

    /** The value stored at a dotted path below this section, ignoring defaults. */
    private Object getValue(String path) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection at = this;
        // Paths always split on a dot here; Bukkit splits on the root's configurable path
        // separator, which is a dot by default.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.map.get(parts[i]);
            if (!(next instanceof MemorySection section)) {
                return null;
            }
            at = section;
        }
        return at.map.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys);
        return keys;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.map.entrySet()) {
            String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof MemorySection child) {
                collect(child, path + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Only the stored value counts here, since this stub never looks at the copyDefaults
        // option; Bukkit's isSet also counts defaults when the root's copyDefaults option is on.
        return getValue(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = getValue(path);
        return value != null ? value : defaultAt(path);
    }

    @Override
    public Object get(String path, Object fallback) {
        Object value = getValue(path);
        return value != null ? value : fallback;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection at = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(at, parts[i]);
                at.map.put(parts[i], next);
            }
            at = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            at.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(at, key);
            at.map.put(key, child);
            child.fill(values);
        } else {
            at.map.put(key, value);
        }
    }

    /** Copies a map (as read from YAML) into this section, maps becoming sub-sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> inner) {
                MemorySection child = new MemorySection(this, key);
                map.put(key, child);
                child.fill(inner);
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }

    /** This section as plain maps and lists, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue() instanceof MemorySection section ? section.toMap()
                    : entry.getValue());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = getValue(path);
        if (value == null) {
            value = defaultAt(path);
        }
        // A section found only in the defaults is returned as the defaults' own object, so values
        // set through it land in the defaults; Bukkit instead creates a matching empty section
        // among the values and returns that.
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, asString(defaultAt(path)));
    }

    @Override
    public String getString(String path, String fallback) {
        String value = asString(getValue(path));
        return value != null ? value : fallback;
    }

    private static String asString(Object value) {
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultAt(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int fallback) {
        return getValue(path) instanceof Number n ? n.intValue() : fallback;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, defaultAt(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long fallback) {
        return getValue(path) instanceof Number n ? n.longValue() : fallback;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, defaultAt(path) instanceof Number n ? n.doubleValue() : 0d);
    }

    @Override
    public double getDouble(String path, double fallback) {
        return getValue(path) instanceof Number n ? n.doubleValue() : fallback;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultAt(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean fallback) {
        return getValue(path) instanceof Boolean b ? b : fallback;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, defaultAt(path) instanceof List<?> l ? l : null);
    }

    private List<?> getList(String path, List<?> fallback) {
        return getValue(path) instanceof List<?> l ? l : fallback;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        for (Object entry : list) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                    || entry instanceof Character) {
                out.add(String.valueOf(entry));
            }
        }
        return out;
    }

    @Override
    public void addDefault(String path, Object value) {
        MemorySection defaults = defaults();
        if (defaults == null) {
            throw new IllegalStateException("no defaults here");
        }
        String full = getCurrentPath().isEmpty() ? path : getCurrentPath() + "." + path;
        defaults.set(full, value);
    }

    /** Full dotted path of this section from the root ("" for the root). */
    protected String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + "." + name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
