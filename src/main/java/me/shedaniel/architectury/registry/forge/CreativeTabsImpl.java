/*
 * Makes a creative tab whose label joins the id's namespace and path with a dot (mymod:tools gives
 * mymod.tools). Its icon comes from the supplier.
 */
package me.shedaniel.architectury.registry.forge;

import java.util.function.Supplier;

import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class CreativeTabsImpl {
    private CreativeTabsImpl() {
    }
    
    public static ItemGroup create(ResourceLocation name, Supplier<ItemStack> icon) {
        return new ItemGroup(name.getNamespace() + "." + name.getPath()) {
            @Override
            public ItemStack createIcon() {
                // The supplier is asked again each time the icon is wanted, not once when the tab
                // is made.
                return icon.get();
            }
        };
    }
}
