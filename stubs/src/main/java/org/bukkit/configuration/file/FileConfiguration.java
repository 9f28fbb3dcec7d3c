// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to a file. */
public abstract class FileConfiguration extends MemorySection {

    /** The defaults' own tree (it has no defaults of its own). */
    private final MemorySection defaults = new MemorySection(null, "") {
        @Override
        protected MemorySection defaults() {
            return null;
        }
    };

    /** An empty configuration. */
    protected FileConfiguration() {
        super(null, "");
    }

    @Override
    protected MemorySection defaults() {
        return defaults;
    }

    /** The whole configuration as text. */
    public abstract String saveToString();

    /** Replaces the content with the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Writes the file (with its folders), UTF-8. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Reads the file, UTF-8. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Copies every default that has no value into the values (for {@code copyDefaults}). */
    protected void copyDefaultsIn() {
        for (String path : defaults.getKeys(true)) {
            if (!(defaults.get(path) instanceof MemorySection) && !isSet(path)) {
                set(path, defaults.get(path));
            }
        }
    }
}
