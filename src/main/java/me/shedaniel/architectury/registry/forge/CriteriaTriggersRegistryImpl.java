package me.shedaniel.architectury.registry.forge;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.ICriterionTrigger;

public final class CriteriaTriggersRegistryImpl {
    private CriteriaTriggersRegistryImpl() {
    }
    
    // Erases to (ICriterionTrigger)ICriterionTrigger, the type that the call site asks for.
    public static <T extends ICriterionTrigger<?>> T register(T trigger) {
        // An id that is already registered makes this throw IllegalArgumentException, and the
        // first trigger stays registered.
        return CriteriaTriggers.register(trigger);
    }
}
