/*
 * Builds boolean and integer game rule types through platform implementations bound at run time.
 * Each of the four public factories calls its own link method, which on first use asks the shared
 * bootstrap handle from platformHandle for a CallSite matching a name and a MethodType, then
 * invokes that site's target. Linkage.cells holds five slots: 0 for the plain boolean rule, 1 for
 * the bootstrap handle, 2 for the boolean rule with a callback, 3 for the plain int rule and 4 for
 * the int rule with a callback. Overloads that share a name are linked separately, and only the
 * requested type tells them apart. Any linking failure is cached in its slot and rethrown on each
 * later call to that factory.
 */
package me.shedaniel.architectury.registry;

import architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade.PlatformMethods;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import me.shedaniel.architectury.annotations.ExpectPlatform;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.GameRules;

public final class GameRuleFactory {
    
    private GameRuleFactory() {
    }
    
    /**
     * Returns the rule type built by the linked target; errors from the target or from linking are
     * rethrown unchanged.
     */
    @ExpectPlatform
    public static GameRules.RuleType<GameRules.BooleanValue> createBooleanRule(boolean defaultValue) {
        return linkCreateBooleanRule(defaultValue);
    }
    
    /**
     * Links through cell 2, separately from the one-argument overload, so a failure in one
     * overload does not affect the other.
     */
    @ExpectPlatform
    public static GameRules.RuleType<GameRules.BooleanValue> createBooleanRule(boolean defaultValue, BiConsumer<MinecraftServer, GameRules.BooleanValue> changedCallback) {
        return linkCreateBooleanRuleWithCallback(defaultValue, changedCallback);
    }
    
    /**
     * Backed by cell 3; the default value is passed to the target as a primitive int without
     * boxing.
     */
    @ExpectPlatform
    public static GameRules.RuleType<GameRules.IntegerValue> createIntRule(int defaultValue) {
        return linkCreateIntRule(defaultValue);
    }
    
    @ExpectPlatform
    public static GameRules.RuleType<GameRules.IntegerValue> createIntRule(int defaultValue, BiConsumer<MinecraftServer, GameRules.IntegerValue> changedCallback) {
        return linkCreateIntRuleWithCallback(defaultValue, changedCallback);
    }
    
    /**
     * Resolves PlatformMethods.platform once into cell 1, which all four link methods share. If
     * this lookup fails, the error is cached here and also ends up in the slot of whichever
     * factory first needed it.
     */
    private static MethodHandle platformHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlatformMethods.class, "platform", platformType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        // Throws the cached LinkageError when the lookup failed.
        return (MethodHandle) linked.get();
    }
    
    private static MethodType platformType() {
        // The bootstrap signature taking Lookup, name and MethodType and returning CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType booleanRuleType() {
        // The raw RuleType class stands for both BooleanValue and IntegerValue rule types, because
        // a MethodType carries no generic arguments.
        return MethodType.methodType(GameRules.RuleType.class, boolean.class);
    }
    
    private static GameRules.RuleType linkCreateBooleanRule(boolean defaultValue) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // Only the first call links; the call site, or the LinkageError thrown while
                // linking, stays in cell 0 for every later call.
                linked = Linkage.keep(0, Linkage.site(platformHandle(), MethodHandles.lookup(), "createBooleanRule", booleanRuleType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            // The parameter is a primitive boolean, so the call type matches booleanRuleType for
            // invokeExact.
            return (GameRules.RuleType) ((CallSite) linked.get()).getTarget().invokeExact(defaultValue);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType booleanRuleCallbackType() {
        // This differs from booleanRuleType only by the trailing BiConsumer, which makes the
        // one-argument and two-argument createBooleanRule links distinct.
        return MethodType.methodType(GameRules.RuleType.class, boolean.class, BiConsumer.class);
    }
    
    private static GameRules.RuleType linkCreateBooleanRuleWithCallback(boolean defaultValue, BiConsumer changedCallback) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                // Passes the same name as cell 0 but booleanRuleCallbackType, so the requested
                // type is the only thing that distinguishes this link.
                linked = Linkage.keep(2, Linkage.site(platformHandle(), MethodHandles.lookup(), "createBooleanRule", booleanRuleCallbackType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        try {
            // A primitive boolean and a raw BiConsumer give exactly the type (boolean,
            // BiConsumer)RuleType that invokeExact checks against booleanRuleCallbackType.
            return (GameRules.RuleType) ((CallSite) linked.get()).getTarget().invokeExact(defaultValue, changedCallback);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType intRuleType() {
        return MethodType.methodType(GameRules.RuleType.class, int.class);
    }
    
    private static GameRules.RuleType linkCreateIntRule(int defaultValue) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                // Same pattern as the boolean case, using cell 3 and the int-only type.
                linked = Linkage.keep(3, Linkage.site(platformHandle(), MethodHandles.lookup(), "createIntRule", intRuleType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        try {
            // The primitive int parameter makes the call type match intRuleType exactly.
            return (GameRules.RuleType) ((CallSite) linked.get()).getTarget().invokeExact(defaultValue);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType intRuleCallbackType() {
        return MethodType.methodType(GameRules.RuleType.class, int.class, BiConsumer.class);
    }
    
    private static GameRules.RuleType linkCreateIntRuleWithCallback(int defaultValue, BiConsumer changedCallback) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                // Shares the name createIntRule with cell 3; intRuleCallbackType selects the
                // callback variant.
                linked = Linkage.keep(4, Linkage.site(platformHandle(), MethodHandles.lookup(), "createIntRule", intRuleCallbackType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        try {
            // The types (int, BiConsumer)RuleType match intRuleCallbackType exactly, as
            // invokeExact requires.
            return (GameRules.RuleType) ((CallSite) linked.get()).getTarget().invokeExact(defaultValue, changedCallback);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    // Caches lazily linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        
        /**
         * Five slots, one for each link method plus slot 1 for the bootstrap handle; null means
         * that entry is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored result survives, and the reread returns it, so threads that
            // link at the same time all use the same call site or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Returns a LinkageError cause as it is. Otherwise it builds the Error that matches the
         * exception kind: illegal access, missing method or missing field, falling back to
         * IncompatibleClassChangeError. The cause is the original cause, or the exception itself
         * when there is none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        
        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. For example, a site typed (int)RuleType returned for
         * intRuleCallbackType fails with WrongMethodTypeException, which is then wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
