// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A connected player. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    /** Name (also {@link CommandSender#getName()} and {@link OfflinePlayer#getName()}). */
    @Override
    String getName();

    /** Client address and port. */
    InetSocketAddress getAddress();

    /** Client language. */
    Locale locale();

    /** Disconnects the player with this message. */
    void kick(Component message);

    /** Plays a sound to this player only. */
    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Whether the player may fly. */
    boolean getAllowFlight();

    /** Sets whether the player may fly. */
    void setAllowFlight(boolean flight);

    /** Whether the player is flying. */
    boolean isFlying();

    /** Sets flying; needs flight allowed. */
    void setFlying(boolean value);

    /** Food level, 0 to 20. */
    int getFoodLevel();

    /** Sets the food level. */
    void setFoodLevel(int value);

    /** Saturation. */
    float getSaturation();

    /** Sets the saturation. */
    void setSaturation(float value);

    /** Hides {@code other} from this player. */
    void hidePlayer(Plugin plugin, Player other);

    /** Shows {@code other} to this player again. */
    void showPlayer(Plugin plugin, Player other);

    /** Whether this player sees {@code other}. */
    boolean canSee(Player other);

    /** Sends the inventory to the client again. */
    void updateInventory();

    /** Asks the client to keep a cookie. */
    void storeCookie(NamespacedKey key, byte[] value);
}
