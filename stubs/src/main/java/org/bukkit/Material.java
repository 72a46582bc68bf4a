// Stand-in for the Paper API's Material, written for this project's plugin and stand-in server:
// the materials that the plugin, the stand-in's recipes and a user's tries name.
package org.bukkit;

/**
 * Holds only these constants, so valueOf with any other Paper material name throws here.
 */
public enum Material {
    AIR(0, false, false, null),
    APPLE(64, false, true, null),
    ARROW(64, false, false, null),
    BARRIER(64, true, false, null),
    BOOK(64, false, false, null),
    BREAD(64, false, true, null),
    BRICKS(64, true, false, null),
    BUCKET(16, false, false, null),
    CAKE(1, true, false, null),
    CHARCOAL(64, false, false, null),
    CHEST(64, true, false, null),
    CLOCK(64, false, false, null),
    COAL(64, false, false, null),
    COBBLESTONE(64, true, false, null),
    COMPASS(64, false, false, null),
    CRAFTING_TABLE(64, true, false, null),
    DIAMOND(64, false, false, null),
    DIRT(64, true, false, null),
    EGG(16, false, false, null),
    ENDER_PEARL(16, false, false, null),
    GRAY_DYE(64, false, false, null),
    GRAY_STAINED_GLASS_PANE(64, true, false, null),
    HOPPER(64, true, false, null),
    IRON_AXE(1, false, false, null),
    IRON_INGOT(64, false, false, null),
    IRON_PICKAXE(1, false, false, null),
    IRON_SWORD(1, false, false, null),
    LIME_DYE(64, false, false, null),
    MILK_BUCKET(1, false, false, BUCKET),
    MINECART(1, false, false, null),
    NAME_TAG(64, false, false, null),
    OAK_LOG(64, true, false, null),
    OAK_PLANKS(64, true, false, null),
    PAPER(64, false, false, null),
    PISTON(64, true, false, null),
    REDSTONE(64, false, false, null),
    SNOWBALL(16, false, false, null),
    SNOW_BLOCK(64, true, false, null),
    STICK(64, false, false, null),
    STONE(64, true, false, null),
    SUGAR(64, false, false, null),
    SUGAR_CANE(64, false, false, null),
    TORCH(64, true, false, null),
    WHEAT(64, false, false, null),
    WOODEN_AXE(1, false, false, null),
    WOODEN_PICKAXE(1, false, false, null);

    private final int maxStackSize;
    private final boolean block;
    private final boolean edible;
    private final Material craftingRemainingItem;

    Material(int maxStackSize, boolean block, boolean edible, Material craftingRemainingItem) {
        this.maxStackSize = maxStackSize;
        this.block = block;
        this.edible = edible;
        this.craftingRemainingItem = craftingRemainingItem;
    }

    public int getMaxStackSize() {
        return this.maxStackSize;
    }

    public boolean isItem() {
        return this != AIR;
    }

    /**
     * AIR and SUGAR_CANE answer false here, unlike Paper, where both are block materials: air
     * counts as a block, and sugar cane is placed as itself.
     */
    public boolean isBlock() {
        return this.block;
    }

    public boolean isEdible() {
        return this.edible;
    }

    /**
     * What stays in the grid when one of these is used in a craft; null where nothing does.
     */
    public Material getCraftingRemainingItem() {
        return this.craftingRemainingItem;
    }
}
