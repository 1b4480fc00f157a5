// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.math.vector;

/** A position in a world. */
public class Transform {
    private final double x, y, z;

    public Transform(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    @Override
    public String toString() { return x + ", " + y + ", " + z; }
}
