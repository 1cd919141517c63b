// Stand-in for the Bukkit API: org.bukkit.Location.
package org.bukkit;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private String standInDropper;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Stand-in helper: names the player a location was taken from, for the "dropped ... by" line. */
    public Location standInFrom(String playerName) {
        this.standInDropper = playerName;
        return this;
    }

    /** Stand-in helper: the player named by standInFrom, or null. */
    public String standInDropper() {
        return standInDropper;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
