// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package io.papermc.paper.plugin.configuration;

/** What plugin.yml says about a plugin. */
public interface PluginMeta {

    /** Name. */
    String getName();

    /** Version. */
    String getVersion();
}
