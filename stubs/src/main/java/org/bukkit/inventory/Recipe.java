// Stand-in for the Paper API's Recipe: something that makes a result.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
