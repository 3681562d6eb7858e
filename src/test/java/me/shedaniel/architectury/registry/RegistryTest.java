/*
 * Checks the registry helpers. A creative tab gets its dotted label and the icon from its
 * supplier, and a criterion trigger is registered once and found again by its id. A second trigger
 * with the same id is refused and leaves the first in place. Game rules start at their defaults,
 * and their callbacks run on each set, receiving the server and the new value.
 */
package me.shedaniel.architectury.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.ICriterionTrigger;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.GameRules;

import org.junit.jupiter.api.Test;

class RegistryTest {
    
    @Test
    void creativeTabLabelAndIcon() {
        ItemStack stack = new ItemStack();
        ItemGroup tab = CreativeTabs.create(new ResourceLocation("mymod", "tools"), () -> stack);
        // The namespace mymod and the path tools are joined with a dot, not the colon of the id's
        // text.
        assertEquals("mymod.tools", tab.getPath());
        assertSame(stack, tab.createIcon());
    }
    
    @Test
    void triggerRegisteredOnceById() {
        // The trigger registry is static and lives for the whole run, so this id must not be
        // registered by any other test, or the first register below would already throw.
        ResourceLocation id = new ResourceLocation("mymod", "jumped");
        ICriterionTrigger<Object> trigger = () -> id;
        assertSame(trigger, CriteriaTriggersRegistry.register(trigger));
        assertSame(trigger, CriteriaTriggers.get(id));
        ICriterionTrigger<Object> second = () -> id;
        // The second lambda is a different object with the same id, so it is refused by id, not by
        // identity.
        assertThrows(IllegalArgumentException.class, () -> CriteriaTriggersRegistry.register(second));
        // The refused register leaves the first trigger in place rather than replacing it.
        assertSame(trigger, CriteriaTriggers.get(id));
    }
    
    @Test
    void rulesStartAtDefault() {
        assertTrue(GameRuleFactory.createBooleanRule(true).createValue().get());
        assertEquals(7, GameRuleFactory.createIntRule(7).createValue().get());
    }
    
    /**
     * Each set adds the server and then the value as the callback sees it: false from the boolean
     * rule, then 12 from the integer rule.
     */
    @Test
    void ruleCallbacksRunOnSet() {
        MinecraftServer server = new MinecraftServer();
        List<Object> seen = new ArrayList<>();
        GameRules.BooleanValue flag = GameRuleFactory.createBooleanRule(true, (changedOn, value) -> {
            seen.add(changedOn);
            seen.add(value.get());
        }).createValue();
        flag.set(false, server);
        assertFalse(flag.get());
        GameRules.IntegerValue count = GameRuleFactory.createIntRule(7, (changedOn, value) -> {
            seen.add(changedOn);
            seen.add(value.get());
        }).createValue();
        assertEquals(7, count.get());
        count.set(12, server);
        assertEquals(12, count.get());
        // Four entries mean two per set and none from createValue, so making a value at its
        // default runs no callback.
        assertEquals(4, seen.size());
        assertSame(server, seen.get(0));
        // The callback already sees false because set stores the new value before it calls the
        // callback.
        assertEquals(false, seen.get(1));
        assertSame(server, seen.get(2));
        assertEquals(12, seen.get(3));
    }
}
