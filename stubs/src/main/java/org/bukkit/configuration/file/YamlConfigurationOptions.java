// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

/** Options of a YAML configuration: header comment and copying of defaults. */
public final class YamlConfigurationOptions {

    private List<String> header = new ArrayList<>();
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    /** Header lines, written as comments at the top. */
    public List<String> getHeader() {
        return header;
    }

    /** Sets the header lines. */
    public YamlConfigurationOptions setHeader(List<String> lines) {
        this.header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }

    /** Sets the header from text, one line per line. */
    public YamlConfigurationOptions header(String text) {
        return setHeader(text == null ? null : List.of(text.split("\n", -1)));
    }

    /** Whether defaults are written with the values. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Sets whether defaults are written with the values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
