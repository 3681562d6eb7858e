/*
 * Registers a criterion trigger through a platform implementation that is bound at run time.
 * register calls linkRegister, which on first use gets the bootstrap handle from platformHandle,
 * asks it for a CallSite named "register" of type registerType, and invokes that site's target
 * with the trigger. The call site and the bootstrap handle are cached in Linkage.cells at indexes
 * 0 and 1, and so is any error raised while linking, which each later call then rethrows. The
 * bootstrap handle must resolve before the call site can be linked.
 */
package me.shedaniel.architectury.registry;

import architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade.PlatformMethods;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.shedaniel.architectury.annotations.ExpectPlatform;

import net.minecraft.advancements.ICriterionTrigger;

public final class CriteriaTriggersRegistry {
    
    private CriteriaTriggersRegistry() {
    }
    
    /**
     * The cast to T is unchecked at run time: the object returned by the platform target is handed
     * back as the caller's T.
     */
    @ExpectPlatform
    public static <T extends ICriterionTrigger<?>> T register(T trigger) {
        return (T) linkRegister(trigger);
    }
    
    /**
     * Resolves PlatformMethods.platform once into cell 1. Reflective lookup exceptions go through
     * Linkage.failure so that the cached failure is always a LinkageError.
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
        // Rethrows the cached LinkageError when the lookup failed, instead of returning null.
        return (MethodHandle) linked.get();
    }
    
    private static MethodType platformType() {
        // The bootstrap shape: Lookup, name and requested MethodType in, CallSite out.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType registerType() {
        // Both the parameter and the result use the raw ICriterionTrigger class, because generics
        // are erased in a MethodType.
        return MethodType.methodType(ICriterionTrigger.class, ICriterionTrigger.class);
    }
    
    private static ICriterionTrigger linkRegister(ICriterionTrigger trigger) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // The first caller links and stores the result in cell 0; a LinkageError is stored
                // in its place, so later calls fail the same way without relinking.
                linked = Linkage.keep(0, Linkage.site(platformHandle(), MethodHandles.lookup(), "register", registerType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            // The cast and the parameter type give the exact signature
            // (ICriterionTrigger)ICriterionTrigger that invokeExact needs.
            return (ICriterionTrigger) ((CallSite) linked.get()).getTarget().invokeExact(trigger);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    // Caches lazily linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        
        /**
         * Index 0 caches the register call site and index 1 the bootstrap handle; null means not
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, and the reread hands every racing
            // thread that same object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is reused;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * the Error of the same kind, and all others to IncompatibleClassChangeError. The cause is
         * set to the exception's own cause, or to the exception itself when it has none.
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
         * Invokes the bootstrap, then requires a CallSite whose target type equals the requested
         * type in arguments[2]. Errors are rethrown unchanged; every other throwable becomes a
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
