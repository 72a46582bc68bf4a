// Stand-in for the Paper API's Player: a player of the stand-in server with an inventory, a
// cursor, an open view (their own 2x2 crafting view when nothing else is open), a block they look
// at, and permissions that follow plugin.yml's defaults unless set for them.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.server.StandInServer;

public final class Player implements CommandSender, InventoryHolder {
    private static final double EYE_HEIGHT = 1.62;

    private final StandInServer server;
    private final UUID uniqueId;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView craftingView;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private InventoryView openView;
    private ItemStack cursor;
    private Location location;
    private Location target;
    private boolean sneaking;
    private boolean online = true;

    public Player(StandInServer server, String name, Location location) {
        this.server = server;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.name = name;
        this.location = location.clone();
        this.craftingView = new InventoryView(new Inventory(InventoryType.CRAFTING, 5, this, "Crafting", null), this);
        this.openView = this.craftingView;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }

    public boolean isOnline() {
        return this.online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return this.sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = this.permissions.get(permission);
        return set != null ? set : this.server.permissionDefault(permission, false);
    }

    public void setPermission(String permission, boolean value) {
        this.permissions.put(permission, value);
    }

    @Override
    public void sendMessage(String message) {
        this.server.print("[" + this.name + "] " + message);
    }

    @Override
    public PlayerInventory getInventory() {
        return this.inventory;
    }

    public ItemStack getItemOnCursor() {
        return this.cursor;
    }

    public void setItemOnCursor(ItemStack stack) {
        this.cursor = stack == null || stack.getType() == Material.AIR ? null : stack;
    }

    public void updateInventory() {
        this.server.print("inventory sent to " + this.name);
    }

    public InventoryView getOpenInventory() {
        return this.openView;
    }

    /**
     * Closes the view that is open, then opens this one unless an InventoryOpenEvent handler
     * cancels it; then it answers null.
     */
    public InventoryView openInventory(Inventory top) {
        if (this.openView != this.craftingView) {
            closeInventory();
        }
        InventoryView view = new InventoryView(top, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        this.server.callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        this.openView = view;
        return view;
    }

    /**
     * Fires InventoryCloseEvent while the view is still open, then hands back, as the host does,
     * what is left in a crafting grid and on the cursor.
     */
    public void closeInventory() {
        InventoryView closing = this.openView;
        this.server.callEvent(new InventoryCloseEvent(closing));
        this.openView = this.craftingView;
        Inventory top = closing.getTopInventory();
        if (closing.getType() == InventoryType.WORKBENCH || closing.getType() == InventoryType.CRAFTING) {
            top.setItem(0, null);
            for (int slot = 1; slot < top.getSize(); slot++) {
                give(top.getItem(slot));
                top.setItem(slot, null);
            }
        }
        give(this.cursor);
        this.cursor = null;
    }

    /**
     * Adds the stack to the inventory and drops what does not fit at the player's feet.
     */
    public void give(ItemStack stack) {
        if (stack == null) {
            return;
        }
        for (ItemStack leftover : this.inventory.addItem(stack).values()) {
            getWorld().dropItemNaturally(this.location, leftover);
        }
    }

    public void setTargetBlock(Location target) {
        this.target = target == null ? null : target.clone();
    }

    /**
     * The block set as looked at, when it is not air and its centre is within maxDistance of the
     * player's eyes.
     */
    public Block getTargetBlockExact(int maxDistance) {
        if (this.target == null) {
            return null;
        }
        double dx = this.target.getBlockX() + 0.5 - this.location.getX();
        double dy = this.target.getBlockY() + 0.5 - (this.location.getY() + EYE_HEIGHT);
        double dz = this.target.getBlockZ() + 0.5 - this.location.getZ();
        Block block = this.target.getBlock();
        if (Math.sqrt(dx * dx + dy * dy + dz * dz) > maxDistance || block.getType() == Material.AIR) {
            return null;
        }
        return block;
    }

    public Location getLocation() {
        return this.location.clone();
    }

    public World getWorld() {
        return this.location.getWorld();
    }
}
