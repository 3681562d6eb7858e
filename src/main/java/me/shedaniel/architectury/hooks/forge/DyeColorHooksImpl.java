/*
 * Gives a dye colour's value from the game's DyeColor; for example, RED gives 0xB02E26.
 */
package me.shedaniel.architectury.hooks.forge;

import net.minecraft.item.DyeColor;

public final class DyeColorHooksImpl {
    private DyeColorHooksImpl() {
    }
    
    public static int getColorValue(DyeColor color) {
        return color.getColorValue();
    }
}
