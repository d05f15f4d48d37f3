/*
 * Checks that ClientSetup's fallbacks for slow frames can be undone. resetQuality must bring
 * entity shadows back after slow frames turned them off. A render distance lowered by dynamic
 * render distance must not be taken as the player's choice when the next level loads, so the
 * chosen value returns.
 */
package dev.zalveno.zalveno.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;
import dev.zalveno.zalveno.config.ModConfig;

import examplehost.ExampleHost;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

class ResetQualityTest {
    @Test
    void shadowsForcedOffBySlowFramesComeBackAfterAReset() throws Exception {
        Minecraft mc = TestGame.host().mc;
        // Two 40 ms frames, about 25 FPS, are expected to be enough to switch entity shadows off.
        TestGame.frame(40);
        TestGame.frame(40);
        assertFalse(mc.options.entityShadows().get());
        ClientSetup.resetQuality();
        // After the reset, five 1 ms frames must leave shadows on.
        for (int i = 0; i < 5; i++) TestGame.frame(1);
        assertTrue(mc.options.entityShadows().get());
    }

    @Test
    void aRenderDistanceLoweredForSlowFramesIsNotTakenAsThePlayersOnTheNextLevel() throws Exception {
        ExampleHost host = TestGame.host();
        int chosen = host.mc.options.renderDistance().get();
        ModConfig.CLIENT.render.dynamicRenderDistance.set(true);
        try {
            // Each round is a slow frame plus a tick; the loop ends as soon as the distance drops,
            // and gives up after 100 rounds.
            for (int i = 0; i < 100 && host.mc.options.renderDistance().get() == chosen; i++) {
                TestGame.frame(40);
                host.tick();
            }
            assertTrue(host.mc.options.renderDistance().get() < chosen);
            // Unload and load are where the initial distance is taken again; it must equal the
            // player's value, and the option must be set back to it.
            host.gameBus.post(new LevelEvent.Unload(host.mc.level));
            host.loadWorld();
            assertEquals(chosen, ClientSetup.initialRenderDistance());
            assertEquals(chosen, host.mc.options.renderDistance().get());
        } finally {
            ModConfig.CLIENT.render.dynamicRenderDistance.set(false);
        }
    }
}
