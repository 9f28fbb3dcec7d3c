package net.lorletix.login.limbo;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.login.LoginCore;
import net.lorletix.login.core.storage.Database;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds frozen players. Holding says who is frozen; snapshots hold what is given back on leave.
 */
public final class LimboService {

    private final LoginCore core;

    /** Everything needed to put a player back exactly where he stood. */
    public record Snapshot(UUID uuid, String world, double x, double y, double z, float yaw, float pitch,
                           String gamemode, boolean flying, boolean allowFly,
                           String inventory, String armour, long savedAt) {
    }

    /**
     * May already contain a row pulled from disk by preload before enter runs.
     */
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Presence here alone defines inLimbo; the value is the position at entry, used by anchor when
     * limbo is disabled.
     */
    private final Map<UUID, Location> holding = new ConcurrentHashMap<>();

    public LimboService(LoginCore core) {
        this.core = core;
    }

    public boolean inLimbo(UUID uuid) {
        return holding.containsKey(uuid);
    }

    public int size() {
        return holding.size();
    }

    public Location limboLocation(Player player) {
        if (!core.settings().limboUseSpawn()) {
            String worldName = core.settings().limboWorld();
            // A null or blank world name means the player's current world.
            World world = worldName == null || worldName.isBlank() ? player.getWorld() : Bukkit.getWorld(worldName);
            if (world == null) {
                // Unknown world: fall back to the player's own world.
                core.errors().note("limbo", "il mondo '" + worldName + "' non esiste: uso lo spawn di "
                        + player.getWorld().getName());
                world = player.getWorld();
            }
            return new Location(world, core.settings().limboX(), core.settings().limboY(),
                    core.settings().limboZ(), core.settings().limboYaw(), core.settings().limboPitch());
        }
        // Spawn mode keeps the spawn's X, Z and facing but takes Y from settings: spawn (100, 64,
        // -20) with limbo Y 200 gives (100, 200, -20).
        Location spawn = player.getWorld().getSpawnLocation();
        return new Location(spawn.getWorld(), spawn.getX(), core.settings().limboY(),
                spawn.getZ(), spawn.getYaw(), spawn.getPitch());
    }

    /** The point a pending player is held at. */
    public Location anchor(Player player) {
        // With limbo enabled the point is recomputed on every call; otherwise the entry position,
        // or the live position if the player is not held.
        if (core.settings().limboEnabled()) return limboLocation(player);
        Location held = holding.get(player.getUniqueId());
        return held != null ? held : player.getLocation();
    }

    /**
     * Freeze a player: invulnerable, non-collidable, held at his current
     * position. With limbo enabled he is also snapshotted and moved to the
     * limbo location.
     */
    public void enter(Player player) {
        // No snapshot, no blindness, hunger or hiding in this mode; leave finds no snapshot and
        // only lifts effects.
        if (!core.settings().limboEnabled()) {
            // Limbo disabled: only hold him where he stands.
            holding.put(player.getUniqueId(), player.getLocation());
            player.setInvulnerable(true);
            player.setCollidable(false);
            return;
        }
        UUID id = player.getUniqueId();
        holding.put(id, player.getLocation());

        applyEffects(player);

        // A fresh snapshot here could record an inventory a previous session already cleared, so
        // the stored one stays in force.
        Snapshot existing = snapshots.get(id);
        if (existing != null) {
            // A snapshot is already known: no new one is taken or written.
            teleportToLimbo(player);
            if (core.settings().hideInventory()) clearInventory(player);
            return;
        }

        // ORDER MATTERS. Capture the inventory and write the snapshot to disk
        // FIRST; only when that returns true do we move and wipe the player,
        // so his items are never emptied without a record on disk.
        Snapshot snapshot = take(player);
        // Cached before the write finishes, so a leave that comes first still restores from
        // memory.
        snapshots.put(id, snapshot);
        core.scheduler().async(() -> {
            boolean written;
            // Under the same lock as the delete of leave, so the two run in order. A snapshot
            // already given back (or replaced) is not written at all: no stale row is left.
            synchronized (snapshots) {
                if (snapshots.get(id) != snapshot) return;
                written = write(snapshot);
            }
            // Player changes go back to the player's own scheduler thread.
            core.scheduler().entity(player, () -> {
                // The player left while the write ran; there is no one to move.
                if (!player.isOnline()) return;
                if (!holding.containsKey(player.getUniqueId())) return; // signed in meanwhile
                if (!written) {
                    // A failed save must not stop the login: keep going and
                    // simply leave the player and his inventory untouched.
                    core.logger().warning("Non ho potuto salvare la posizione e l'inventario di " + player.getName()
                            + ": resta tutto dov'e', l'accesso funziona lo stesso."
                            + " Nessun oggetto viene toccato finche' non so di poterlo rimettere a posto.");
                    return;
                }
                teleportToLimbo(player);
                if (core.settings().hideInventory()) clearInventory(player);
            });
        });
    }

