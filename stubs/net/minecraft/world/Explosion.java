// Stand-in for the game's Explosion (the game is the host and is not rebuilt here): where it is,
// what caused it and how large it is.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;

public class Explosion {
    private final Entity exploder;
    private final double x;
    private final double y;
    private final double z;
    // The game keeps this private; the loader opens it to the platform code.
    public float size;
    
    public Explosion(Entity exploder, double x, double y, double z, float size) {
        this.exploder = exploder;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = size;
    }
    
    public Vector3d getPosition() {
        return new Vector3d(x, y, z);
    }
    
    public Entity getExploder() {
        return exploder;
    }
}
