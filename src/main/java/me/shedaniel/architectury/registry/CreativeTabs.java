/*
 * Sends creative-tab creation to a platform implementation that is found at run time. create calls
 * linkCreate, which on first use gets the bootstrap handle from platformHandle, runs it with the
 * name "create" and createType to get a CallSite, and then invokes that site's target with the
 * caller's arguments. The bootstrap handle and the call site are both stored in the shared
 * Linkage.cells array, in cells 1 and 0, so later calls skip all lookups. A linking failure is
 * stored in the same cell and rethrown on every later call, because no empty cell remains to
 * trigger a retry.
 */
package me.shedaniel.architectury.registry;

import architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade.PlatformMethods;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import me.shedaniel.architectury.annotations.ExpectPlatform;

import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CreativeTabs {
    
    private CreativeTabs() {}
    
    /**
     * Returns whatever ItemGroup the linked target builds from name and icon; errors from linking
     * or from the target reach the caller as thrown, checked ones included.
     */
    @ExpectPlatform
    public static ItemGroup create(ResourceLocation name, Supplier<ItemStack> icon) {
        return linkCreate(name, icon);
    }
    
    /**
     * Looks up the static bootstrap method "platform" on PlatformMethods once and caches the
     * handle in cell 1. A ReflectiveOperationException from findStatic is first turned into a
     * LinkageError by Linkage.failure, so that every failure is cached and rethrown as a
     * LinkageError.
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
        // Throws the cached error instead of returning when the lookup failed, so a failed lookup
        // is not attempted again.
        return (MethodHandle) linked.get();
    }
    
    private static MethodType platformType() {
        // Bootstrap signature (Lookup, String, MethodType) returning CallSite, the standard
        // leading parameters of an invokedynamic bootstrap method.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType createType() {
        return MethodType.methodType(ItemGroup.class, ResourceLocation.class, Supplier.class);
    }
    
    private static ItemGroup linkCreate(ResourceLocation name, Supplier icon) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // A LinkageError from platformHandle or from Linkage.site lands in cell 0, so
                // every later create call rethrows it.
                linked = Linkage.keep(0, Linkage.site(platformHandle(), MethodHandles.lookup(), "create", createType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            // The cast to ItemGroup and the parameter types make the call type match createType
            // exactly, which invokeExact requires.
            return (ItemGroup) ((CallSite) linked.get()).getTarget().invokeExact(name, icon);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    // Caches lazily linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        
        /**
         * Index 0 holds the create call site and index 1 the bootstrap handle; a null slot means
         * that item is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored in a slot is kept. If two threads link at the same
            // time, both reread the slot and use the winner's result, and the other result is
            // dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Turns a reflective exception into the LinkageError a failed link would raise. A
         * LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals arguments[2]; otherwise ClassCastException or WrongMethodTypeException is
         * thrown. Errors pass through unchanged, and any other throwable, those two included, is
         * wrapped in BootstrapMethodError, which is a LinkageError the caller can cache.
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
