/*
 * Draws large sets of simple camera-facing particle quads with one instanced OpenGL draw. render
 * filters the queue through isSupported and writes 14 floats per particle (position, size, UV
 * rectangle, RGBA, roll, light) in one of two ways: straight into a native buffer, or, with worker
 * preparation on, into a Snapshot that a single background thread packs into one of two
 * PreparedBatch buffers. draw then uploads the chosen buffer, binds the particle atlas and
 * uniforms, and issues the draw. init must succeed on the render thread before any draw, and any
 * throwable disables the renderer and releases its GL objects through close.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.mixin.FrustumAccess;
import dev.zalveno.zalveno.mixin.ParticleRenderDataAccess;
import dev.zalveno.zalveno.mixin.SingleQuadParticleDataAccess;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Experimental whole-particle GPU renderer for simple billboard quads.
 *
 * <p>Particle state is copied into a snapshot on the render thread; the
 * worker thread only packs that snapshot into instance buffers. The render
 * thread uploads the prepared instance data and owns OpenGL.</p>
 */
public final class GpuParticleRenderer {
    /**
     * Answer returned by render: true for a particle whose quad is among the instances drawn by
     * that call.
     */
    @FunctionalInterface
    public interface Filter {
        boolean handles(Particle particle);
    }

    public static final GpuParticleRenderer INSTANCE = new GpuParticleRenderer();
    /**
     * Claims no particle; returned whenever this renderer drew nothing.
     */
    public static final Filter NONE = particle -> false;

    /**
     * Bytes per instance: 14 floats, 56 bytes, laid out as position xyz at 0, size at 12, UV
     * rectangle at 16, RGBA at 32, roll at 48 and light at 52, matching the setupInstanceAttribute
     * calls in init and the 14-float groups in Snapshot.
     */
    private static final int STRIDE = 14 * Float.BYTES;
    /**
     * Queues smaller than this are not taken; it is also the floor for every buffer and snapshot
     * capacity.
     */
    private static final int MIN_GPU_INSTANCES = 256;
    /**
     * Vertex attribute locations, bound to the shader inputs by name in linkProgram and used by
     * the vertex array built in init; the two must agree.
     */
    private static final int ATTR_CORNER = 0;
    private static final int ATTR_POSITION = 1;
    private static final int ATTR_SIZE = 2;
    private static final int ATTR_UV = 3;
    private static final int ATTR_COLOR = 4;
    private static final int ATTR_ROLL = 5;
    private static final int ATTR_LIGHT = 6;

