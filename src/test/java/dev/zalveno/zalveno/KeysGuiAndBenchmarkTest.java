/*
 * Drives the mod through a test host. It checks key presses that act on the next client tick, the
 * HUD and welcome text printed by a GUI render, the HUD's bottom edge at double scale, and the
 * settings screen's toggles, steppers and tabs. GUI checks compare printed draw calls by label and
 * scaled-pixel position, so moving a widget changes the expected coordinates. The tests change
 * shared config and set it back at the end.
 */
package dev.zalveno.zalveno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zalveno.zalveno.client.ClientSetup;
import dev.zalveno.zalveno.client.ConfigScreen;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import examplehost.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KeysGuiAndBenchmarkTest {
    @Test
    void theFourKeysActOnTheNextClientTick() throws Exception {
        ExampleHost host = TestGame.host();
        boolean hud = ModConfig.CLIENT.hud.enabled.get();
        // Each toggling key is pressed twice, so the HUD flag and the benchmark end as they
        // started.
        host.press("F8");
        host.tick();
        assertEquals(!hud, ModConfig.CLIENT.hud.enabled.get());
        host.press("F8");
        host.tick();

        host.press("F7");
        host.tick();
        assertTrue(ClientSetup.benchmark().isActive());
        host.press("F7");
        host.tick();
        assertFalse(ClientSetup.benchmark().isActive());

        host.press("F6");
        host.tick();
        assertInstanceOf(ConfigScreen.class, host.mc.screen);
        host.mc.setScreen(null);

        // F9 drops the terrain plan that the last frames made.
        ZalveNoEngine engine = ZalveNoEngine.get();
        // Up to 100 rounds of two frames each, stopping as soon as a plan exists; the assertion
        // below fails if none appeared.
        for (int i = 0; i < 100 && engine.terrain.plannedTotal() == 0; i++) TestGame.frame(2);
        assertTrue(engine.terrain.plannedTotal() > 0);
        host.press("F9");
        host.tick();
        assertEquals(0, engine.terrain.plannedTotal());
    }

    @Test
    void theHudAndTheWelcomeAreDrawnOnGuiRender() throws Exception {
        ExampleHost host = TestGame.host();
        // Only set to false at the end, so any later test that needs the HUD sets it again.
        ModConfig.CLIENT.hud.enabled.set(true);
        host.tick();
        // The HUD rebuilds its text at most every 250 ms; an earlier render may have cached it.
        Thread.sleep(300);
        String drawn = TestGame.printed(host::renderGui);
        assertTrue(drawn.contains("Добро пожаловать в Zalveno!"), drawn);
        assertTrue(drawn.contains("ZalveNo 1.21.1"), drawn);
        assertTrue(drawn.contains("entities 7"), drawn);
        ModConfig.CLIENT.hud.enabled.set(false);
    }

    @Test
    void aHudScaledTwiceInTheBottomRightCornerStaysOnScreen() throws Exception {
        ExampleHost host = TestGame.host();
        ModConfig.CLIENT.hud.enabled.set(true);
        ModConfig.CLIENT.hud.scale.set(2.0);
        ModConfig.CLIENT.hud.corner.set(3);
        try {
            String drawn = TestGame.printed(host::renderGui);
            // The HUD's lines follow its title; the welcome's lines come before it.
            Matcher at = Pattern.compile("at -?\\d+,(-?\\d+)").matcher(drawn.substring(drawn.indexOf("ZalveNo 1.21.1")));
            int lastTop = 0;
            while (at.find()) lastTop = Math.max(lastTop, Integer.parseInt(at.group(1)));
            // A line is 10 px tall at scale 1; the 18 px graph sits 4 px below the text.
            assertTrue(lastTop + 2 * 10 + 4 + 18 <= host.mc.getWindow().getGuiScaledHeight(), drawn);
        } finally {
            // Done in finally so a failed assertion still leaves scale 1, corner 0 and the HUD off
            // for later tests.
            ModConfig.CLIENT.hud.enabled.set(false);
            ModConfig.CLIENT.hud.scale.set(1.0);
            ModConfig.CLIENT.hud.corner.set(0);
        }
    }

    @Test
    void settingsScreenTogglesStepsAndSwitchesTabs() throws Exception {
        ExampleHost host = TestGame.host();
        host.mc.setScreen(new ConfigScreen(null));
        String world = TestGame.printed(host::renderGui);
        // The click at 100,425 below relies on this label being drawn with its top at 421.
        assertTrue(world.contains("\"Убрать погоду\" at 20,421"), world);
        assertTrue(world.contains("\"+\" at 823,339"), world);

        boolean weather = ModConfig.CLIENT.render.skipWeather.get();
        host.mc.screen.mouseClicked(100, 425, 0);
        assertEquals(!weather, ModConfig.CLIENT.render.skipWeather.get());
        // The toggle is saved to the config file as soon as it is clicked, not only when the
        // screen closes.
        assertTrue(Files.readString(Path.of("config", "zalveno-client.toml")).contains("skipWeather = " + !weather));
        host.mc.screen.mouseClicked(100, 425, 0);

        int min = ModConfig.CLIENT.render.minRenderDistance.get();
        // 826,345 falls on the "+" drawn at 823,339; the click at 775,345 on the same row steps
        // the value back down.
        host.mc.screen.mouseClicked(826, 345, 0);
        assertEquals(min + 1, ModConfig.CLIENT.render.minRenderDistance.get());
        host.mc.screen.mouseClicked(775, 345, 0);
        assertEquals(min, ModConfig.CLIENT.render.minRenderDistance.get());

        // The click near the label at 239,47 switches tabs, after which the first tab's row is no
        // longer drawn.
        host.mc.screen.mouseClicked(250, 50, 0);
        String particles = TestGame.printed(host::renderGui);
        assertFalse(particles.contains("Убрать погоду"), particles);
        assertTrue(particles.contains("\"Частицы\" at 239,47 color #FF101010"), particles);
        host.mc.screen.onClose();
        assertNull(host.mc.screen);
    }
}
