package dev.zalveno.zalveno.mixin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.lang.reflect.Field;

import net.minecraft.client.particle.SingleQuadParticle;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Shadow;

class SingleQuadParticleRenderTest {
    @Test
    void everyShadowFieldIsDeclaredInTheTargetItself() {
        // Mixin looks a @Shadow field up in the target class, not its superclasses, and refuses the mixin without it.
        for (Field field : SingleQuadParticleRender.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(Shadow.class)) {
                assertDoesNotThrow(() -> SingleQuadParticle.class.getDeclaredField(field.getName()), field.getName());
            }
        }
    }
}
