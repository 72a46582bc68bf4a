// Stand-in for the Paper API's Chunk: a 16x16 column of the stand-in world and its chests.
package org.bukkit;

import org.bukkit.block.BlockState;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public BlockState[] getTileEntities() {
        return this.world.tileEntitiesIn(this.x, this.z).toArray(new BlockState[0]);
    }
}
