package architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Bootstrap of every {@code @ExpectPlatform} call site: links the method to its platform
 * implementation.
 */
public final class PlatformMethods {
    
    private PlatformMethods() {
    }
    
    /**
     * The implementation of {@code name} with exactly {@code type} is a public static method of
     * {@code <caller's package>.forge.<caller's simple name>Impl}. A missing class or method
     * propagates as its reflective exception.
     */
    public static CallSite platform(MethodHandles.Lookup lookup, String name, MethodType type) throws ReflectiveOperationException {
        Class<?> caller = lookup.lookupClass();
        // A caller such as me.shedaniel.architectury.hooks.DyeColorHooks gives
        // me.shedaniel.architectury.hooks; a caller in no package has no '.' and makes substring
        // throw.
        String packageName = caller.getName().substring(0, caller.getName().lastIndexOf('.'));
        // The class is initialised and loaded through the caller's loader, so it must be visible
        // there.
        Class<?> implementation = Class.forName(packageName + ".forge." + caller.getSimpleName() + "Impl", true, caller.getClassLoader());
        // The site is linked once; later calls go straight to the implementation.
        return new ConstantCallSite(lookup.findStatic(implementation, name, type));
    }
}
