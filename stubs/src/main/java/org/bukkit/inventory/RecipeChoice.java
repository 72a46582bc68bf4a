// Stand-in for the Paper API's RecipeChoice: what an ingredient slot accepts.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack stack);

    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(List<Material> choices) {
            // An empty list is accepted here; Paper's MaterialChoice rejects it.
            this.choices = List.copyOf(choices);
        }

        public List<Material> getChoices() {
            return this.choices;
        }

        @Override
        public boolean test(ItemStack stack) {
            return this.choices.contains(stack.getType());
        }
    }
}
