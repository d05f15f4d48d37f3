// Stand-in for Minecraft's net.minecraft.world.entity.Entity (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

// Plain state: type, level, position, rotation, riding, a few flags. Nothing moves by itself.
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public boolean noCulling;
    public int tickCount;

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private final Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private AABB bb;
    private boolean invisible;
    private boolean removed;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    // Moves the entity; the bounding box follows.
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float halfWidth = type.width() / 2.0F;
        this.bb = new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + type.height(), z + halfWidth);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getEyeY() {
        return y + type.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    // Within 64 box sizes of the camera, as the game's default view scale does.
    public boolean shouldRender(double camX, double camY, double camZ) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size) || size == 0.0) size = 1.0;
        // The factor is a fixed 64; the game also multiplies by a view scale that the
        // entity-distance setting changes.
        size *= 64.0;
        return distanceToSqr(camX, camY, camZ) < size * size;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    // Unit look vector: yaw 0 looks toward +z, pitch 90 looks straight down.
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, where the game blends the
        // previous and current rotation.
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = yRot * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(-Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public boolean isInvisible() {
        return invisible;
    }

    /**
     * Fire immunity is not checked here, unlike the game's method.
     */
    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ", id=" + id + ", pos=" + position() + "]";
    }

    /** The game's own collision sweep; the stand-in has no block shapes to sweep against. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        // Always throws; the game's method returns the movement shortened by block collisions.
        throw new UnsupportedOperationException("block collision is the game's; the stand-in does not simulate it");
    }
}
