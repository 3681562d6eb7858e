// Stand-in for the game's CriteriaTriggers (the game is the host and is not rebuilt here): the
// registry of triggers by id.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class CriteriaTriggers {
    private static final Map<ResourceLocation, ICriterionTrigger<?>> REGISTRY = new HashMap<>();
    
    public static synchronized <T extends ICriterionTrigger<?>> T register(T trigger) {
        if (REGISTRY.containsKey(trigger.getId())) {
            throw new IllegalArgumentException("Duplicate criterion id " + trigger.getId());
        }
        REGISTRY.put(trigger.getId(), trigger);
        return trigger;
    }
    
    public static synchronized ICriterionTrigger<?> get(ResourceLocation id) {
        return REGISTRY.get(id);
    }
}
