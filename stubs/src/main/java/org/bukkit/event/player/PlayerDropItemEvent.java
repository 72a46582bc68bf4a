// Stand-in for the Paper API's PlayerDropItemEvent: a player throws a stack out.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class PlayerDropItemEvent extends Event implements Cancellable {
    private final Player player;
    private final Item itemDrop;

    public PlayerDropItemEvent(Player player, Item itemDrop) {
        this.player = player;
        this.itemDrop = itemDrop;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Item getItemDrop() {
        return this.itemDrop;
    }
}
