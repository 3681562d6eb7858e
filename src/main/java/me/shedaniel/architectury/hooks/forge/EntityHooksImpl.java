/*
 * Gives an entity's saved type id from getEntityString; for example, a pig gives minecraft:pig.
 */
package me.shedaniel.architectury.hooks.forge;

import net.minecraft.entity.Entity;

public final class EntityHooksImpl {
    private EntityHooksImpl() {
    }
    
    public static String getEncodeId(Entity entity) {
        return entity.getEntityString();
    }
}
