// Stand-in for the Paper API's InventoryType: the kinds of inventory the stand-in server opens.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST,
    WORKBENCH,
    CRAFTING,
    PLAYER
}
