// Stand-in for the game's ICriterionTrigger (the game is the host and is not rebuilt here): a
// trigger is known by its id.
package net.minecraft.advancements;

import net.minecraft.util.ResourceLocation;

public interface ICriterionTrigger<T> {
    ResourceLocation getId();
}
