// Stand-in for the Paper API's ShapelessRecipe: a list of choices in any arrangement.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public final class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        // There is no nine-ingredient limit here; Paper refuses a tenth ingredient.
        this.choices.add(choice);
        return this;
    }

    public NamespacedKey getKey() {
        return this.key;
    }

    @Override
    public ItemStack getResult() {
        return this.result.clone();
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(this.choices);
    }
}
