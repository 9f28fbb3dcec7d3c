package net.lorletix.login.core.task;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's tasks, through Paper's global, entity and async schedulers, which serve both
 * Paper and Folia: global for server-wide work, entity for anything touching one player (on
 * Folia that must run on the player's region), async for storage and network.
 */
public final class Scheduler {

    private final Plugin plugin;
    private final boolean folia;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    /** Runs the task off the server thread, now. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    /** Repeats the task off the server thread; times in milliseconds. */
    public void asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        // A negative delay or a period below one is refused by the scheduler.
        Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(0L, delayMillis), Math.max(1L, periodMillis), TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the global region (the main thread on Paper), at the next tick. */
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
    }

    /** Runs the task on the global region after {@code ticks} ticks (at least one). */
    public void globalLater(Runnable task, long ticks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1L, ticks));
    }

    /** Repeats the task on the global region; times in ticks (at least one). */
    public void globalTimer(Runnable task, long delayTicks, long periodTicks) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    /**
     * Runs the task where the player is. Nothing runs if the player has left by then: the
     * callers check {@code isOnline()} themselves where it matters.
     */
    public void entity(Player player, Runnable task) {
        player.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    /** Runs the task where the player is, after {@code ticks} ticks (at least one). */
    public void entityLater(Player player, Runnable task, long ticks) {
        player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, Math.max(1L, ticks));
    }

    /** Cancels the global and async tasks; entity tasks end with their player. */
    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }

    /** Whether the server is Folia (regions on several threads) rather than Paper. */
    public boolean isFolia() {
        return folia;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }
}
