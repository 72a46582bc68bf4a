// Stand-in for the Paper API's BlockState: the block at a position.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Keeps no material, unlike Paper's BlockState, which has getType.
 */
public class BlockState {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public BlockState(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public Location getLocation() {
        return new Location(this.world, this.x, this.y, this.z);
    }
}
