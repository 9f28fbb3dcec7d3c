// Stand-in for the ShadowBasics plugin: only what ShadowLogin reaches by reflection.
package net.lorletix.standin.plugins;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the ShadowBasics plugin: only the path ShadowLogin follows by reflection
 * ({@code SuiteBridge}), {@code core().modules().registered().get("spawn").resolve(Player)}.
 * Every class and method on that path is public so reflection can call it.
 */
public final class BasicsStandin extends JavaPlugin {

    private final Core core = new Core();

    /** The plugin's core. */
    public Core core() {
        return core;
    }

    /** The core: holds the modules. */
    public static final class Core {

        private final Modules modules = new Modules();

        /** The module registry. */
        public Modules modules() {
            return modules;
        }
    }

    /** The module registry: only the spawn module. */
    public static final class Modules {

        private final Map<String, Object> registered = Map.of("spawn", new SpawnModule());

        /** Modules by name. */
        public Map<String, Object> registered() {
            return registered;
        }
    }

    /** The spawn module. */
    public static final class SpawnModule {

        /**
         * The spawn for this player: his world's spawn moved to 100.5 70 100.5, so that the
         * teleport after the first login is visible.
         */
        public Location resolve(Player player) {
            Location spawn = player.getWorld().getSpawnLocation();
            return new Location(spawn.getWorld(), 100.5, 70, 100.5, spawn.getYaw(), spawn.getPitch());
        }
    }
}
