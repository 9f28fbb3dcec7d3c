// Stand-in for Paper: only the members this project calls, written from the callers (not from Paper's sources).
package org.bukkit;

/** A point in a world, with facing. */
public final class Location implements Cloneable {

    private final World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /** Point without facing. */
    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /** Point with facing. */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The world, may be null. */
    public World getWorld() {
        return world;
    }

    /** X. */
    public double getX() {
        return x;
    }

    /** Y. */
    public double getY() {
        return y;
    }

    /** Z. */
    public double getZ() {
        return z;
    }

    /** Yaw. */
    public float getYaw() {
        return yaw;
    }

    /** Pitch. */
    public float getPitch() {
        return pitch;
    }

    /** Squared distance to another point of the same world. */
    public double distanceSquared(Location other) {
        if (other == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }
}