    /**
     * Give the player back everything and set him down where he stood.
     */
    public void leave(Player player) {
        UUID id = player.getUniqueId();
        // Dropping the holding entry first makes a pending enter callback see the player as
        // released and do nothing.
        holding.remove(id);
        Snapshot snapshot = snapshots.remove(id);
        if (snapshot == null) {
            // No snapshot: nothing to give back, only the effects are lifted.
            clearEffects(player);
            // Any stored row is still deleted, off the calling thread.
            core.scheduler().async(() -> delete(id));
            return;
        }
        restore(player, snapshot);
        core.scheduler().async(() -> delete(id));
    }

    /** Pull the on-disk snapshot into memory. */
    public void preload(UUID uuid) {
        if (uuid == null) return;
        // The memory copy wins over disk. read queries the database on the calling thread.
        if (snapshots.containsKey(uuid)) return;
        Snapshot found = read(uuid);
        if (found != null) snapshots.put(uuid, found);
    }

    /** Stop freezing a player without giving anything back. */
    public void forget(UUID uuid) {
        // The snapshot and all effects stay in place; only the hold is dropped.
        holding.remove(uuid);
    }

    /** Forget all in-flight limbo state. */
    public void clearMemory() {
        // Rows on disk are untouched, so preload can bring snapshots back.
        holding.clear();
        snapshots.clear();
    }

    // ---- internals -------------------------------------------------------

    private Snapshot take(Player player) {
        Location where = player.getLocation();
        // With hiding off both inventory strings are empty; decode then returns null and restore
        // leaves the live inventory as it is.
        boolean hide = core.settings().hideInventory();
        return new Snapshot(player.getUniqueId(),
                where.getWorld() == null ? "" : where.getWorld().getName(),
                where.getX(), where.getY(), where.getZ(), where.getYaw(), where.getPitch(),
                player.getGameMode().name(), player.isFlying(), player.getAllowFlight(),
                hide ? encode(player.getInventory().getContents()) : "",
                hide ? encode(player.getInventory().getArmorContents()) : "",
                System.currentTimeMillis());
    }

    private void teleportToLimbo(Player player) {
        Location target = limboLocation(player);
        // Without a world the flight flags are not changed either.
        if (target.getWorld() == null) return;
        // Flight is granted before the teleport so the player hovers at the limbo point instead of
        // falling.
        player.setAllowFlight(true);
        player.setFlying(true);
        core.scheduler().entity(player, () -> player.teleportAsync(target));
    }

    private void clearInventory(Player player) {
        player.getInventory().clear();
        // Four empty armour slots.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
        player.updateInventory();
    }

