// Stand-in for the game's Vector3d (the game is the host and is not rebuilt here).
package net.minecraft.util.math.vector;

public class Vector3d {
    public final double x;
    public final double y;
    public final double z;
    
    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