    /**
     * Cached per class: true only if the class descends from SingleQuadParticle and no class from
     * it up to, but not including, SingleQuadParticle declares its own render or
     * renderRotatedQuad, so only particles still using the inherited quad drawing are accepted.
     */
    private static final ClassValue<Boolean> SIMPLE_QUAD_RENDER = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            Class<?> current = type;
            while (current != null && current != SingleQuadParticle.class) {
                if (declares(current, "render",
                        VertexConsumer.class, Camera.class, float.class)
                        || declares(current, "renderRotatedQuad",
                        VertexConsumer.class, Camera.class, Quaternionf.class, float.class)
                        || declares(current, "renderRotatedQuad",
                        VertexConsumer.class, Quaternionf.class, float.class,
                        float.class, float.class, float.class)) {
                    return false;
                }
                current = current.getSuperclass();
            }
            // Reaching null without meeting SingleQuadParticle means the class is not a quad
            // particle.
            return current == SingleQuadParticle.class;
        }
    };

    /**
     * Particles drawn by the direct path in this call, keyed by identity so equals overrides
     * cannot merge distinct particles; backs the returned filter.
     */
    private final IdentityHashMap<Particle, Boolean> submitted = new IdentityHashMap<>();
    /**
     * A single thread, so preparations never run concurrently with each other.
     */
    private final ExecutorService preparationWorker =
            Executors.newSingleThreadExecutor(new WorkerFactory());
    /**
     * Set by the render thread when a preparation is queued and cleared by the worker in finally,
     * so the snapshot is only recaptured while no preparation is reading it.
     */
    private final AtomicBoolean workerBusy = new AtomicBoolean();
    /**
     * Batch the worker finished most recently, handed over to the render thread, which takes it
     * with getAndSet.
     */
    private final AtomicReference<PreparedBatch> readyWorkerBatch =
            new AtomicReference<>();
    /**
     * Filled on the render thread and read by the worker; workerBusy keeps the two from
     * overlapping.
     */
    private final Snapshot workerSnapshot = new Snapshot();
    /**
     * Two batches, so the worker can fill one while the other stays the displayed one.
     */
    private final PreparedBatch[] workerBatches = {
            new PreparedBatch(), new PreparedBatch()
    };

    /**
     * Native buffer for the direct path, holding instanceCapacity instances of STRIDE bytes;
     * replaced by grow.
     */
    private ByteBuffer instances;
    private int instanceCapacity;
    /**
     * GL object names and uniform locations, meaningful only while initialized; close resets the
     * object names to 0.
     */
    private int program;
    private int vertexArray;
    private int cornerBuffer;
    private int instanceBuffer;
    private int modelViewUniform;
    private int projectionUniform;
    private int cameraPositionUniform;
    private int cameraRotationUniform;
    private int colorModulatorUniform;
    private int fogStartUniform;
    private int fogEndUniform;
    private int fogColorUniform;
    private int fogShapeUniform;
    private int sampler0Uniform;
    /**
     * init runs once until close clears this; disabled is set by disable and keeps render
     * returning NONE from then on.
     */
    private boolean initialized;
    private boolean disabled;
    /**
     * Batch drawn on each worker-path call until the worker hands over a newer one; touched only
     * on the render thread.
     */
    private PreparedBatch displayedWorkerBatch;

    private GpuParticleRenderer() {
    }

    /**
     * Draws the supported particles of a translucent-sheet queue with one instanced call and
     * returns which particles it covered; every case it does not take returns NONE.
     */
    public Filter render(Queue<Particle> particles, ParticleRenderType renderType,
                         Camera camera, float partialTick, @Nullable Frustum frustum) {
        // Skipped unless both config switches are on, the renderer is still enabled, the type is
        // the translucent sheet and at least 256 particles are queued.
        if (!ModConfig.CLIENT.particles.gpuRenderer.get()
                || !ModConfig.CLIENT.particles.fastRenderer.get()
                || disabled
                || renderType != ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT
                || particles.size() < MIN_GPU_INSTANCES) {
            return NONE;
        }
        try {
            // Creates GL state on first use; a failure here falls into the catch and disables the
            // renderer.
            init();
            if (ModConfig.CLIENT.particles.gpuWorkerPreparation.get()) {
                return renderWorkerPrepared(
                        particles, camera, partialTick, frustum);
            }
            // Direct path: the map and buffer are reused across calls, so both are reset first.
            submitted.clear();

            int count = 0;
            instances.clear();
            for (Particle particle : particles) {
                if (!isSupported(particle, frustum, partialTick)) {
                    continue;
                }
                // Doubling keeps writes in bounds: with capacity 1024, the 1025th supported
                // particle first grows the buffer to 2048 instances, carrying the 1024 written
                // ones over.
                if (count == instanceCapacity) {
                    grow(instanceCapacity * 2);
                }
                putInstance(
                        instances,
                        (SingleQuadParticle) particle,
                        (ParticleRenderDataAccess) particle,
                        (SingleQuadParticleDataAccess) particle,
                        partialTick);
                submitted.put(particle, Boolean.TRUE);
                count++;
            }
            // Every particle was filtered out, so nothing is drawn and no particle is claimed.
            if (count == 0) {
                return NONE;
            }
            // flip sets the limit to the written bytes, count * 56, which is exactly what
            // glBufferData uploads.
            instances.flip();
            draw(instances, count, camera);
            return submitted::containsKey;
        } catch (Throwable throwable) {
            // Any failure turns the renderer off for good instead of retrying each frame.
            disable(throwable);
            return NONE;
        }
    }

    /**
     * Accepts only particles that carry both data accessors, use the inherited quad drawing, face
     * the camera with LOOKAT_XYZ and pass the frustum test.
     */
    private boolean isSupported(Particle particle, @Nullable Frustum frustum,
                                float partialTick) {
        if (!(particle instanceof SingleQuadParticle quad)
                || !(particle instanceof ParticleRenderDataAccess)
                || !(particle instanceof SingleQuadParticleDataAccess)
                || !SIMPLE_QUAD_RENDER.get(particle.getClass())) {
            return false;
        }
        // Campfire smoke is excluded from the GPU path.
        if (particle.getClass().getName()
                .equals("net.minecraft.client.particle.CampfireSmokeParticle")) {
            return false;
        }
        if (quad.getFacingCameraMode()
                != SingleQuadParticle.FacingCameraMode.LOOKAT_XYZ) {
            return false;
        }
        // No frustum means no culling.
        if (frustum == null) {
            return true;
        }
        // A frustum without the accessor cannot be tested, so its particles are rejected rather
        // than drawn unculled.
        if (!(frustum instanceof FrustumAccess access)) {
            return false;
        }
        ParticleRenderDataAccess data = (ParticleRenderDataAccess) particle;
        // Tests a cube reaching the quad size out on each side of the current, not interpolated,
        // position; for example size 0.1 at (5, 64, 5) gives x and z from 4.9 to 5.1 and y from
        // 63.9 to 64.1.
        float size = quad.getQuadSize(partialTick);
        double x = data.zalveno$getX();
        double y = data.zalveno$getY();
        double z = data.zalveno$getZ();
        return access.zalveno$testAabb(
                x - size, y - size, z - size,
                x + size, y + size, z + size);
    }

    /**
     * Writes one instance of 14 floats in STRIDE's layout, advancing target's position by 56
     * bytes; position and roll are interpolated between the previous and current tick by
     * partialTick.
     */
    private void putInstance(ByteBuffer target, SingleQuadParticle particle,
                             ParticleRenderDataAccess data,
                             SingleQuadParticleDataAccess uv, float partialTick) {
        target.putFloat((float) Mth.lerp(partialTick, data.zalveno$getOldX(),
                data.zalveno$getX()));
        target.putFloat((float) Mth.lerp(partialTick, data.zalveno$getOldY(),
                data.zalveno$getY()));
        target.putFloat((float) Mth.lerp(partialTick, data.zalveno$getOldZ(),
                data.zalveno$getZ()));

        target.putFloat(particle.getQuadSize(partialTick));

        target.putFloat(uv.zalveno$getU0());
        target.putFloat(uv.zalveno$getV0());
        target.putFloat(uv.zalveno$getU1());
        target.putFloat(uv.zalveno$getV1());

        target.putFloat(data.zalveno$getRed());
        target.putFloat(data.zalveno$getGreen());
        target.putFloat(data.zalveno$getBlue());
        target.putFloat(data.zalveno$getAlpha());

        target.putFloat(Mth.lerp(partialTick, data.zalveno$getOldRoll(),
                data.zalveno$getRoll()));
        // The light value is stored as a float, since the light attribute is read as GL_FLOAT like
        // every other field.
        target.putFloat(data.zalveno$getLightColor(partialTick));
    }

    /**
     * Draws the most recent completed preparation, then schedules the next.
     * The drawn batch therefore lags one worker generation behind.
     */
    private Filter renderWorkerPrepared(
            Queue<Particle> particles, Camera camera, float partialTick,
            @Nullable Frustum frustum) {
        // Takes any newly finished batch; null means the worker has nothing new, and the previous
        // batch is drawn again.
        PreparedBatch ready = readyWorkerBatch.getAndSet(null);
        if (ready != null) {
            displayedWorkerBatch = ready;
        }

        // The filter comes from the same batch that is drawn, so the particles it claims match the
        // instances on screen even though they come from an earlier snapshot.
        Filter filter = displayedWorkerBatch == null
                ? NONE : displayedWorkerBatch.handled::containsKey;
        if (displayedWorkerBatch != null && displayedWorkerBatch.count > 0) {
            draw(displayedWorkerBatch.buffer, displayedWorkerBatch.count, camera);
        }

        // Only one preparation is in flight at a time; while one is running, this call just
        // redraws and captures nothing.
        if (!workerBusy.get()) {
            // Picks the batch that is not displayed, so the worker never rewrites a buffer the
            // render thread keeps drawing.
            PreparedBatch target = nextWorkerBatch(displayedWorkerBatch);
            if (target != null && captureSnapshot(particles, partialTick, frustum)) {
                workerBusy.set(true);
                // The worker publishes target through readyWorkerBatch when done, and a later call
                // picks it up.
                preparationWorker.execute(() -> prepareOnWorker(target));
            }
        }
        return filter;
    }

    /**
     * Returns the first of the two batches that is not justDrawn; with justDrawn null, that is the
     * first batch.
     */
    private PreparedBatch nextWorkerBatch(PreparedBatch justDrawn) {
        for (PreparedBatch batch : workerBatches) {
            if (batch != justDrawn) {
                return batch;
            }
        }
        return null;
    }

    /**
     * Copies the same 14 values putInstance writes into the snapshot arrays on the render thread,
     * so the worker only reads plain arrays, not particles.
     */
    private boolean captureSnapshot(Queue<Particle> particles, float partialTick,
                                    @Nullable Frustum frustum) {
        // Sized for the whole queue up front, since every particle may pass isSupported.
        workerSnapshot.ensureCapacity(Math.max(MIN_GPU_INSTANCES, particles.size()));
        workerSnapshot.count = 0;
        for (Particle particle : particles) {
            if (!isSupported(particle, frustum, partialTick)) {
                continue;
            }
            // Each particle's values start at count * 14; the third accepted particle starts at
            // index 28.
            int offset = workerSnapshot.count * 14;
            ParticleRenderDataAccess data = (ParticleRenderDataAccess) particle;
            SingleQuadParticle quad = (SingleQuadParticle) particle;
            SingleQuadParticleDataAccess uv =
                    (SingleQuadParticleDataAccess) particle;
            workerSnapshot.particles[workerSnapshot.count] = particle;
            workerSnapshot.values[offset] = (float) Mth.lerp(partialTick,
                    data.zalveno$getOldX(), data.zalveno$getX());
            workerSnapshot.values[offset + 1] = (float) Mth.lerp(partialTick,
                    data.zalveno$getOldY(), data.zalveno$getY());
            workerSnapshot.values[offset + 2] = (float) Mth.lerp(partialTick,
                    data.zalveno$getOldZ(), data.zalveno$getZ());
            workerSnapshot.values[offset + 3] = quad.getQuadSize(partialTick);
            workerSnapshot.values[offset + 4] = uv.zalveno$getU0();
            workerSnapshot.values[offset + 5] = uv.zalveno$getV0();
            workerSnapshot.values[offset + 6] = uv.zalveno$getU1();
            workerSnapshot.values[offset + 7] = uv.zalveno$getV1();
            workerSnapshot.values[offset + 8] = data.zalveno$getRed();
            workerSnapshot.values[offset + 9] = data.zalveno$getGreen();
            workerSnapshot.values[offset + 10] = data.zalveno$getBlue();
            workerSnapshot.values[offset + 11] = data.zalveno$getAlpha();
            workerSnapshot.values[offset + 12] = Mth.lerp(partialTick,
                    data.zalveno$getOldRoll(), data.zalveno$getRoll());
            workerSnapshot.values[offset + 13] = data.zalveno$getLightColor(partialTick);
            workerSnapshot.count++;
        }
        return true;
    }

    private void prepareOnWorker(PreparedBatch target) {
        try {
            // At least 256 instances, as in captureSnapshot, so a snapshot of no particles still
            // has a buffer to clear.
            target.ensureCapacity(Math.max(MIN_GPU_INSTANCES, workerSnapshot.count));
            // Clears the buffer and map of the batch's earlier generation before refilling.
            target.buffer.clear();
            target.handled.clear();
            for (int i = 0; i < workerSnapshot.count; i++) {
                int offset = i * 14;
                for (int field = 0; field < 14; field++) {
                    target.buffer.putFloat(workerSnapshot.values[offset + field]);
                }
                target.handled.put(workerSnapshot.particles[i], Boolean.TRUE);
            }
            // count and the flipped limit are set before the batch is published, and the render
            // thread reads them only after getAndSet.
            target.count = workerSnapshot.count;
            target.buffer.flip();
            readyWorkerBatch.set(target);
        } catch (Throwable throwable) {
            // From the worker, disable queues the GL cleanup onto the render thread.
            disable(throwable);
        } finally {
            // Cleared even after a failure, so the busy flag never stays stuck.
            workerBusy.set(false);
        }
    }

    /**
     * Uploads the instances between source's position and limit, binds the needed state and issues
     * one instanced draw of 4 fan vertices per instance, then unbinds the program and vertex
     * array.
     */
    private void draw(ByteBuffer source, int count, Camera camera) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        // The raw GL binds below bypass Minecraft's buffer tracking, so its cached binding is
        // reset before and after.
        BufferUploader.invalidate();

        // The particle atlas goes on unit 0, which Sampler0 is set to, and the previously active
        // unit is restored.
        int activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D,
                Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_PARTICLES).getId());
        GL13C.glActiveTexture(activeTexture);

        GL30C.glBindVertexArray(vertexArray);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
        // Reallocates the stream buffer on each draw with exactly the bytes between position and
        // limit.
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, source, GL15C.GL_STREAM_DRAW);
        GL20C.glUseProgram(program);
        uploadUniforms(camera);
        // Corner vertices 0 to 3 form each quad as a fan, while the divisor-1 attributes advance
        // once per instance.
        GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_FAN, 0, 4, count);

        GL20C.glUseProgram(0);
        GL30C.glBindVertexArray(0);
        BufferUploader.invalidate();
    }

    /**
     * Copies the current RenderSystem matrices, camera pose, shader color and fog state into the
     * program's uniforms; the program must already be in use.
     */
    private void uploadUniforms(Camera camera) {
        // The matrices go through stack-allocated buffers that are released when the block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer modelView = stack.mallocFloat(16);
            RenderSystem.getModelViewMatrix().get(modelView);
            GL20C.glUniformMatrix4fv(modelViewUniform, false, modelView);

            FloatBuffer projection = stack.mallocFloat(16);
            RenderSystem.getProjectionMatrix().get(projection);
            GL20C.glUniformMatrix4fv(projectionUniform, false, projection);
        }

        Vec3 position = camera.getPosition();
        Quaternionf rotation = camera.rotation();
        float[] color = RenderSystem.getShaderColor();
        float[] fogColor = RenderSystem.getShaderFogColor();
        GL20C.glUniform3f(cameraPositionUniform, (float) position.x,
                (float) position.y, (float) position.z);
        GL20C.glUniform4f(cameraRotationUniform, rotation.x, rotation.y,
                rotation.z, rotation.w);
        GL20C.glUniform4f(colorModulatorUniform, color[0], color[1],
                color[2], color[3]);
        GL20C.glUniform1f(fogStartUniform, RenderSystem.getShaderFogStart());
        GL20C.glUniform1f(fogEndUniform, RenderSystem.getShaderFogEnd());
        GL20C.glUniform4f(fogColorUniform, fogColor[0], fogColor[1],
                fogColor[2], fogColor[3]);
        GL20C.glUniform1i(fogShapeUniform, RenderSystem.getShaderFogShape().getIndex());
        GL20C.glUniform1i(sampler0Uniform, 0);
    }

    /**
     * Compiles and links the shaders, looks up each uniform, builds the vertex array and allocates
     * the direct-path buffer; throws on a missing shader resource, a compile or link error, or a
     * missing uniform.
     */
    private void init() throws Exception {
        if (initialized) {
            return;
        }
        RenderSystem.assertOnRenderThread();

        program = linkProgram(
                read("shaders/core/zalveno_particle_instanced.vsh"),
                read("shaders/core/zalveno_particle_instanced.fsh"));
        modelViewUniform = uniform("ModelViewMat");
        projectionUniform = uniform("ProjMat");
        cameraPositionUniform = uniform("CameraPos");
        cameraRotationUniform = uniform("CameraRotation");
        colorModulatorUniform = uniform("ColorModulator");
        fogStartUniform = uniform("FogStart");
        fogEndUniform = uniform("FogEnd");
        fogColorUniform = uniform("FogColor");
        fogShapeUniform = uniform("FogShape");
        sampler0Uniform = uniform("Sampler0");

        vertexArray = GL30C.glGenVertexArrays();
        cornerBuffer = GL15C.glGenBuffers();
        instanceBuffer = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vertexArray);

        // Four corners in fan order around the unit square: (1,-1), (1,1), (-1,1), (-1,-1).
        ByteBuffer corners = MemoryUtil.memAlloc(8 * Float.BYTES)
                .order(ByteOrder.nativeOrder());
        corners.putFloat(1).putFloat(-1);
        corners.putFloat(1).putFloat(1);
        corners.putFloat(-1).putFloat(1);
        corners.putFloat(-1).putFloat(-1);
        corners.flip();
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, cornerBuffer);
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, corners, GL15C.GL_STATIC_DRAW);
        // Freed right away, because glBufferData has already copied the data into the GL buffer.
        MemoryUtil.memFree(corners);
        GL20C.glEnableVertexAttribArray(ATTR_CORNER);
        GL20C.glVertexAttribPointer(ATTR_CORNER, 2, GL11C.GL_FLOAT,
                false, 2 * Float.BYTES, 0L);

        // The instance attribute pointers take their source from instanceBuffer, which is bound
        // while they are recorded into the vertex array.
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceBuffer);
        setupInstanceAttribute(ATTR_POSITION, 3, 0);
        setupInstanceAttribute(ATTR_SIZE, 1, 3 * Float.BYTES);
        setupInstanceAttribute(ATTR_UV, 4, 4 * Float.BYTES);
        setupInstanceAttribute(ATTR_COLOR, 4, 8 * Float.BYTES);
        setupInstanceAttribute(ATTR_ROLL, 1, 12 * Float.BYTES);
        setupInstanceAttribute(ATTR_LIGHT, 1, 13 * Float.BYTES);

        GL30C.glBindVertexArray(0);
        // The direct-path buffer starts at 1024 instances, 57344 bytes.
        grow(1024);
        initialized = true;
        Zalveno.LOGGER.info("[ZalveNo] Experimental GPU particle renderer initialized.");
    }

    /**
     * Divisor 1 makes the attribute advance once per instance rather than once per vertex.
     */
    private void setupInstanceAttribute(int index, int size, int offset) {
        GL20C.glEnableVertexAttribArray(index);
        GL20C.glVertexAttribPointer(index, size, GL11C.GL_FLOAT,
                false, STRIDE, offset);
        GL33C.glVertexAttribDivisor(index, 1);
    }

    /**
     * Replaces instances with a native buffer of at least 256 instances and copies over what was
     * already written, relying on previous's position to mark the written end.
     */
    private void grow(int capacity) {
        ByteBuffer previous = instances;
        instanceCapacity = Math.max(MIN_GPU_INSTANCES, capacity);
        instances = MemoryUtil.memAlloc(instanceCapacity * STRIDE)
                .order(ByteOrder.nativeOrder());
        if (previous != null) {
            // Keep the instances already written this frame.
            previous.flip();
            instances.put(previous);
            MemoryUtil.memFree(previous);
        }
    }

    /**
     * Attribute locations are bound before linking, because a binding made afterwards would not
     * take effect until the next link.
     */
    private int linkProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GL20C.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GL20C.GL_FRAGMENT_SHADER, fragmentSource);
        int linkedProgram = GL20C.glCreateProgram();
        GL20C.glAttachShader(linkedProgram, vertexShader);
        GL20C.glAttachShader(linkedProgram, fragmentShader);
        GL20C.glBindAttribLocation(linkedProgram, ATTR_CORNER, "Corner");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_POSITION, "InstancePos");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_SIZE, "InstanceSize");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_UV, "InstanceUv");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_COLOR, "InstanceColor");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_ROLL, "InstanceRoll");
        GL20C.glBindAttribLocation(linkedProgram, ATTR_LIGHT, "InstanceLight");
        GL20C.glLinkProgram(linkedProgram);
        if (GL20C.glGetProgrami(linkedProgram, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
            throw new IllegalStateException("GPU particle shader link failed: "
                    + GL20C.glGetProgramInfoLog(linkedProgram));
        }
        // The linked program keeps its compiled code, so the shader objects are no longer needed.
        GL20C.glDeleteShader(vertexShader);
        GL20C.glDeleteShader(fragmentShader);
        return linkedProgram;
    }

    private int compile(int type, String source) {
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
            throw new IllegalStateException("GPU particle shader compile failed: "
                    + GL20C.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Throws when the program has no active uniform by that name, which includes uniforms the
     * shader compiler removed as unused.
     */
    private int uniform(String name) {
        int location = GL20C.glGetUniformLocation(program, name);
        if (location < 0) {
            throw new IllegalStateException("Missing GPU particle uniform: " + name);
        }
        return location;
    }

    /**
     * Loads a shader source as UTF-8 text from the zalveno namespace; throws if the resource does
     * not exist.
     */
    private static String read(String path) throws Exception {
        Resource resource = Minecraft.getInstance().getResourceManager().getResourceOrThrow(
                ResourceLocation.fromNamespaceAndPath("zalveno", path));
        try (InputStream stream = resource.open()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * True only if type itself declares the method with those exact parameter types;
     * getDeclaredMethod does not see inherited methods.
     */
    private static boolean declares(Class<?> type, String name, Class<?>... parameters) {
        try {
            type.getDeclaredMethod(name, parameters);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    /**
     * Marks the renderer disabled and logs the cause; GL cleanup must run on the render thread, so
     * from the worker it is queued with recordRenderCall.
     */
    private void disable(Throwable throwable) {
        disabled = true;
        Zalveno.LOGGER.warn("[ZalveNo] GPU particle renderer failed and was disabled. "
                + "Set particles.gpuRenderer=false to silence it.", throwable);
        if (RenderSystem.isOnRenderThread()) {
            close();
        } else {
            RenderSystem.recordRenderCall(this::close);
        }
    }

    /**
     * Releases the native memory and GL objects and clears initialized.
     */
    private void close() {
        if (instances != null) {
            MemoryUtil.memFree(instances);
            instances = null;
        }
        // Freed on the worker, after any preparation that is still writing to the batches.
        for (PreparedBatch batch : workerBatches) {
            preparationWorker.execute(batch::free);
        }
        if (cornerBuffer != 0) {
            GL15C.glDeleteBuffers(cornerBuffer);
        }
        if (instanceBuffer != 0) {
            GL15C.glDeleteBuffers(instanceBuffer);
        }
        if (vertexArray != 0) {
            GL30C.glDeleteVertexArrays(vertexArray);
        }
        if (program != 0) {
            GL20C.glDeleteProgram(program);
        }
        // Zeroed so that a later close skips the deletions.
        cornerBuffer = 0;
        instanceBuffer = 0;
        vertexArray = 0;
        program = 0;
        initialized = false;
    }

    /**
     * Render-thread copy of per-particle values for the worker: particles[i] pairs with
     * values[i*14] through values[i*14+13].
     */
    private static final class Snapshot {
        /**
         * values holds 14 floats per particle.
         */
        private Particle[] particles = new Particle[MIN_GPU_INSTANCES];
        private float[] values = new float[MIN_GPU_INSTANCES * 14];
        private int count;

        void ensureCapacity(int capacity) {
            if (capacity <= particles.length) {
                return;
            }
            // Rounds up to a power of two: capacity 300 gives highestOneBit(299) = 256, shifted to
            // 512, while 512 stays 512.
            int next = Integer.highestOneBit(capacity - 1) << 1;
            Particle[] nextParticles = new Particle[next];
            float[] nextValues = new float[next * 14];
            System.arraycopy(particles, 0, nextParticles, 0, count);
            System.arraycopy(values, 0, nextValues, 0, count * 14);
            particles = nextParticles;
            values = nextValues;
        }
    }

    /**
     * Worker-filled instance data plus the identity map of the particles it holds.
     */
    private static final class PreparedBatch {
        private final IdentityHashMap<Particle, Boolean> handled = new IdentityHashMap<>();
        private ByteBuffer buffer;
        private int capacity;
        private int count;

        /**
         * Unlike Snapshot, old contents are discarded on growth, since prepareOnWorker rewrites
         * the buffer right after; a request for 1000 instances gives 1024.
         */
        void ensureCapacity(int requested) {
            if (requested <= capacity) {
                return;
            }
            if (buffer != null) {
                MemoryUtil.memFree(buffer);
            }
            capacity = Math.max(MIN_GPU_INSTANCES,
                    Integer.highestOneBit(requested - 1) << 1);
            buffer = MemoryUtil.memAlloc(capacity * STRIDE)
                    .order(ByteOrder.nativeOrder());
        }

        /**
         * Back to empty and capacity 0, so a later ensureCapacity allocates afresh.
         */
        void free() {
            if (buffer != null) {
                MemoryUtil.memFree(buffer);
                buffer = null;
            }
            capacity = 0;
            count = 0;
            handled.clear();
        }
    }

    /**
     * Daemon threads, so the preparation worker does not keep the JVM alive.
     */
    private static final class WorkerFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "Zalveno Particle Prepare");
            thread.setDaemon(true);
            return thread;
        }
    }
}
