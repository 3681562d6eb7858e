/*
 * Forwards four explosion accessors (position, source entity, radius read and radius write) to
 * targets linked at run time through PlatformMethods.platform. Each accessor has its own cell in
 * Linkage.cells, and cell 1 is the bootstrap handle that all four share. On first use a method
 * invokes the bootstrap with its name and exact MethodType, checks that the returned CallSite has
 * that type, and stores it. It then calls the target with invokeExact. A failure to link is stored
 * in place of the call site and rethrown on every later call of that accessor only.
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

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Explosion;

import org.jetbrains.annotations.Nullable;

public final class ExplosionHooks {
    private ExplosionHooks() {
    }
    
    /**
     * Returns the Vector3d produced by the platform target for getPosition.
     */
    @ExpectPlatform
    public static Vector3d getPosition(Explosion explosion) {
        return callGetPosition(explosion);
    }
    
    /**
     * The annotation marks that the target may return null; a null result passes through the
     * Entity cast unchanged.
     */
    @Nullable
    @ExpectPlatform
    public static Entity getSource(Explosion explosion) {
        return callGetSource(explosion);
    }
    
    /**
     * Reads the radius through the target linked in cell 3.
     */
    @ExpectPlatform
    public static float getRadius(Explosion explosion) {
        return callGetRadius(explosion);
    }
    
    /**
     * Writes the radius through the target linked in cell 4; nothing is returned.
     */
    @ExpectPlatform
    public static void setRadius(Explosion explosion, float radius) {
        callSetRadius(explosion, radius);
    }
    
    private static Vector3d callGetPosition(Explosion explosion) {
        // The accessors use cells 0, 2, 3 and 4, skipping cell 1, which bootstrapHandle owns.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking asks the bootstrap for name getPosition and type (Explosion)Vector3d;
                // site rejects a target of any other type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPosition", getPositionType()), null);
            } catch (LinkageError error) {
                // Caching the error means a failed link is not attempted again for this accessor.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast and argument type make the call type exactly (Explosion)Vector3d, as
            // invokeExact requires.
            return (Vector3d) ((CallSite) linked.get()).getTarget().invokeExact(explosion);
        } catch (Throwable thrown) {
            // Checked throwables from the target leave unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 is filled once, then reused by the other three accessors when they link.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap must be a static platform method on PlatformMethods with the shape
                // from bootstrapType.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PlatformMethods.class, "platform", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup is stored as its mapped LinkageError, so every accessor that
                // links later rethrows that error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error before the cast can be reached.
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType getPositionType() {
        return MethodType.methodType(Vector3d.class, Explosion.class);
    }
    
    private static Entity callGetSource(Explosion explosion) {
        // Cell 2 caches the getSource call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The requested type is (Explosion)Entity.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSource", getSourceType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // A null Entity from the target is returned as null, in line with @Nullable.
            return (Entity) ((CallSite) linked.get()).getTarget().invokeExact(explosion);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType getSourceType() {
        return MethodType.methodType(Entity.class, Explosion.class);
    }
    
    private static float callGetRadius(Explosion explosion) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The requested type is (Explosion)float; the primitive return must match exactly,
                // since a boxed Float would not pass the check in site.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getRadius", getRadiusType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast to float keeps the primitive call type that invokeExact needs, so no boxing
            // happens.
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(explosion);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType getRadiusType() {
        return MethodType.methodType(float.class, Explosion.class);
    }
    
    private static void callSetRadius(Explosion explosion, float radius) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The requested type is (Explosion, float)void.
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setRadius", setRadiusType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(explosion, radius);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType setRadiusType() {
        return MethodType.methodType(void.class, Explosion.class, float.class);
    }
    
    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Five slots: 0 getPosition, 1 bootstrap handle, 2 getSource, 3 getRadius and 4 setRadius.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first entry written to a cell wins; the re-read gives every caller that same
            // entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            // A stored error is rethrown as the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the method name and the MethodType, in that order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    // arguments[2] is the requested MethodType, compared with the target's type.
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error failures, including the two exceptions thrown above, become a
                // BootstrapMethodError, which the callers catch as a LinkageError and store.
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
            // A LinkageError found as the cause is reused directly rather than wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError; an IllegalAccessException, a
            // NoSuchMethodException or a NoSuchFieldException is replaced by its matching Error
            // with the same message.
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
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast is erased, so the throwable is thrown unchanged while callers
            // write throw pass(...).
            throw (T) thrown;
        }
    }
}
