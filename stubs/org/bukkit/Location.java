// Stand-in for the Paper server API: a point in a world.
package org.bukkit;

import org.bukkit.block.Block;

public final class Location {
    private final World world;
    private final double x;
    private double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Only y is settable here; Bukkit's Location also sets x and z.
     */
    public void setY(double y) {
        this.y = y;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return new Block(new Location(world, getBlockX(), getBlockY(), getBlockZ()));
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }
}
