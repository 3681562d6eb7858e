/*
 * Checks each hook against the values the game objects hold: the dye colour values, an entity's
 * type id, and an explosion's position, source and radius, including a write of the radius that a
 * later read must see. It also checks that PlatformMethods.platform fails when the calling class
 * has no matching Impl class.
 */
package me.shedaniel.architectury.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import architectury_inject_architectury_common_8d22d7a93f924791adc8c62775985ade.PlatformMethods;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.entity.Entity;
import net.minecraft.item.DyeColor;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.Explosion;

import org.junit.jupiter.api.Test;

class HooksTest {
    
    @Test
    void dyeColorValues() {
        assertEquals(0xB02E26, DyeColorHooks.getColorValue(DyeColor.RED));
        assertEquals(0x3C44AA, DyeColorHooks.getColorValue(DyeColor.BLUE));
    }
    
    @Test
    void entityEncodeId() {
        assertEquals("minecraft:pig", EntityHooks.getEncodeId(new Entity("minecraft:pig")));
    }
    
    @Test
    void explosionPositionSourceAndRadius() {
        Entity creeper = new Entity("minecraft:creeper");
        Explosion explosion = new Explosion(creeper, 1, 64, -3, 3);
        Vector3d position = ExplosionHooks.getPosition(explosion);
        // The position is built from the constructor's x, y and z, here 1, 64 and -3, read back as
        // doubles.
        assertEquals(1, position.x);
        assertEquals(64, position.y);
        assertEquals(-3, position.z);
        assertSame(creeper, ExplosionHooks.getSource(explosion));
        assertNull(ExplosionHooks.getSource(new Explosion(null, 0, 0, 0, 1)));
        assertEquals(3, ExplosionHooks.getRadius(explosion));
        // 6.5F is exact in a float, so the equality check that follows needs no tolerance.
        ExplosionHooks.setRadius(explosion, 6.5F);
        assertEquals(6.5F, ExplosionHooks.getRadius(explosion));
    }
    
    /**
     * Called from HooksTest, platform looks for
     * me.shedaniel.architectury.hooks.forge.HooksTestImpl. Class.forName fails there, so
     * findStatic is never reached, even though DyeColorHooksImpl has a getColorValue of this exact
     * type.
     */
    @Test
    void platformFailsWithoutImplementation() {
        // This test class has no forge.HooksTestImpl, so no site can be made for it.
        assertThrows(ClassNotFoundException.class, () -> PlatformMethods.platform(MethodHandles.lookup(), "getColorValue", MethodType.methodType(int.class, DyeColor.class)));
    }
}
