// Stand-in for the Paper API's ItemStack: a material, an amount and an optional meta. Stacks are
// similar when their type and meta are equal.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return this.type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return this.meta != null;
    }

    /**
     * A copy of the meta, or a new empty one when the stack has none (null for air).
     */
    public ItemMeta getItemMeta() {
        return this.meta != null ? this.meta.clone() : Bukkit.getItemFactory().getItemMeta(this.type);
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == this.type && Objects.equals(other.meta, this.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(this.type, this.amount);
        copy.setItemMeta(this.meta);
        return copy;
    }

    @Override
    public String toString() {
        return this.type + " x" + this.amount + (this.meta == null ? "" : " " + this.meta);
    }
}
