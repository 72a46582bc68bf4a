// Stand-in for the Paper API's ShapedRecipe: rows of shape characters, each mapped to a choice.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] shape = new String[0];
    private final Map<Character, RecipeChoice> choices = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... rows) {
        // Any rows are kept; Paper checks the shape's size and that it is rectangular.
        this.shape = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        // Paper rejects a key that is not in the shape.
        this.choices.put(key, choice);
        return this;
    }

    public NamespacedKey getKey() {
        return this.key;
    }

    @Override
    public ItemStack getResult() {
        return this.result.clone();
    }

    public String[] getShape() {
        return this.shape.clone();
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return new LinkedHashMap<>(this.choices);
    }
}