    private void applyEffects(Player player) {
        player.setInvulnerable(true);
        player.setCollidable(false);
        if (core.settings().freezeHunger()) {
            // 20 is a full food bar; saturation is topped to the same value.
            player.setFoodLevel(20);
            player.setSaturation(20f);
        }
        if (core.settings().blindness()) {
            // Duration -1 is infinite, amplifier 1 is level II, and the effect shows no ambient
            // glow, particles or icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 1, false, false, false));
        }
        if (core.settings().hidePlayers()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(player.getUniqueId())) continue;
                player.hidePlayer(core.plugin(), other);
                // Hidden in both directions.
                other.hidePlayer(core.plugin(), player);
            }
        }
    }

    private void clearEffects(Player player) {
        player.setInvulnerable(false);
        player.setCollidable(true);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        if (core.settings().hidePlayers()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(player.getUniqueId())) continue;
                // Another pending player must stay hidden from him, and he from her.
                if (core.auth().pending(other)) continue;
                player.showPlayer(core.plugin(), other);
                other.showPlayer(core.plugin(), player);
            }
        }
    }

    private void restore(Player player, Snapshot snapshot) {
        // The inventory is given back before the teleport: it does not depend
        // on the world.
        ItemStack[] contents = decode(snapshot.inventory());
        ItemStack[] armour = decode(snapshot.armour());
        // A null (blank or unreadable record) leaves that part of the live inventory unchanged.
        if (contents != null) player.getInventory().setContents(contents);
        if (armour != null) player.getInventory().setArmorContents(armour);
        if (contents != null || armour != null) player.updateInventory();

        // If the saved world is gone the teleport is skipped and the player
        // stays where he is; the rest of the restore still runs.
        World world = snapshot.world() == null ? null : Bukkit.getWorld(snapshot.world());
        if (world == null) {
            core.logger().warning("Il mondo '" + snapshot.world() + "' non c'e' piu': "
                    + player.getName() + " resta dov'e'.");
            finishRestore(player, snapshot);
            return;
        }
        Location target = new Location(world, snapshot.x(), snapshot.y(), snapshot.z(),
                snapshot.yaw(), snapshot.pitch());
        player.teleportAsync(target);
        // Flight, game mode and effects are applied two ticks after the teleport is started.
        core.scheduler().entityLater(player, () -> finishRestore(player, snapshot), 2L);
    }

    private void finishRestore(Player player, Snapshot snapshot) {
        // Quit during the delay: nothing more is applied.
        if (!player.isOnline()) return;
        try {
            player.setAllowFlight(snapshot.allowFly());
            // Flying is requested only when flight is allowed; setFlying(true) without it throws.
            player.setFlying(snapshot.flying() && snapshot.allowFly());
            // An unknown mode name throws here; the catch skips the rest of this block but effects
            // are still cleared below.
            GameMode mode = GameMode.valueOf(snapshot.gamemode());
            if (player.getGameMode() != mode) player.setGameMode(mode);
        } catch (Exception ignored) {}
        clearEffects(player);
    }

    private String encode(ItemStack[] items) {
        if (items == null) return "";
        try {
            // Base64 lets the serialized bytes sit in a text column.
            return Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(items));
        } catch (Exception failure) {
            core.errors().note("limbo", "non ho potuto salvare un inventario: " + failure);
            return "";
        }
    }

    private ItemStack[] decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return null;
        try {
            return ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(encoded));
        } catch (Exception failure) {
            core.errors().note("limbo", "un inventario salvato non si rilegge: " + failure);
            return null;
        }
    }

    /**
     * Persist the snapshot SYNCHRONOUSLY.
     *
     * Returns whether the record is really stored; the caller touches the
     * player's inventory only if this is true. enter() runs it on an async
     * thread.
     */
    private boolean write(Snapshot snapshot) {
        Database db = core.database();
        if (db == null) return false;
        String uuid = snapshot.uuid().toString();
        // Replace any older snapshot of this player.
        db.update("DELETE FROM " + db.tLimbo + " WHERE uuid = ?", uuid);
        int written = db.update("INSERT INTO " + db.tLimbo
                        + " (uuid, world, x, y, z, yaw, pitch, gamemode, flying, allow_fly,"
                        + " inventory, armour, saved_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                uuid, snapshot.world(), snapshot.x(), snapshot.y(), snapshot.z(),
                snapshot.yaw(), snapshot.pitch(), snapshot.gamemode(),
                snapshot.flying() ? 1 : 0, snapshot.allowFly() ? 1 : 0,
                snapshot.inventory(), snapshot.armour(), snapshot.savedAt());
        // Without a positive count, reading the row back decides.
        return written > 0 || read(snapshot.uuid()) != null;
    }

    private Snapshot read(UUID uuid) {
        Database db = core.database();
        if (db == null) return null;
        // The UUID comes from the argument, not the row.
        return db.first("SELECT * FROM " + db.tLimbo + " WHERE uuid = ?", r -> new Snapshot(uuid,
                r.getString("world"), r.getDouble("x"), r.getDouble("y"), r.getDouble("z"),
                r.getFloat("yaw"), r.getFloat("pitch"), r.getString("gamemode"),
                r.getInt("flying") != 0, r.getInt("allow_fly") != 0,
                r.getString("inventory"), r.getString("armour"), r.getLong("saved_at")), uuid.toString());
    }

    private void delete(UUID uuid) {
        Database db = core.database();
        if (db == null) return;
        // A negative count is treated as failure; the leftover row can come back through preload.
        int removed;
        synchronized (snapshots) {
            removed = db.update("DELETE FROM " + db.tLimbo + " WHERE uuid = ?", uuid.toString());
        }
        if (removed < 0) core.logger().warning("Non ho potuto cancellare la fotografia del limbo di "
                + uuid + ": al prossimo accesso potrebbe tornare un inventario vecchio.");
    }

    /** Number of snapshots held in memory. */
    public int pending() {
        // Differs from size(): a player held with limbo disabled counts there but not here.
        return snapshots.size();
    }
}
