// Stand-in for the game's GameRules (the game is the host and is not rebuilt here): rule types
// that make values at their default, and values that run their callback when set.
package net.minecraft.world;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    
    public static class RuleType<T> {
        private final Supplier<T> factory;
        
        RuleType(Supplier<T> factory) {
            this.factory = factory;
        }
        
        public T createValue() {
            return factory.get();
        }
    }
    
    public static class BooleanValue {
        private final BiConsumer<MinecraftServer, BooleanValue> callback;
        private boolean value;
        
        BooleanValue(boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            this.value = value;
            this.callback = callback;
        }
        
        public static RuleType<BooleanValue> create(boolean defaultValue) {
            return create(defaultValue, (server, value) -> {
            });
        }
        
        public static RuleType<BooleanValue> create(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new RuleType<>(() -> new BooleanValue(defaultValue, callback));
        }
        
        public boolean get() {
            return value;
        }
        
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
            // The callback runs even when the server is null in this stub, unlike the game, which
            // skips the callback when no server is given.
            callback.accept(server, this);
        }
    }
    
    public static class IntegerValue {
        private final BiConsumer<MinecraftServer, IntegerValue> callback;
        private int value;
        
        IntegerValue(int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            this.value = value;
            this.callback = callback;
        }
        
        public static RuleType<IntegerValue> create(int defaultValue) {
            return create(defaultValue, (server, value) -> {
            });
        }
        
        public static RuleType<IntegerValue> create(int defaultValue, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new RuleType<>(() -> new IntegerValue(defaultValue, callback));
        }
        
        public int get() {
            return value;
        }
        
        public void set(int value, MinecraftServer server) {
            this.value = value;
            callback.accept(server, this);
        }
    }
}
