/*
 * Checks EntityBudget.shouldRenderEntity with block occlusion on and maxPerFrame at 0. A zombie is
 * kept while either its body centre or its eyes can be seen from the camera, and culled once stone
 * blocks both lines. The config values changed here are put back in finally, maxPerFrame to the
 * value read before the test.
 */
package dev.zalveno.zalveno.optim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class EntityBudgetOcclusionTest {
    @Test
    void anEntityIsCulledOnlyWhenBothItsCentreAndItsEyesAreHidden() throws Exception {
        TestGame.host();
        ClientLevel level = new ClientLevel(new DimensionType(-64, 384, 0.0F), new DimensionSpecialEffects(false));
        Mob zombie = new Mob(EntityType.ZOMBIE, level);
        zombie.setPos(0.5, 64, 20.5);
        EntityBudget budget = new EntityBudget(() -> null);
        // The current value is saved so finally can restore whatever the rest of the suite runs
        // with.
        int maxPerFrame = ModConfig.CLIENT.entities.maxPerFrame.get();
        ModConfig.CLIENT.entities.occlusion.set(true);
        ModConfig.CLIENT.entities.maxPerFrame.set(0);
        try {
            // The camera at y 65 sees the body centre (y 64.975) through y 64, the eyes through y 65.
            level.setBlock(new BlockPos(0, 64, 10), Blocks.STONE.defaultBlockState(), 3);
            assertTrue(budget.shouldRenderEntity(zombie, 0.5, 65.0, 0.5));
            // A second stone in the y 65 cell now crosses the eye line as well.
            level.setBlock(new BlockPos(0, 65, 10), Blocks.STONE.defaultBlockState(), 3);
            // Reset comes before asking about the same zombie again, now with both lines through
            // stone.
            budget.reset();
            assertFalse(budget.shouldRenderEntity(zombie, 0.5, 65.0, 0.5));
        } finally {
            ModConfig.CLIENT.entities.occlusion.set(false);
            ModConfig.CLIENT.entities.maxPerFrame.set(maxPerFrame);
        }
    }
}
