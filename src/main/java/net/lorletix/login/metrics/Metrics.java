package net.lorletix.login.metrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.lorletix.login.lib.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Anonymous statistics through bStats: collects the charts, then hands them
 * to the library when started. With statistics turned off nothing is started
 * and nothing is sent.
 */
public final class Metrics {

    /**
     * The id bStats gives this plugin on bstats.org, which files the data under it. The code
     * never carried the real one: it belongs here, in this one place.
     */
    private static final int SERVICE_ID = 0;

    private final JavaPlugin plugin;
    private final boolean enabled;
    /** Chart id to value, in the order they were added. */
    private final Map<String, Supplier<String>> charts = new LinkedHashMap<>();

    private Metrics(JavaPlugin plugin, boolean enabled) {
        this.plugin = plugin;
        this.enabled = enabled;
    }

    /**
     * Starts a set of charts for the plugin.
     *
     * @param plugin  the plugin the data belongs to
     * @param enabled whether statistics are on ({@code metrics.enabled})
     * @return a collector with no charts yet
     */
    public static Metrics create(JavaPlugin plugin, boolean enabled) {
        return new Metrics(plugin, enabled);
    }

    /**
     * Adds a pie chart whose value is read each time bStats sends, not now.
     *
     * @param id    chart id, as set up on bstats.org
     * @param value the current value
     * @return this collector
     */
    public Metrics chart(String id, Supplier<String> value) {
        charts.put(id, value);
        return this;
    }

    /** Hands the charts to bStats, when statistics are on. */
    public void start() {
        if (!enabled) {
            return;
        }
        net.lorletix.login.lib.bstats.bukkit.Metrics bstats =
                new net.lorletix.login.lib.bstats.bukkit.Metrics(plugin, SERVICE_ID);
        for (Map.Entry<String, Supplier<String>> chart : charts.entrySet()) {
            // The supplier itself is handed over, so each send reads the settings of that moment.
            Supplier<String> value = chart.getValue();
            bstats.addCustomChart(new SimplePie(chart.getKey(), value::get));
        }
    }
}
