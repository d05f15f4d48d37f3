/*
 * Calls the rule methods the hook mixins use, with the kinds of arguments the hooks pass. It
 * covers the entity render budget and its ordered checks, particle creation and the nested
 * precheck mark, the light update queue and section revisions, particle collision, and distance
 * culling of layers and shadows through EntityRenderContext. Most tests use the shared host level
 * and the engine's shared budget, so each puts back the config, camera and blocks it changes.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.client.EntityRenderContext;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import examplehost.ExampleHost;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The rules the hook mixins call, with the arguments the hooks pass. */
class HookedRulesTest {
    /**
     * Builds a zombie at the given position without adding it to the level; the rules are asked
     * about it directly.
     */
    private static Mob zombieAt(ClientLevel level, double x, double y, double z) {
        Mob mob = new Mob(EntityType.ZOMBIE, level);
        mob.setPos(x, y, z);
        return mob;
    }

    @Test
    void entityRenderRulesRunInOrder() throws Exception {
        ExampleHost host = TestGame.host();
        EntityBudget budget = ZalveNoEngine.get().budget;
        ModConfig.Client.Entities cfg = ModConfig.CLIENT.entities;
        Vec3 eye = host.mc.gameRenderer.getMainCamera().getPosition();
        Entity levelZombie = null;
        // Takes a zombie from the host level's render list, which the frame's allowance is built
        // from.
        for (Entity entity : host.mc.level.entitiesForRendering()) if (entity.getType() == EntityType.ZOMBIE) levelZombie = entity;
        try {
            // The per-frame allowance comes from the frame's entity list; an entity outside it is culled.
            Thread.sleep(60);
            TestGame.frame(1);
            assertTrue(budget.shouldRenderEntity(levelZombie, eye.x, eye.y, eye.z));
            // A zombie never added to the level is not in the frame's list, so it is culled even
            // at 6 blocks.
            assertFalse(budget.shouldRenderEntity(zombieAt(host.mc.level, 0, 64, 6), eye.x, eye.y, eye.z));

            // With maxPerFrame 0 and adaptiveDistance off, distance decides: 100 blocks is kept
            // and 200 refused, while noCulling on a zombie 200 blocks away lets it through.
            cfg.maxPerFrame.set(0);
            cfg.adaptiveDistance.set(false);
            assertTrue(budget.shouldRenderEntity(zombieAt(host.mc.level, 0, 64, 100), eye.x, eye.y, eye.z));
            assertFalse(budget.shouldRenderEntity(zombieAt(host.mc.level, 0, 64, 200), eye.x, eye.y, eye.z));
            Mob farButUnculled = zombieAt(host.mc.level, 0, 64, 200);
            farButUnculled.noCulling = true;
            assertTrue(budget.shouldRenderEntity(farButUnculled, eye.x, eye.y, eye.z));

            // The camera looks along +z: a 90 degree cone keeps what is ahead.
            cfg.viewConeDegrees.set(90);
            // (3, 64, 10) is about 17 degrees to the side of +z, inside the 45 degree half-angle,
            // while (0, 64, -10) is behind the camera.
            assertTrue(budget.shouldRenderEntity(zombieAt(host.mc.level, 3, 64, 10), eye.x, eye.y, eye.z));
            assertFalse(budget.shouldRenderEntity(zombieAt(host.mc.level, 0, 64, -10), eye.x, eye.y, eye.z));
            // The local player, below the eyes, is out of the cone, but drawn in third person.
            assertFalse(budget.shouldRenderEntity(host.mc.player, eye.x, eye.y, eye.z));
            host.mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            assertTrue(budget.shouldRenderEntity(host.mc.player, eye.x, eye.y, eye.z));
        } finally {
            // Puts back first person and the cone, adaptive distance and per-frame values the
            // other tests run with.
            host.mc.options.setCameraType(CameraType.FIRST_PERSON);
            cfg.viewConeDegrees.set(0);
            cfg.adaptiveDistance.set(true);
            cfg.maxPerFrame.set(512);
        }
    }

    @Test
    void particleCreationIsCheckedOnceAndFarParticlesAreRefused() throws Exception {
        TestGame.host();
        EntityBudget budget = ZalveNoEngine.get().budget;
        // The shared budget may already hold counts from earlier tests, so only the one refusal
        // made here must be added.
        int culled = budget.culledParticles();
        // With cullFar off a particle 500 blocks away is still created; with it on, 10 blocks
        // passes and 500 is refused and counted.
        assertTrue(budget.shouldCreateParticle(0, 65, 500, 0, 65.6, 0));
        ModConfig.CLIENT.particles.cullFar.set(true);
        try {
            assertTrue(budget.shouldCreateParticle(0, 65, 10, 0, 65.6, 0));
            assertFalse(budget.shouldCreateParticle(0, 65, 500, 0, 65.6, 0));
        } finally {
            ModConfig.CLIENT.particles.cullFar.set(false);
        }
        assertEquals(culled + 1, budget.culledParticles());

        // ParticleThrottle marks an admitted creation so ParticleCounter's add() skips its check;
        // the mark nests and ends with the outermost creation.
        ParticleAdmissionState.pushPrechecked();
        ParticleAdmissionState.pushPrechecked();
        ParticleAdmissionState.popPrechecked();
        assertTrue(ParticleAdmissionState.isPrechecked());
        ParticleAdmissionState.popPrechecked();
        assertFalse(ParticleAdmissionState.isPrechecked());
        // An extra pop, past the outermost one, leaves the mark off.
        ParticleAdmissionState.popPrechecked();
        assertFalse(ParticleAdmissionState.isPrechecked());
    }

