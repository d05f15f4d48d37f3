package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.TestGame;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class GpuShadersTest {
    @Test
    void theFourShadersCompileAndLinkInTheHostsGlContextWithEveryUniformFound() throws Exception {
        TestGame.host();
        // init reads each pair from the mod's resources, compiles and links it with the attribute
        // locations bound and looks up every uniform; any fault throws with GL's log.
        for (Object renderer : List.of(BlazeGpuRenderer.INSTANCE, GpuParticleRenderer.INSTANCE)) {
            Method init = renderer.getClass().getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(renderer);
        }
    }
}
