package dev.zalveno.zalveno;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import examplehost.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.zalveno.zalveno.engine.ZalveNoEngine;

import net.minecraft.client.Camera;
import net.minecraft.commands.CommandSourceStack;

import org.joml.Matrix4f;

/** One example host per test JVM, started as the README's start command starts it. */
public final class TestGame {
    /**
     * Shared by every test in the JVM, so config values set by one test persist into the next
     * unless that test resets them.
     */
    private static ExampleHost host;

    private TestGame() {}

    /**
     * Synchronized so that concurrent callers start the host only once; later calls return the
     * same host without loading the world again.
     */
    public static synchronized ExampleHost host() throws Exception {
        if (host == null) {
            // A first start: no config file, no welcome marker.
            Files.deleteIfExists(Path.of("config", "zalveno-client.toml"));
            Files.deleteIfExists(Path.of("config", "zalveno_welcome.txt"));
            host = new ExampleHost();
            host.loadWorld();
        }
        return host;
    }

    /** Runs a typed command line (without the slash) through the registered tree and returns the chat replies. */
    public static List<String> command(String line) throws Exception {
        List<String> replies = new ArrayList<>();
        host().dispatcher.execute(line, new CommandSourceStack(message -> replies.add(message.getString())));
        // Runs the tasks the command queued, so that replies sent from those tasks also land in
        // the list before it is returned.
        host().mc.runAllTasks();
        return replies;
    }

    /**
     * Passes only when the line throws CommandSyntaxException; any other exception propagates, and
     * a run that completes fails with the line.
     */
    public static void commandFails(String line) throws Exception {
        host();
        try {
            command(line);
        } catch (CommandSyntaxException expected) {
            return;
        }
        throw new AssertionError("accepted: " + line);
    }

    /** One rendered frame as the frame hook drives it: start, some work, end. */
    public static void frame(long workMillis) throws Exception {
        host();
        // A 70 degree field of view, a 16:9 aspect ratio, and near and far planes at 0.05 and 512
        // blocks.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 512f);
        // What LevelRendererHook passes: the game's frustum matrix (the camera's rotation) moved
        // to the camera's position.
        Camera camera = host.mc.gameRenderer.getMainCamera();
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(camera.getXRot()))
                .rotateY((float) Math.toRadians(camera.getYRot() + 180.0F))
                .translate((float) -camera.getPosition().x, (float) -camera.getPosition().y, (float) -camera.getPosition().z);
        ZalveNoEngine.get().onFrameStart(view, projection);
        // The sleep sets the frame's measured time: at least workMillis passes between start and
        // end.
        Thread.sleep(workMillis);
        ZalveNoEngine.get().onFrameEnd();
    }

    /** What the runnable printed on standard output (the GUI stand-in prints what is drawn). */
    public static String printed(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on and System.out is restored in finally, even if the action throws, so
        // later output is not captured.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