    @Test
    void lightChecksAreQueuedAwayFromPlayersFlushedAndBumpRevisions() throws Exception {
        ExampleHost host = TestGame.host();
        // A new queue rather than the engine's; the position added between begin and end is what
        // the distance check measures from.
        LightUpdateQueue light = new LightUpdateQueue();
        ModConfig.CLIENT.light.batchUpdates.set(true);
        try {
            light.beginPlayerUpdate();
            light.addPlayer(0, 64, 0);
            light.endPlayerUpdate();
            // 5 blocks away is applied at once; at 100 blocks the first check is queued, a repeat
            // of the same position is not queued again, and 200 blocks is a second entry, so the
            // size is 2.
            assertFalse(light.shouldDefer(new BlockPos(5, 64, 5)));
            assertTrue(light.shouldDefer(new BlockPos(100, 64, 0)));
            assertFalse(light.shouldDefer(new BlockPos(100, 64, 0)));
            assertTrue(light.shouldDefer(new BlockPos(200, 64, 0)));
            assertEquals(2, light.size());
            // A limit of 1 handles one entry and leaves one; flushing with 0 is still expected to
            // handle the last entry and empty the queue.
            assertEquals(1, light.flush(host.mc.level, 1));
            assertEquals(1, light.size());
            assertEquals(1, light.flush(host.mc.level, 0));
            assertEquals(0, light.size());
        } finally {
            ModConfig.CLIENT.light.batchUpdates.set(false);
        }

        // (6, 4, 0) is the section of block (100, 64, 0), since 100 / 16 = 6 and 64 / 16 = 4; its
        // revision must change once bumped.
        long section = SectionPos.asLong(6, 4, 0);
        int cached = LightRevisionTracker.revision(section);
        LightRevisionTracker.bump(section);
        int bumped = LightRevisionTracker.revision(section);
        assertNotEquals(cached, bumped);
    }

    @Test
    void particleCollisionStopsAtFullBlocksAndDefersWhatItCannotSolve() throws Exception {
        ExampleHost host = TestGame.host();
        ClientLevel level = host.mc.level;
        // A box 0.2 wide on x and z, from -7.1 to -6.9, and from y 64.5 to 64.7.
        AABB box = new AABB(-7.1, 64.5, -7.1, -6.9, 64.7, -6.9);
        // Open air: the movement stands; the floor (y 63) stops a fall at its top face.
        assertEquals(0.3, ZalvenoParticleCollision.resolve(new Vec3(0.3, 0, 0), box, level, List.of()).x, 1e-9);
        // A fall of 0.9 would put the bottom at 63.6, but the floor's top face at y 64 stops it
        // after 64.5 - 64 = 0.5.
        assertEquals(-0.5, ZalvenoParticleCollision.resolve(new Vec3(0, -0.9, 0), box, level, List.of()).y, 1e-9);
        // A wall block east of the box stops it at its face.
        level.setBlock(new BlockPos(-6, 64, -8), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-6, 64, -7), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(0.9, ZalvenoParticleCollision.resolve(new Vec3(1.2, 0, 0), box, level, List.of()).x, 1e-9);
        // Entity shapes and long sweeps are not solved here: vanilla's sweep runs instead.
        assertNull(ZalvenoParticleCollision.resolve(new Vec3(40, 0, 40), box, level, List.of()));
        assertNull(ZalvenoParticleCollision.resolve(new Vec3(0.1, 0, 0), box, level,
                List.of(new net.minecraft.world.phys.shapes.VoxelShape())));
        // Removes the two stones so the shared level is left as it was found.
        for (BlockPos pos : List.of(new BlockPos(-6, 64, -8), new BlockPos(-6, 64, -7))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void layersAndShadowsAreCulledByDistanceOnlyForTheEntityBeingDrawn() throws Exception {
        ExampleHost host = TestGame.host();
        Mob near = zombieAt(host.mc.level, 0, 64, 5);
        Mob far = zombieAt(host.mc.level, 0, 64, 40);
        // Shadows stop at 24 blocks, layers at 32 (the defaults).
        EntityRenderContext.begin(far, 0, 0, 28);
        assertTrue(EntityRenderContext.shouldRenderLayers(far));
        assertFalse(EntityRenderContext.shouldRenderShadow(far));
        assertTrue(EntityRenderContext.shouldRenderShadow(near));
        // At distance 40 the layers are culled too; after end no entity is being drawn, so both
        // rules answer true.
        EntityRenderContext.begin(far, 0, 0, 40);
        assertFalse(EntityRenderContext.shouldRenderLayers(far));
        EntityRenderContext.end();
        assertTrue(EntityRenderContext.shouldRenderLayers(far));
        assertTrue(EntityRenderContext.shouldRenderShadow(far));
    }
}
