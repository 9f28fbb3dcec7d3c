// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** An empty configuration. */
    public YamlConfiguration() {
    }

    /** Options (header, copying of defaults). */
    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        LoaderOptions load = new LoaderOptions();
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults()) {
            copyDefaultsIn();
        }
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) {
            out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!options.getHeader().isEmpty()) {
            out.append('\n');
        }
        Map<String, Object> values = toMap();
        if (!values.isEmpty()) {
            out.append(yaml().dump(values));
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object parsed;
        try {
            parsed = yaml().load(contents);
        } catch (RuntimeException bad) {
            throw new InvalidConfigurationException("invalid YAML: " + bad.getMessage(), bad);
        }
        if (parsed != null && !(parsed instanceof Map)) {
            throw new InvalidConfigurationException("the top level is not a map", null);
        }
        map.clear();
        if (parsed != null) {
            fill((Map<?, ?>) parsed);
        }
        // The leading comment lines are the header, so that saving keeps them.
        List<String> header = new ArrayList<>();
        for (String line : contents.split("\r?\n", -1)) {
            if (!line.startsWith("#")) {
                break;
            }
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        options.setHeader(header);
    }

    /** Reads a file; a missing or broken file gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (java.nio.file.NoSuchFileException | java.io.FileNotFoundException missing) {
            // Missing file: empty configuration, as on a server.
        } catch (Exception broken) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, broken);
        }
        return config;
    }
}
