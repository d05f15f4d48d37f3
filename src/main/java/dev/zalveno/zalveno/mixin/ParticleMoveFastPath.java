/*
 * Shortens Particle.move for physics particles that cannot hit anything. At HEAD, a particle that
 * is neither physics-free nor stopped by collision is moved directly, without vanilla's collision
 * sweep, when its swept box stays inside one air block (remembered per particle) or the physics
 * context allows a direct move. Otherwise vanilla runs, and its collideBoundingBox call is
 * redirected to the custom resolver, falling back to vanilla when the resolver returns null. The
 * redirect times each collision.
 */
package dev.zalveno.zalveno.mixin;

import dev.zalveno.zalveno.engine.ZalveNoEngine;
import dev.zalveno.zalveno.optim.ParticlePerformance;
import dev.zalveno.zalveno.optim.ParticlePhysicsContext;
import dev.zalveno.zalveno.optim.ParticleTickStateAccess;
import dev.zalveno.zalveno.optim.ZalvenoParticleCollision;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Peels obvious particle collision checks while preserving the slow path under uncertainty.
 */
@Mixin(Particle.class)
public abstract class ParticleMoveFastPath {
    @Shadow protected boolean hasPhysics;
    @Shadow protected boolean onGround;
    @Shadow private boolean stoppedByCollision;
    @Shadow protected ClientLevel level;
    @Shadow public abstract AABB getBoundingBox();
    /**
     * One mutable position per thread for the air test, so each check does not allocate.
     */
    @Unique private static final ThreadLocal<BlockPos.MutableBlockPos> ZALVENO_AIR_TEST_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    @Shadow public abstract void setBoundingBox(AABB box);
    @Shadow protected abstract void setLocationFromBoundingbox();

    @Inject(method = "move(DDD)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void zalveno$directMove(double dx, double dy, double dz, CallbackInfo info) {
        // Particles without physics, or already stopped by a collision, always take the vanilla
        // path.
        if (!hasPhysics || stoppedByCollision) {
            return;
        }
        Particle particle = (Particle) (Object) this;
        // Skip vanilla collision when the swept box stays inside a single air block,
        // or when the physics context allows a direct move.
        if (!zalveno$staysInsideKnownAirCell(dx, dy, dz)
                && !ParticlePhysicsContext.shouldUseDirectMove(particle)) {
            return;
        }
        // A zero move leaves the box alone but still clears onGround and cancels vanilla.
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            // Keep the bounding box and the particle position in sync.
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        // Nothing was collided with, so the particle cannot be resting on ground.
        onGround = false;
        ParticlePerformance.recordDirectMove();
        info.cancel();
    }

    /** True only if the swept box stays inside a single block that is air; the result is cached per particle. */
    @Unique
    private boolean zalveno$staysInsideKnownAirCell(double dx, double dy, double dz) {
        AABB box = getBoundingBox();
        double minX = Math.min(box.minX, box.minX + dx);
        double minY = Math.min(box.minY, box.minY + dy);
        double minZ = Math.min(box.minZ, box.minZ + dz);
        double maxX = Math.max(box.maxX, box.maxX + dx);
        double maxY = Math.max(box.maxY, box.maxY + dy);
        double maxZ = Math.max(box.maxZ, box.maxZ + dz);
        int cellX = Mth.floor(minX);
        int cellY = Mth.floor(minY);
        int cellZ = Mth.floor(minZ);
        if (cellX != Mth.floor(maxX - 1.0E-7) || cellY != Mth.floor(maxY - 1.0E-7)
                || cellZ != Mth.floor(maxZ - 1.0E-7)) {
            return false; // spans a block boundary: leave it to the slow path
        }
        long key = BlockPos.asLong(cellX, cellY, cellZ);
        ParticleTickStateAccess state = (ParticleTickStateAccess) this;
        // On a cache hit the remembered cell is accepted without reading its block state again.
        if (state.zalveno$getKnownAirCell() == key) {
            ParticlePerformance.recordAirCacheHit();
            return true;
        }
        BlockPos.MutableBlockPos pos = ZALVENO_AIR_TEST_POS.get();
        pos.set(cellX, cellY, cellZ);
        // Only air cells are cached; a non-air cell is read again on every call.
        if (level.getBlockState(pos).isAir()) {
            state.zalveno$setKnownAirCell(key);
            return true;
        }
        return false;
    }

    /** Vanilla's collision sweep goes through the full-block fast path first; it falls back when that declines. */
    @Redirect(method = "move(DDD)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1)
    private Vec3 zalveno$collide(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        // With no world loaded, vanilla runs and no timing is recorded.
        if (!ZalveNoEngine.isWorldLoaded()) {
            return Entity.collideBoundingBox(entity, movement, box, level, shapes);
        }
        long start = System.nanoTime();
        // resolve counts the custom collisions itself.
        Vec3 resolved = ZalvenoParticleCollision.resolve(movement, box, level, shapes);
        // A null result means the resolver declined. Vanilla's result is used instead and counted
        // as a vanilla collision.
        if (resolved == null) {
            resolved = Entity.collideBoundingBox(entity, movement, box, level, shapes);
            ParticlePerformance.recordVanillaCollision();
        }
        // The time measured includes any vanilla fallback.
        ParticlePerformance.recordCollision(System.nanoTime() - start);
        return resolved;
    }
}
