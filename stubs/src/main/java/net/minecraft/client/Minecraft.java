// Stand-in for Minecraft's net.minecraft.client.Minecraft (not the real class): only what ZalveNo calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/** The client: the host constructs one (it becomes getInstance()) and sets level and player. */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ProfilerFiller profiler = new ProfilerFiller();
    /**
     * Tasks always wait for runAllTasks; the game runs them at once on its own thread.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Opens a screen (null closes the current one) and initialises it with the GUI-scaled window size. */
    public void setScreen(Screen screen) {
        // Null just closes here; the game may open the title or death screen.
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public TextureManager getTextureManager() { return textureManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ProfilerFiller getProfiler() { return profiler; }

    /** Queues a task for the client thread; runAllTasks() runs the queue. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs every queued task, in order (the host calls this once per tick). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
