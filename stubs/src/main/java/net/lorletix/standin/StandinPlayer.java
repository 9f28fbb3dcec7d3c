// Stand-in for Paper: the console server's own parts, written from the callers (not from Paper's sources).
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player played from the console. Its state changes are meant for the main thread, as on a server. */
final class StandinPlayer implements Player {

    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private final StandinInventory crafting = new StandinInventory(this, 5, Component.text("Crafting"));
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online;
    private volatile Locale locale;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5f;
    private volatile boolean invulnerable;
    private volatile boolean collidable = true;
    /** The open menu, or null. */
    private volatile StandinInventory open;
    /** Last printed line per slot of the open menu, to print only what changes. */
    private final Map<Integer, String> shown = new ConcurrentHashMap<>();

    private final EntityScheduler scheduler = new EntityScheduler() {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                        long delayTicks) {
            if (!online) {
                return null;
            }
            return server.ticker().schedule(plugin, task, delayTicks, 0, StandinPlayer.this, retired);
        }
    };

    StandinPlayer(StandinServer server, String name, UUID uuid, InetSocketAddress address, Locale locale,
                  Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.locale = locale;
        this.location = location;
    }

    /**
     * Takes over what the server keeps of a player between sessions (his inventory, position, game
     * mode, flight, food, effects, invulnerability), as a server reads it back from its player data.
     */
    void resume(StandinPlayer last) {
        inventory.setContents(last.inventory.getContents());
        location = last.location.clone();
        gameMode = last.gameMode;
        allowFlight = last.allowFlight;
        flying = last.flying;
        foodLevel = last.foodLevel;
        saturation = last.saturation;
        invulnerable = last.invulnerable;
        effects.putAll(last.effects);
    }

    void online(boolean value) {
        this.online = value;
    }

    void locale(Locale value) {
        this.locale = value;
    }

    private void line(String prefix, String text) {
        server.out().line("[" + prefix + name + "] ", text);
    }

    // ---- identity and messages ---------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public void sendMessage(Component message) {
        if (online) {
            line("", Text.plain(message));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.plugins().byDefault(permission, isOp());
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void kick(Component message) {
        server.ticker().execute(() -> {
            if (online) {
                line("kick ", Text.plain(message));
                server.disconnect(this);
            }
        });
    }

    @Override
    public void playSound(Location where, Sound sound, float volume, float pitch) {
        if (online) {
            // Only the sound's name is printed; the location, volume and pitch are ignored.
            line("sound ", sound.name());
        }
    }

    @Override
    public void storeCookie(NamespacedKey key, byte[] value) {
        server.storeCookie(name, key, value);
    }

    // ---- position ----------------------------------------------------------------------------

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves without a teleport line (a walk). */
    void moveTo(Location where) {
        this.location = where.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        Objects.requireNonNull(target, "location");
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        server.ticker().execute(() -> {
            if (!online || target.getWorld() == null) {
                done.complete(false);
                return;
            }
            // No PlayerTeleportEvent is called, so listeners can neither cancel nor redirect the
            // move, unlike Paper, which fires one before teleporting.
            this.location = target.clone();
            line("teleport ", target.getWorld().getName() + " " + Text.number(target.getX()) + " "
                    + Text.number(target.getY()) + " " + Text.number(target.getZ()));
            done.complete(true);
        });
        return done;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    // ---- state -------------------------------------------------------------------------------

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean flag) {
        this.invulnerable = flag;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Effects never run out here: nothing counts the duration down, so an effect stays until
        // removed, while a server drops it when its time ends.
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean value) {
        this.collidable = value;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is called and flight is left as it was, whereas on Paper
        // the change fires that event and creative or spectator mode turns allowed flight on.
        this.gameMode = Objects.requireNonNull(mode, "mode");
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        // Taking flight away also stops a flying player, as on a server.
        this.allowFlight = flight;
        if (!flight) {
            this.flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        // The plugin argument is ignored, so one showPlayer undoes every hide, whereas Bukkit
        // keeps the player hidden until each plugin that hid him shows him again.
        hidden.add(other.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    @Override
    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    // ---- inventory and menus -----------------------------------------------------------------

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void updateInventory() {
        // Nothing to send: the console reads the inventory directly.
    }

    @Override
    public InventoryView openInventory(Inventory menu) {
        if (!online) {
            return null;
        }
        if (!(menu instanceof StandinInventory opened)) {
            throw new IllegalArgumentException("Not an inventory of this server: " + menu);
        }
        if (open != null) {
            closeInventory();
        }
        // No InventoryOpenEvent is called, so no listener can cancel the opening, unlike Paper.
        open = opened;
        opened.viewerList().add(this);
        line("menu ", Text.plain(opened.title()));
        shown.clear();
        printMenuChanges();
        return getOpenInventory();
    }

    /** Prints the slots of the open menu that differ from what was last printed. */
    void printMenuChanges() {
        StandinInventory menu = open;
        if (menu == null) {
            return;
        }
        ItemStack[] items = menu.getContents();
        for (int slot = 0; slot < items.length; slot++) {
            String now = describe(items[slot]);
            String before = shown.get(slot);
            if (!Objects.equals(now, before) && !(now == null && before == null)) {
                line("menu ", slot + ": " + (now == null ? "empty" : now));
                if (now == null) {
                    shown.remove(slot);
                } else {
                    shown.put(slot, now);
                }
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return null;
        }
        Component itemName = item.getItemMeta() == null ? null : item.getItemMeta().displayName();
        String shownName = itemName == null ? "" : Text.plain(itemName);
        return item.getType().name() + (shownName.isBlank() ? "" : " " + shownName);
    }

    @Override
    public void closeInventory() {
        StandinInventory menu = open;
        if (menu == null) {
            return;
        }
        InventoryView view = getOpenInventory();
        server.plugins().callEvent(new InventoryCloseEvent(view));
        // A handler may have opened another menu meanwhile; only the one closed here goes.
        if (open == menu) {
            open = null;
            shown.clear();
        }
        menu.viewerList().remove(this);
        line("menu ", "closed");
    }

    @Override
    public InventoryView getOpenInventory() {
        StandinInventory menu = open;
        Inventory top = menu == null ? crafting : menu;
        return new View(top, inventory, this);
    }

    /** What a player has open. */
    private record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer)
            implements InventoryView {
    }

    /** Whether a menu is open. */
    boolean hasMenu() {
        return open != null;
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }
}
