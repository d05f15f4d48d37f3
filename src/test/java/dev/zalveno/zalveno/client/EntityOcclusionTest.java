/*
 * Checks EntityOcclusion, which the test expects to hide an entity standing behind a nearer one on
 * the camera's line. Results are held for a configured interval, and clear drops them. The test
 * swaps a blank level and a new local player into the client so that only the zombies spawned here
 * count, and puts the host's world and player back in finally.
 */
package dev.zalveno.zalveno.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class EntityOcclusionTest {
    @Test
    void aFarEntityBehindANearerOneIsOccludedRebuiltEachIntervalAndEmptiedByClear() throws Exception {
        Minecraft mc = TestGame.host().mc;
        ClientLevel world = mc.level;
        LocalPlayer player = mc.player;
        // A fresh empty level keeps the host world's entities out of the answers.
        ClientLevel level = new ClientLevel(new DimensionType(-64, 384, 0.0F), new DimensionSpecialEffects(false));
        mc.level = level;
        mc.player = new LocalPlayer(level);
        try {
            // The camera is at the player's eyes; the zombies stand in a line in front of it (+z).
            spawn(level, mc.player, 0, 0);
            Entity near = spawn(level, new Mob(EntityType.ZOMBIE, level), 0, 4);
            Entity close = spawn(level, new Mob(EntityType.ZOMBIE, level), 0, 6);
            Entity far = spawn(level, new Mob(EntityType.ZOMBIE, level), 0, 12);
            Entity aside = spawn(level, new Mob(EntityType.ZOMBIE, level), 3, 12);
            EntityOcclusion occlusion = new EntityOcclusion();
            // far at z 12 is behind near at z 4 and past the minimum distance; near has nothing in
            // front of it.
            assertTrue(occlusion.isOccludedByEntity(far.getId()));
            assertFalse(occlusion.isOccludedByEntity(near.getId()));
            // Behind the near one too, but within entityOcclusionMinDistance (8).
            assertFalse(occlusion.isOccludedByEntity(close.getId()));
            // aside at x 3, z 12 is off the line from the camera through near.
            assertFalse(occlusion.isOccludedByEntity(aside.getId()));

            // Moved behind the line: the result holds until the interval has passed.
            aside.setPos(0, 64, 16);
            assertFalse(occlusion.isOccludedByEntity(aside.getId()));
            // Sleeping 20 ms past the configured interval lets the next query rebuild, which now
            // finds aside at z 16 behind the line.
            Thread.sleep(ModConfig.CLIENT.entities.entityOcclusionIntervalMs.get() + 20);
            assertTrue(occlusion.isOccludedByEntity(aside.getId()));
            aside.setPos(3, 64, 12);
            // Dropping the held results makes the next query rebuild at once with aside back at x
            // 3, so it is visible again without waiting out an interval.
            occlusion.clear();
            assertFalse(occlusion.isOccludedByEntity(aside.getId()));
        } finally {
            mc.level = world;
            mc.player = player;
        }
    }

    /**
     * Places the entity at y 64 and the given x and z, then adds it to the level so the occlusion
     * pass can find it.
     */
    private static Entity spawn(ClientLevel level, Entity entity, double x, double z) {
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }
}
