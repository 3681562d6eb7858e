/*
 * Forwards getColorValue to an implementation that is resolved at run time. On the first call it
 * looks up the static method platform on PlatformMethods as a bootstrap method. It invokes that
 * method with this class's lookup, the name and the type (DyeColor)int, and keeps the CallSite
 * that comes back. Linkage.cells holds the call site in cell 0 and the bootstrap handle in cell 1.
 * A linking failure is stored in the same cell, so later calls rethrow it instead of retrying.
 */
package me.shedaniel.architectury.hooks;

import architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade.PlatformMethods;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import me.shedaniel.architectury.annotations.ExpectPlatform;

import net.minecraft.item.DyeColor;

public class DyeColorHooks {
    
    private DyeColorHooks() {
    }
    
    /**
     * Returns whatever int the linked target produces, and any exception the target throws reaches
     * the caller unchanged.
     */
    @ExpectPlatform
    public static int getColorValue(DyeColor color) {
        return callGetColorValue(color);
    }
    
    private static int callGetColorValue(DyeColor color) {
        // A null cell means nothing has been linked yet; threads racing here may each link, but
        // only the first stored result is used.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle is fetched first, then site invokes it and checks the
                // target type; keep publishes the result only if the cell is still empty.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getColorValue", getColorValueType()), null);
            } catch (LinkageError error) {
                // The error is cached as well, so every later call rethrows this same error from
                // get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the cast to int and the DyeColor argument to match the target type
            // exactly, which site already verified.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(color);
        } catch (Throwable thrown) {
            // Checked throwables from the target leave as they are rather than wrapped, although
            // getColorValue declares none.
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to PlatformMethods.platform for the call site this class links.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlatformMethods.class, "platform", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // like any other linking error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType getColorValueType() {
        // Must equal the public method's signature, because site rejects a target of any other
        // type.
        return MethodType.methodType(int.class, DyeColor.class);
    }
    
    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        /**
         * keep is always given either a non-null value with a null error, or a null value with an
         * error.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored entry permanent; the re-read returns
            // that winner to a thread that lost the race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a mismatch would make invokeExact fail
                // later, so it is rejected here at link time.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Errors, including the ClassCastException and WrongMethodTypeException above,
                // become a BootstrapMethodError, which is a LinkageError and so gets cached by the
                // callers.
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // This is the fallback; the checks below pick a closer type, so for example a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause becomes the exception's own cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked, so the throwable escapes unwrapped; the RuntimeException
            // return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
