// Example host (stand-in for NeoForge's loader and the game, not part of the mod): starts ZalveNo as
// NeoForge would, makes a small client world and drives it from standard input.
package examplehost;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.zalveno.zalveno.Zalveno;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL15;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;

public final class ExampleHost {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = BusBuilder.builder().build();
    public final Minecraft mc = new Minecraft(new Window(1708, 960, 2.0));
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final CommandSourceStack source =
            new CommandSourceStack(message -> System.out.println("[chat] " + message.getString()));
    public final List<KeyMapping> keys;

    /** Does NeoForge's part: buses, the mod's constructor, its subscribers, keys and commands. */
    public ExampleHost() throws Exception {
        makeGlContext();
        new Zalveno(modBus, new ModContainer(Zalveno.MODID));
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(Zalveno.MODID) && List.of(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
            }
        }
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        modBus.post(keyEvent);
        keys = keyEvent.mappings();
        gameBus.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Does the game's part: a client level with a floor, a wall, the player and a few entities. */
    public ClientLevel loadWorld() {
        ClientLevel level = new ClientLevel(new DimensionType(-64, 384, 0.0F), new DimensionSpecialEffects(false));
        for (int x = -16; x < 16; x++) {
            for (int z = -16; z < 16; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        for (int y = 64; y < 68; y++) level.setBlock(new BlockPos(4, y, 0), Blocks.STONE.defaultBlockState(), 3);
        LocalPlayer player = new LocalPlayer(level);
        spawn(level, player, 0, 64, 0);
        spawn(level, new Mob(EntityType.ZOMBIE, level), 8, 64, 0);
        spawn(level, new Mob(EntityType.COW, level), 0, 64, 10);
        spawn(level, new LivingEntity(EntityType.ARMOR_STAND, level), -5, 64, 3);
        spawn(level, new Blaze(EntityType.BLAZE, level), 0, 70, -12);
        spawn(level, new Display(EntityType.TEXT_DISPLAY, level), 2, 66, 2);
        spawn(level, new ItemFrame(EntityType.ITEM_FRAME, level, new BlockPos(-3, 65, 0), Direction.EAST), -3, 65, 0);
        mc.level = level;
        mc.player = player;
        followPlayer();
        gameBus.post(new LevelEvent.Load(level));
        return level;
    }

    private static void spawn(ClientLevel level, Entity entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
    }

    /** The camera sits at the player's eyes and looks where the player looks. */
    private void followPlayer() {
        mc.gameRenderer.getMainCamera().setPosition(mc.player.getEyePosition());
        mc.gameRenderer.getMainCamera().setRotation(mc.player.getYRot(), mc.player.getXRot());
    }

    public void tick() {
        mc.runAllTasks();
        if (mc.player != null) followPlayer();
        // Only the Post tick event is posted; the NeoForge client also posts ClientTickEvent.Pre
        // before each tick.
        gameBus.post(new ClientTickEvent.Post());
    }

    /** Draws the GUI once (the game's HUD layer, then the open screen) and prints what was drawn. */
    public void renderGui() {
        GuiGraphics graphics = new GuiGraphics();
        // Only RenderGuiEvent.Post is posted; NeoForge also posts RenderGuiEvent.Pre before the
        // HUD is drawn.
        gameBus.post(new RenderGuiEvent.Post(graphics));
        if (mc.screen != null) mc.screen.render(graphics, 0, 0, 0.0F);
        graphics.flush();
    }

    public void command(String line) {
        try {
            dispatcher.execute(line.substring(1), source);
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
        mc.runAllTasks();
    }

    public boolean press(String keyName) {
        int code = 295 + List.of("F6", "F7", "F8", "F9").indexOf(keyName);
        for (KeyMapping key : keys) {
            if (key.getKeyCode() == code) {
                key.click();
                return true;
            }
        }
        return false;
    }

    /**
     * The game has a GL context current on its thread; this one is Mesa's, without a window
     * (EGL_MESA_platform_surfaceless), so GL queries answer instead of aborting the JVM.
     */
    private static void makeGlContext() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long display = JNI.callPPP(0x31DD, EGL15.EGL_DEFAULT_DISPLAY, 0L, EGL.getCapabilities().eglGetPlatformDisplay);
            PointerBuffer config = stack.mallocPointer(1);
            if (!EGL15.eglInitialize(display, stack.mallocInt(1), stack.mallocInt(1)) || !EGL15.eglBindAPI(EGL15.EGL_OPENGL_API)
                    || !EGL15.eglChooseConfig(display, stack.ints(EGL15.EGL_RENDERABLE_TYPE, EGL15.EGL_OPENGL_BIT, EGL15.EGL_SURFACE_TYPE, EGL15.EGL_PBUFFER_BIT, EGL15.EGL_NONE), config, stack.mallocInt(1))) {
                throw new IllegalStateException("EGL error 0x" + Integer.toHexString(EGL15.eglGetError()));
            }
            long context = EGL15.eglCreateContext(display, config.get(0), EGL15.EGL_NO_CONTEXT, stack.ints(
                    EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 2,
                    EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL15.EGL_NONE));
            if (!EGL15.eglMakeCurrent(display, EGL15.EGL_NO_SURFACE, EGL15.EGL_NO_SURFACE, context)) {
                throw new IllegalStateException("EGL error 0x" + Integer.toHexString(EGL15.eglGetError()));
            }
            GL.createCapabilities();
            // The thread with the game's GL context is its render thread.
            RenderSystem.initRenderThread();
        }
    }

    /** The mod's classes, found on the class path as the loader finds them in the mod jar. */
    private static List<Class<?>> modClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        URL root = Zalveno.class.getProtectionDomain().getCodeSource().getLocation();
        Path base = new File(root.toURI()).toPath();
        try (Stream<Path> files = Files.walk(base.resolve("dev/zalveno/zalveno"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = base.relativize(file).toString();
                if (!name.endsWith(".class") || name.contains("/mixin/")) continue;
                name = name.substring(0, name.length() - 6).replace(File.separatorChar, '.');
                classes.add(Class.forName(name, false, ExampleHost.class.getClassLoader()));
            }
        }
        return classes;
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        for (KeyMapping key : host.keys) System.out.println("[host] key registered: " + key);
        host.loadWorld();
        int entities = 0;
        for (Entity ignored : host.mc.level.entitiesForRendering()) entities++;
        System.out.println("[host] world loaded: " + entities + " entities. "
                + "Type /zalveno ..., F6..F9, tick N, click X Y, scroll D, unload, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            try {
                if (line.isEmpty()) continue;
                if (line.startsWith("/")) host.command(line);
                else if (words[0].equals("quit")) break;
                else if (words[0].equals("unload")) host.gameBus.post(new LevelEvent.Unload(host.mc.level));
                else if (words[0].equals("tick")) {
                    int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < n; i++) host.tick();
                    host.renderGui();
                } else if (words[0].equals("click") && host.mc.screen != null) {
                    host.mc.screen.mouseClicked(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
                } else if (words[0].equals("scroll") && host.mc.screen != null) {
                    host.mc.screen.mouseScrolled(host.mc.getWindow().getGuiScaledWidth() / 2.0,
                            host.mc.getWindow().getGuiScaledHeight() / 2.0, 0, Double.parseDouble(words[1]));
                } else if (!host.press(words[0])) {
                    System.out.println("[host] unknown input (or no screen open for click/scroll)");
                }
            } catch (RuntimeException e) {
                System.out.println("[host] " + e);
            }
        }
    }
}
