// Stand-in for Minecraft's net.minecraft.world.phys.AABB (not the real class): only what ZalveNo calls.
package net.minecraft.world.phys;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    // The corners may come in any order.
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    // Grows the box on the side the movement points to.
    public AABB expandTowards(Vec3 movement) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (movement.x < 0) x0 += movement.x; else x1 += movement.x;
        if (movement.y < 0) y0 += movement.y; else y1 += movement.y;
        if (movement.z < 0) z0 += movement.z; else z1 += movement.z;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    // Mean edge length.
    public double getSize() {
        return ((maxX - minX) + (maxY - minY) + (maxZ - minZ)) / 3.0;
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
