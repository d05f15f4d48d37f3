package dev.zalveno.zalveno.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.TestGame;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class ResetQualityTest {
    @Test
    void shadowsForcedOffBySlowFramesComeBackAfterAReset() throws Exception {
        Minecraft mc = TestGame.host().mc;
        TestGame.frame(40);
        TestGame.frame(40);
        assertFalse(mc.options.entityShadows().get());
        ClientSetup.resetQuality();
        for (int i = 0; i < 5; i++) TestGame.frame(1);
        assertTrue(mc.options.entityShadows().get());
    }
}
