/*
 * Keeps a box of blocks in one world and tells whether a location lies in it, by world name and
 * floored block coordinates.
 */
package ru.obledex.pointszone;

import org.bukkit.Location;

/**
 * A named zone: block bounds in one world, both ends included.
 */
record CuboidRegion(String name, String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * Only the first corner's world is kept; corners (5,70,5) and (0,64,0), in either order, give
     * mins 0,64,0 and maxes 5,70,5.
     */
    static CuboidRegion between(String name, Location first, Location second) {
        return new CuboidRegion(name, first.getWorld().getName(),
                Math.min(first.getBlockX(), second.getBlockX()), Math.min(first.getBlockY(), second.getBlockY()), Math.min(first.getBlockZ(), second.getBlockZ()),
                Math.max(first.getBlockX(), second.getBlockX()), Math.max(first.getBlockY(), second.getBlockY()), Math.max(first.getBlockZ(), second.getBlockZ()));
    }

    boolean contains(Location location) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // A fractional x of 5.9 floors to block 5, which is inside a box ending at 5.
        return location.getWorld().getName().equals(world)
                && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
