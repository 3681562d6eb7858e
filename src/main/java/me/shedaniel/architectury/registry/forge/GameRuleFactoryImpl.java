/*
 * Builds boolean and integer rule types by handing the default value, and the change callback
 * where one is given, to the game's create methods. Each returned RuleType makes a fresh value at
 * that default through createValue. The forms without a callback leave it to the game's own
 * create, so a change to their values reaches no listener of this code.
 */
package me.shedaniel.architectury.registry.forge;

import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.GameRules;

public final class GameRuleFactoryImpl {
    private GameRuleFactoryImpl() {
    }
    
    public static GameRules.RuleType<GameRules.BooleanValue> createBooleanRule(boolean defaultValue) {
        return GameRules.BooleanValue.create(defaultValue);
    }
    
    /**
     * The callback receives the server and the value object, which already holds the new value
     * when the game calls it.
     */
    public static GameRules.RuleType<GameRules.BooleanValue> createBooleanRule(boolean defaultValue, BiConsumer<MinecraftServer, GameRules.BooleanValue> changedCallback) {
        return GameRules.BooleanValue.create(defaultValue, changedCallback);
    }
    
    public static GameRules.RuleType<GameRules.IntegerValue> createIntRule(int defaultValue) {
        return GameRules.IntegerValue.create(defaultValue);
    }
    
    public static GameRules.RuleType<GameRules.IntegerValue> createIntRule(int defaultValue, BiConsumer<MinecraftServer, GameRules.IntegerValue> changedCallback) {
        return GameRules.IntegerValue.create(defaultValue, changedCallback);
    }
}
