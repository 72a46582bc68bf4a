// Stand-in for the Paper API's Block: a position in a world, read live.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Lacks equals, so two Blocks at one position differ, unlike Paper's.
 */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return this.world.getType(this.x, this.y, this.z);
    }

    public Location getLocation() {
        return new Location(this.world, this.x, this.y, this.z);
    }

    public BlockState getState() {
        return this.world.getState(this.x, this.y, this.z);
    }
}
