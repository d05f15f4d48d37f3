/*
 * Reaches client renderer, camera, entity and option members by reflection on public method names,
 * and reports system information for diagnostics. Every method catches failures and returns a
 * fallback instead of throwing: null, a caller's default, false, -1 or "unknown". Method handles
 * are looked up once and kept in static fields. The section dispatcher is cached per renderer
 * object and the frustum test per frustum object, both matched by identity through weak
 * references.
 */
package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;

public final class VanillaBridge {
    private VanillaBridge() {}

    /**
     * Weak reference, so the cache holds the renderer only while something else does; a different
     * or collected renderer makes the next call look it up again.
     */
    private static java.lang.ref.WeakReference<LevelRenderer> cachedRenderer;
    private static Object cachedDispatcher;

    /**
     * Calls the renderer's public no-arg getSectionRenderDispatcher; on failure it returns null
     * and keeps the old cache.
     */
    public static Object sectionDispatcher(LevelRenderer renderer) {
        if (renderer == null) return null;
        if (cachedRenderer != null && cachedRenderer.get() == renderer) return cachedDispatcher;
        try {
            Method m = renderer.getClass().getMethod("getSectionRenderDispatcher");
            Object disp = m.invoke(renderer);
            cachedRenderer = new java.lang.ref.WeakReference<>(renderer);
            cachedDispatcher = disp;
            return disp;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Invokes a public no-arg method by name; a missing method, a throw or a non-Integer result
     * such as a Long gives def.
     */
    public static int intStat(Object target, String method, int def) {
        if (target == null) return def;
        try {
            Method m = target.getClass().getMethod(method);
            Object r = m.invoke(target);
            return r instanceof Integer i ? i : def;
        } catch (Throwable ignored) { return def; }
    }

    /**
     * Same as intStat, but for Boolean results.
     */
    public static boolean boolStat(Object target, String method, boolean def) {
        if (target == null) return def;
        try {
            Method m = target.getClass().getMethod(method);
            Object r = m.invoke(target);
            return r instanceof Boolean b ? b : def;
        } catch (Throwable ignored) { return def; }
    }

    // --- Cached frustum test ---
    private static java.lang.ref.WeakReference<Object> cachedFrustumOwner;
    /**
     * Lambda built for the frustum held in cachedFrustumOwner.
     */
    private static dev.zalveno.zalveno.engine.ClientHook.AabbTest cachedFrustumTest;

    /** A fast AABB frustum-visibility test from vanilla's frustum, or null if unavailable.
     *  Cached on the frustum object identity. */
    public static dev.zalveno.zalveno.engine.ClientHook.AabbTest frustumTest(LevelRenderer renderer) {
        if (renderer == null) return null;
        try {
            // getFrustum is looked up and called on every call; only the isVisible test is cached,
            // and only while the returned frustum is the same object.
            Method getFrustum = renderer.getClass().getMethod("getFrustum");
            Object frustum = getFrustum.invoke(renderer);
            if (frustum == null) return null;
            if (cachedFrustumOwner != null && cachedFrustumOwner.get() == frustum) return cachedFrustumTest;
            Method isVisible = frustum.getClass().getMethod("isVisible", AABB.class);
            dev.zalveno.zalveno.engine.ClientHook.AabbTest test =
                    (x0, y0, z0, x1, y1, z1) -> {
                        try {
                            return (Boolean) isVisible.invoke(frustum, new AABB(x0, y0, z0, x1, y1, z1));
                        } catch (Throwable ignored) {
                            return true; // fail open: never hide something we can't classify
                        }
                    };
            cachedFrustumOwner = new java.lang.ref.WeakReference<>(frustum);
            cachedFrustumTest = test;
            return test;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Prefers the main camera's yaw and pitch. If that fails it uses the player's view vector at
     * partial tick 1, and with neither it returns null.
     */
    public static double[] viewVector(Minecraft mc) {
        try {
            Camera cam = mainCamera(mc);
            if (cam != null) return viewVectorFrom(cam.getYRot(), cam.getXRot());
        } catch (Throwable ignored) {}
        if (mc.player != null) {
            Vec3 v = mc.player.getViewVector(1.0F);
            return new double[]{v.x, v.y, v.z};
        }
        return null;
    }

    /**
     * Angles are in degrees and the result has unit length: yaw 90 with pitch 0 gives (-1, 0, 0).
     */
    public static double[] viewVectorFrom(float yaw, float pitch) {
        // Yaw 0 and pitch 0 give (0, 0, 1), and pitch 90 gives (0, -1, 0).
        float x = -Mth.sin(yaw * Mth.DEG_TO_RAD) * Mth.cos(pitch * Mth.DEG_TO_RAD);
        float y = -Mth.sin(pitch * Mth.DEG_TO_RAD);
        float z = Mth.cos(yaw * Mth.DEG_TO_RAD) * Mth.cos(pitch * Mth.DEG_TO_RAD);
        return new double[]{x, y, z};
    }

    /**
     * Resolved once from the class of the first gameRenderer seen, then reused.
     */
    private static Method mainCameraMethod;

    /**
     * Returns null on any failure, including a missing method.
     */
    public static Camera mainCamera(Minecraft mc) {
        try {
            if (mainCameraMethod == null) {
                mainCameraMethod = mc.gameRenderer.getClass().getMethod("getMainCamera");
            }
            return (Camera) mainCameraMethod.invoke(mc.gameRenderer);
        } catch (Throwable ignored) { return null; }
    }

    private static Method entityRenderDispatcherMethod;

    /**
     * Same caching scheme as mainCamera, for getEntityRenderDispatcher.
     */
    public static Object entityRenderDispatcher(Minecraft mc) {
        try {
            if (entityRenderDispatcherMethod == null) {
                entityRenderDispatcherMethod = mc.getClass().getMethod("getEntityRenderDispatcher");
            }
            return entityRenderDispatcherMethod.invoke(mc);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Looks the setter up on every call; returns true only when the invoke completed.
     */
    public static boolean setRenderShadow(Object dispatcher, boolean value) {
        if (dispatcher == null) return false;
        try {
            Method m = dispatcher.getClass().getMethod("setRenderShadow", boolean.class);
            m.invoke(dispatcher, value);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static Method entitiesForRenderingMethod;

    @SuppressWarnings("unchecked")
    public static Iterable<Entity> entityIterable(ClientLevel level) {
        if (level == null) return null;
        try {
            if (entitiesForRenderingMethod == null) {
                entitiesForRenderingMethod = level.getClass().getMethod("entitiesForRendering");
            }
            Object r = entitiesForRenderingMethod.invoke(level);
            return r instanceof Iterable<?> it ? (Iterable<Entity>) it : null;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Tries entitiesForRendering, then getEntitiesForRendering. Returns -1 when neither exists or
     * returns an Iterable, and 0 for a null level.
     */
    public static int countEntities(ClientLevel level) {
        if (level == null) return 0;
        for (String name : new String[]{"entitiesForRendering", "getEntitiesForRendering"}) {
            try {
                Method m = level.getClass().getMethod(name);
                Object r = m.invoke(level);
                if (r instanceof Iterable<?> it) {
                    // The count is capped so a huge entity list is not walked to the end.
                    int n = 0;
                    for (Object ignored : it) {
                        // Stops at 200001, the first count over the cap.
                        if (++n > 200000) return n;
                    }
                    return n;
                }
            } catch (Throwable ignored) {}
        }
        return -1;
    }

    private static Method entityShadowsGetter;
    private static Method entityShadowsSetter;

    /**
     * Returns a boxed Boolean so null can signal failure. The option object is fetched on every
     * call, while its get method is cached from the first one. A non-Boolean value throws a
     * ClassCastException, which is caught and yields null.
     */
    public static Boolean entityShadows(Minecraft mc) {
        try {
            if (entityShadowsGetter == null) {
                Object opt = mc.options.getClass().getMethod("entityShadows").invoke(mc.options);
                entityShadowsGetter = opt.getClass().getMethod("get");
            }
            Object opt = mc.options.getClass().getMethod("entityShadows").invoke(mc.options);
            return (Boolean) entityShadowsGetter.invoke(opt);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * The setter is looked up as set(Object), so the boolean is boxed when passed; returns false
     * on any failure.
     */
    public static boolean setEntityShadows(Minecraft mc, boolean value) {
        try {
            Object opt = mc.options.getClass().getMethod("entityShadows").invoke(mc.options);
            if (entityShadowsSetter == null) {
                entityShadowsSetter = opt.getClass().getMethod("set", Object.class);
            }
            entityShadowsSetter.invoke(opt, value);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A null string or any throwable gives "unknown".
     */
    public static String glRenderer() {
        try {
            String s = GL11.glGetString(GL11.GL_RENDERER);
            return s == null ? "unknown" : s;
        } catch (Throwable ignored) { return "unknown"; }
    }

    public static String glVendor() {
        try {
            String s = GL11.glGetString(GL11.GL_VENDOR);
            return s == null ? "unknown" : s;
        } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Uses the PROCESSOR_IDENTIFIER environment variable when it is set and not blank. Otherwise
     * it takes the first model name line of /proc/cpuinfo and keeps the text after its colon, so
     * "model name : X" with 8 processors gives "X (8 threads)". With neither, it falls back to
     * "unknown" with the thread count.
     */
    public static String cpu() {
        String id = System.getenv("PROCESSOR_IDENTIFIER");
        if (id != null && !id.isBlank()) {
            return id + " (" + Runtime.getRuntime().availableProcessors() + " threads)";
        }
        try {
            Path p = Path.of("/proc/cpuinfo");
            if (Files.exists(p)) {
                for (String line : Files.readAllLines(p)) {
                    if (line.startsWith("model name")) {
                        return line.substring(line.indexOf(':') + 1).trim() + " ("
                                + Runtime.getRuntime().availableProcessors() + " threads)";
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "unknown (" + Runtime.getRuntime().availableProcessors() + " threads)";
    }

    /**
     * A missing property appears as the text null.
     */
    public static String os() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    public static String java() {
        return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
    }

    /**
     * Joins collector names with a comma and a space; returns "unknown" when no collector is
     * reported.
     */
    public static String gc() {
        StringBuilder sb = new StringBuilder();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(bean.getName());
        }
        return sb.length() == 0 ? "unknown" : sb.toString();
    }

    /**
     * JVM input arguments joined by single spaces.
     */
    public static String jvmArgs() {
        try {
            return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
        } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Returns the engine's one-line stats, or "not initialized" when get returns null.
     */
    public static String engineStatus() {
        ZalveNoEngine e = ZalveNoEngine.get();
        return e == null ? "not initialized" : e.stats.oneLine();
    }
}
