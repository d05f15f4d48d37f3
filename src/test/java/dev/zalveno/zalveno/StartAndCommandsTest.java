/*
 * Checks the mod's first start and its chat command against the one example host that all tests in
 * the JVM share. The first test reads the config file the start writes, edits it on disk and
 * registers the config again to see which values are kept. The second runs every subcommand
 * through the host's dispatcher with TestGame.command, checking reply text and the benchmark state
 * each leaves behind. The third posts a new RegisterCommandsEvent to show a fresh dispatcher gets
 * the command too. Because the host is shared, tests put back what they change.
 */
package dev.zalveno.zalveno;

import static dev.zalveno.zalveno.TestGame.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.zalveno.zalveno.client.ClientSetup;
import dev.zalveno.zalveno.config.ModConfig;

import examplehost.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig.Type;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;

class StartAndCommandsTest {
    @Test
    void startWritesTheConfigWithDefaultsAndAnOutOfRangeValueFallsBack() throws Exception {
        // The first call to host() deletes the config file before starting, so the file read below
        // is the one the start wrote with its defaults.
        TestGame.host();
        Path file = Path.of("config", "zalveno-client.toml");
        assertTrue(ModConfig.isLoaded());
        String written = Files.readString(file);
        assertTrue(written.contains("targetFps = 60"), written);

        // The test expects 1000 for targetFps to be out of range and fall back to the default 60,
        // while 8 for minRenderDistance is in range and kept.
        Files.writeString(file, written.replace("targetFps = 60", "targetFps = 1000").replace("minRenderDistance = 4", "minRenderDistance = 8"));
        // Registering the client spec again makes the container read the edited file.
        new ModContainer(Zalveno.MODID).registerConfig(Type.CLIENT, ModConfig.CLIENT_SPEC);
        assertEquals(60, ModConfig.CLIENT.render.targetFps.get());
        assertEquals(8, ModConfig.CLIENT.render.minRenderDistance.get());
        // Puts the kept value back to 4 so later tests in the same JVM see the default.
        ModConfig.CLIENT.render.minRenderDistance.set(4);
    }

    @Test
    void everySubcommandAnswersThroughTheRegisteredTree() throws Exception {
        assertTrue(command("zalveno").get(0).contains("ZalveNo Engine"));
        assertTrue(command("zalveno stats").get(0).contains("FPS"));
        assertTrue(command("zalveno mixins").get(0).contains("НЕ ВСЕ"));
        assertTrue(String.join("\n", command("zalveno jvm")).contains("Java: " + System.getProperty("java.version")));
        assertTrue(command("zalveno reload").get(0).contains("перечитаны"));

        // The report reply ends with ": " and then the saved path; the text after it is read back
        // and must parse as a JSON object.
        String saved = command("zalveno report").get(0);
        Path report = Path.of(saved.substring(saved.indexOf(": ") + 2));
        assertTrue(JsonParser.parseString(Files.readString(report)).isJsonObject(), saved);

        // A benchmark length of 3 is refused while 5 is accepted, and an unknown subcommand must
        // throw CommandSyntaxException rather than reply.
        TestGame.commandFails("zalveno benchmark 3");
        TestGame.commandFails("zalveno nothing");
        command("zalveno benchmark 5");
        assertTrue(ClientSetup.benchmark().isActive());
        List<String> stop = command("zalveno stop");
        assertTrue(stop.get(0).contains("остановлен"), stop.toString());
        assertFalse(ClientSetup.benchmark().isActive());
        // benchmark_static starts in STATIC mode; the first stop after it ends the run, so the
        // second finds nothing running and says so.
        command("zalveno benchmark_static");
        assertEquals("STATIC", ClientSetup.benchmark().mode().name());
        command("zalveno stop");
        assertTrue(command("zalveno stop").get(0).contains("не запущен"));
    }

    @Test
    void theFreshDispatcherOfANewWorldGetsTheCommandToo() throws Exception {
        ExampleHost host = TestGame.host();
        // TestGame.command uses the host's own dispatcher, so this builds a separate one and posts
        // the event on the game bus, as a new world load does.
        CommandDispatcher<CommandSourceStack> next = new CommandDispatcher<>();
        host.gameBus.post(new RegisterCommandsEvent(next));
        List<String> replies = new ArrayList<>();
        next.execute("zalveno stats", new CommandSourceStack(message -> replies.add(message.getString())));
        assertTrue(replies.get(0).contains("FPS"), replies.toString());
    }
}
