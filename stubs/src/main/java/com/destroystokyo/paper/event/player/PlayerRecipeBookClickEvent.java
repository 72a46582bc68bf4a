// Stand-in for Paper's PlayerRecipeBookClickEvent: a player picked a recipe in the recipe book.
package com.destroystokyo.paper.event.player;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class PlayerRecipeBookClickEvent extends Event implements Cancellable {
    private final Player player;
    /**
     * Unlike Paper's event, recipe and makeAll cannot be changed by handlers here, since there are
     * no setters.
     */
    private final NamespacedKey recipe;
    private final boolean makeAll;

    public PlayerRecipeBookClickEvent(Player player, NamespacedKey recipe, boolean makeAll) {
        this.player = player;
        this.recipe = recipe;
        this.makeAll = makeAll;
    }

    public Player getPlayer() {
        return this.player;
    }

    public NamespacedKey getRecipe() {
        return this.recipe;
    }

    public boolean isMakeAll() {
        return this.makeAll;
    }
}
