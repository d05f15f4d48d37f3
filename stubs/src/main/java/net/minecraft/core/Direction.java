// Stand-in for Minecraft's net.minecraft.core.Direction (not the real class): only what ZalveNo calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int stepX, int stepY, int stepZ) {
        this.normal = new Vec3i(stepX, stepY, stepZ);
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    // 0..5 in the order down, up, north, south, west, east.
    public int get3DDataValue() {
        return ordinal();
    }
}
