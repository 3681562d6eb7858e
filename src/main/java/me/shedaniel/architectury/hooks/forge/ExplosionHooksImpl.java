/*
 * Reads an explosion's position, the entity that caused it and its radius, and writes the radius,
 * all straight through the game's Explosion. getSource gives null for a blast that has no
 * exploder.
 */
package me.shedaniel.architectury.hooks.forge;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Explosion;

public final class ExplosionHooksImpl {
    private ExplosionHooksImpl() {
    }
    
    public static Vector3d getPosition(Explosion explosion) {
        return explosion.getPosition();
    }
    
    public static Entity getSource(Explosion explosion) {
        return explosion.getExploder();
    }
    
    public static float getRadius(Explosion explosion) {
        return explosion.size;
    }
    
    public static void setRadius(Explosion explosion, float radius) {
        // Writes the field itself, so every later getRadius on the same explosion sees the new
        // size.
        explosion.size = radius;
    }
}
