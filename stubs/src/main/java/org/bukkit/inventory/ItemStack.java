// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.standin.StandinItemMeta;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item: type, amount and meta. */
public final class ItemStack implements Cloneable {

    /** Version tag of the byte format below. */
    private static final int FORMAT = 1;

    private final Material type;
    private int amount;
    private ItemMeta meta;

    /** One item of a type. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** {@code amount} items of a type. */
    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** The type. */
    public Material getType() {
        return type;
    }

    /** How many. */
    public int getAmount() {
        return amount;
    }

    /** Sets how many. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Whether this is no item (air or nothing left). */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A copy of the meta (a fresh one if none was set), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    /** Replaces the meta with a copy of {@code value}; returns whether it was applied. */
    public boolean setItemMeta(ItemMeta value) {
        if (type.isAir()) {
            return false;
        }
        this.meta = value == null ? null : value.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    /**
     * Items to bytes, read back by {@link #deserializeItemsFromBytes}. The stand-in's own format:
     * count, then per slot its type, amount, name, lore and flags (names as MiniMessage).
     */
    public static byte[] serializeItemsAsBytes(ItemStack... items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeInt(items == null ? 0 : items.length);
            for (ItemStack item : items == null ? new ItemStack[0] : items) {
                boolean present = item != null && !item.isEmpty();
                out.writeBoolean(present);
                if (!present) {
                    continue;
                }
                out.writeUTF(item.type.name());
                out.writeInt(item.amount);
                Component name = item.meta == null ? null : item.meta.displayName();
                out.writeBoolean(name != null);
                if (name != null) {
                    out.writeUTF(MiniMessage.miniMessage().serialize(name));
                }
                List<Component> lore = item.meta == null ? null : item.meta.lore();
                out.writeInt(lore == null ? -1 : lore.size());
                for (Component line : lore == null ? List.<Component>of() : lore) {
                    out.writeUTF(MiniMessage.miniMessage().serialize(line));
                }
                List<ItemFlag> flags = item.meta == null ? List.of() : new ArrayList<>(item.meta.getItemFlags());
                out.writeInt(flags.size());
                for (ItemFlag flag : flags) {
                    out.writeUTF(flag.name());
                }
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Items back from {@link #serializeItemsAsBytes}; empty slots come back as null. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != FORMAT) {
                throw new IllegalArgumentException("unknown item format");
            }
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (!in.readBoolean()) {
                    continue;
                }
                ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                StandinItemMeta meta = new StandinItemMeta();
                boolean hasMeta = false;
                if (in.readBoolean()) {
                    meta.displayName(MiniMessage.miniMessage().deserialize(in.readUTF()));
                    hasMeta = true;
                }
                int loreSize = in.readInt();
                if (loreSize >= 0) {
                    List<Component> lore = new ArrayList<>(loreSize);
                    for (int j = 0; j < loreSize; j++) {
                        lore.add(MiniMessage.miniMessage().deserialize(in.readUTF()));
                    }
                    meta.lore(lore);
                    hasMeta = true;
                }
                int flags = in.readInt();
                for (int j = 0; j < flags; j++) {
                    meta.addItemFlags(ItemFlag.valueOf(in.readUTF()));
                    hasMeta = true;
                }
                if (hasMeta) {
                    item.meta = meta;
                }
                items[i] = item;
            }
            return items;
        } catch (IOException broken) {
            throw new IllegalArgumentException("unreadable items", broken);
        }
    }
}
