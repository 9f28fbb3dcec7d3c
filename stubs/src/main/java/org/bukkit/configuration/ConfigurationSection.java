// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths ({@code a.b.c}). */
public interface ConfigurationSection {

    /** Keys of this section; with {@code deep} also the dotted paths below. */
    Set<String> getKeys(boolean deep);


    /** Whether a value (or a default) exists at the path. */
    boolean contains(String path);

    /** Whether a value (not a default) is set at the path. */
    boolean isSet(String path);

    /** The value at the path, the default, or null. */
    Object get(String path);

    /** The value at the path, or {@code fallback}. */
    Object get(String path, Object fallback);

    /** Sets a value; null removes it. Maps become sections. */
    void set(String path, Object value);


    /** The section at the path, or null. */
    ConfigurationSection getConfigurationSection(String path);


    /** The text at the path (numbers and booleans as text), or null. */
    String getString(String path);

    /** The text at the path, or {@code fallback}. */
    String getString(String path, String fallback);


    /** The number at the path, or 0. */
    int getInt(String path);

    /** The number at the path, or {@code fallback}. */
    int getInt(String path, int fallback);

    /** The number at the path, or 0. */
    long getLong(String path);

    /** The number at the path, or {@code fallback}. */
    long getLong(String path, long fallback);

    /** The number at the path, or 0. */
    double getDouble(String path);

    /** The number at the path, or {@code fallback}. */
    double getDouble(String path, double fallback);

    /** The flag at the path, or false. */
    boolean getBoolean(String path);

    /** The flag at the path, or {@code fallback}. */
    boolean getBoolean(String path, boolean fallback);

    /** The list at the path, or null. */
    List<?> getList(String path);



    /** The list at the path as text (other entries skipped), empty if none. */
    List<String> getStringList(String path);

    /** Sets a default used when no value is set. */
    void addDefault(String path, Object value);


}
