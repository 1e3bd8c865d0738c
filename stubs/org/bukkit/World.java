// Stand-in for the Paper server API: a world, known by its name and its height range.
package org.bukkit;

public final class World {
    private final String name;
    private final int minHeight;
    private final int maxHeight;

    World(String name, int minHeight, int maxHeight) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
