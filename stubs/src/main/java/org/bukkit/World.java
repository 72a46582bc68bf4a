// Stand-in for the Paper API's World: blocks by position, chests as tile entities in chunks of
// 16x16 columns (all loaded), dropped items, and particles printed as they spawn.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Consumer<String> output;
    private final Map<Position, Material> blocks = new HashMap<>();
    private final Map<Position, Chest> chests = new LinkedHashMap<>();
    private final List<Item> droppedItems = new ArrayList<>();

    public World(String name, int minHeight, int maxHeight, Consumer<String> output) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.output = output;
    }

    public String getName() {
        return this.name;
    }

    public int getMinHeight() {
        return this.minHeight;
    }

    /**
     * One above the highest block.
     */
    public int getMaxHeight() {
        return this.maxHeight;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Every chunk of the stand-in world stays loaded.
        return true;
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return this.blocks.getOrDefault(new Position(x, y, z), Material.AIR);
    }

    /**
     * Sets a block; a chest gets its own 27-slot inventory, and any other type removes the chest
     * that stood there.
     */
    public void setType(int x, int y, int z, Material type) {
        Position position = new Position(x, y, z);
        this.chests.remove(position);
        if (type == Material.AIR) {
            this.blocks.remove(position);
            return;
        }

        this.blocks.put(position, type);
        if (type == Material.CHEST) {
            this.chests.put(position, new Chest(this, x, y, z));
        }
    }

    /**
     * Gives back the same live Chest object on every call, where Paper hands out a fresh snapshot
     * each time.
     */
    public BlockState getState(int x, int y, int z) {
        Chest chest = this.chests.get(new Position(x, y, z));
        return chest != null ? chest : new BlockState(this, x, y, z);
    }

    List<BlockState> tileEntitiesIn(int chunkX, int chunkZ) {
        List<BlockState> states = new ArrayList<>();
        for (Chest chest : this.chests.values()) {
            if (Math.floorDiv(chest.getX(), 16) == chunkX && Math.floorDiv(chest.getZ(), 16) == chunkZ) {
                states.add(chest);
            }
        }
        return states;
    }

    /**
     * Only prints the particle, its block position and any dust options; count, offsets and extra
     * are ignored, where Paper sends the particles to players.
     */
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        String colour = "";
        if (data instanceof Particle.DustOptions) {
            Particle.DustOptions dust = (Particle.DustOptions) data;
            colour = " colour " + dust.getColor() + " size " + dust.getSize();
        }
        this.output.accept("particle " + particle + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + colour);
    }

    /**
     * Drops exactly at a copy of the given location, where Paper adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = new Item(stack.clone(), location.clone());
        addDroppedItem(item);
        return item;
    }

    public void addDroppedItem(Item item) {
        this.droppedItems.add(item);
        Location location = item.getLocation();
        this.output.accept("dropped " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount()
            + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }

    public List<Item> getDroppedItems() {
        return this.droppedItems;
    }

    private record Position(int x, int y, int z) {
    }
}
