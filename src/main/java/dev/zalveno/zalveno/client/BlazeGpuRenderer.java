/*
 * Draws all the blazes submitted in a frame with one instanced OpenGL call. Callers reset the
 * batch with beginFrame, add each blaze's position and age with submit, then flush with render.
 * The first submit that reaches available builds the shader program, a vertex array holding a
 * fixed 468-vertex mesh, and an instance buffer. Instance data collects in a native buffer that
 * grows by powers of two up to 8192 entries and is uploaded as a stream buffer on each draw. Any
 * failure during setup or drawing turns the feature off in the client config, logs it and frees
 * the GL objects, so available and submit return false from then on.
 */
package dev.zalveno.zalveno.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import dev.zalveno.zalveno.Zalveno;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.EntityPerformance;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class BlazeGpuRenderer {
   /**
    * The single shared renderer; the private constructor keeps every batch and GL object in this
    * one object.
    */
   public static final BlazeGpuRenderer INSTANCE = new BlazeGpuRenderer();
   private static final ResourceLocation BLAZE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/blaze.png");
   /**
    * Bytes per mesh vertex: three position floats, two uv floats and one part float, matching the
    * attribute offsets 0, 12 and 20 used in init.
    */
   private static final int STATIC_STRIDE = 24;
   /**
    * Bytes per instance: x, y, z and age as four floats, read at offsets 0 and 12.
    */
   private static final int INSTANCE_STRIDE = 16;
   /**
    * Per-frame instance cap, so the instance buffer never needs more than 8192 * 16 = 131072
    * bytes.
    */
   private static final int MAX_INSTANCES = 8192;
   private int program;
   private int vertexArray;
   private int staticBuffer;
   private int instanceBuffer;
   private int modelViewUniform;
   private int projectionUniform;
   private int colorUniform;
   private int samplerUniform;
   private int vertexCount;
   /**
    * True once init has finished; close resets it, but disable also sets disabled, so init does
    * not run again.
    */
   private boolean initialized;
   private boolean disabled;
   private ByteBuffer instances;
   /**
    * Capacity counted in instances, not bytes; the buffer holds capacity * INSTANCE_STRIDE bytes.
    */
   private int capacity;
   /**
    * Instances written since the last beginFrame or render, which also equals the buffer position
    * divided by 16.
    */
   private int count;

   private BlazeGpuRenderer() {
   }

   public boolean available() {
      // The config flag is checked on every call. init returns at once after the first success, so
      // the steady-state cost is one flag read. Any throwable, including a missing resource or
      // uniform, disables the renderer for good.
      if (ModConfig.CLIENT.entities.blazeGpuInstancing.get() && !this.disabled) {
         try {
            this.init();
            return true;
         } catch (Throwable throwable) {
            this.disable(throwable);
            return false;
         }
      } else {
         return false;
      }
   }

   public void beginFrame() {
      this.count = 0;
   }

   public boolean submit(double x, double y, double z, int age) {
      // The cap is checked before available, so a full batch returns false without touching GL or
      // the config.
      if (this.count < MAX_INSTANCES && this.available()) {
         this.ensureCapacity(this.count + 1);
         // The int age is widened to float and sits directly after the position, matching
         // attribute 4 at byte offset 12.
         this.instances.putFloat((float)x).putFloat((float)y).putFloat((float)z).putFloat(age);
         this.count++;
         return true;
      } else {
         return false;
      }
   }

   public void render() {
      // An empty batch, or one submitted before init succeeded, draws nothing but still records a
      // zero-size sample.
      if (this.count != 0 && this.initialized) {
         int submitted = this.count;
         long startedAt = System.nanoTime();

         try {
            // flip sets the limit to the bytes written, so glBufferData uploads exactly count * 16
            // bytes. For example, 3 instances give 48 bytes.
            this.instances.flip();
            RenderType type = RenderType.entityCutoutNoCull(BLAZE_TEXTURE);
            type.setupRenderState();
            // Binding a separate vertex array and buffer outside BufferUploader, so its record of
            // what is bound is cleared both before and after the draw.
            BufferUploader.invalidate();
            // The blaze texture goes on unit 0, which Sampler0 is set to, and the previously
            // active unit is restored afterwards.
            int activeTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, Minecraft.getInstance().getTextureManager().getTexture(BLAZE_TEXTURE).getId());
            GL13C.glActiveTexture(activeTexture);
            GL30C.glBindVertexArray(this.vertexArray);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.instanceBuffer);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, this.instances, GL15C.GL_STREAM_DRAW);
            GL20C.glUseProgram(this.program);
            this.uploadUniforms();
            // Each instance draws all 468 vertices, 13 parts of 6 faces of 2 triangles.
            GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, this.vertexCount, this.count);
            GL20C.glUseProgram(0);
            GL30C.glBindVertexArray(0);
            BufferUploader.invalidate();
            type.clearRenderState();
         } catch (Throwable throwable) {
            this.disable(throwable);
            return;
         } finally {
            // Runs on success and on failure, so the batch is always reset and timed. instances
            // may be null here if disable already closed the renderer on this thread.
            EntityPerformance.recordBlazeBatch(submitted, startedAt);
            this.count = 0;
            if (this.instances != null) {
               this.instances.clear();
            }
         }
      } else {
         EntityPerformance.recordBlazeBatch(0, System.nanoTime());
      }
   }

   private void init() throws Exception {
      if (!this.initialized) {
         // GL objects must be created on the render thread. This throws otherwise, and available
         // turns that into a permanent disable.
         RenderSystem.assertOnRenderThread();
         this.program = this.linkProgram(
            read("shaders/core/zalveno_blaze_instanced.vsh"), read("shaders/core/zalveno_blaze_instanced.fsh")
         );
         this.modelViewUniform = this.uniform("ModelViewMat");
         this.projectionUniform = this.uniform("ProjMat");
         this.colorUniform = this.uniform("ColorModulator");
         this.samplerUniform = this.uniform("Sampler0");
         this.vertexArray = GL30C.glGenVertexArrays();
         this.staticBuffer = GL15C.glGenBuffers();
         this.instanceBuffer = GL15C.glGenBuffers();
         GL30C.glBindVertexArray(this.vertexArray);
         ByteBuffer mesh = this.buildStaticMesh();
         GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.staticBuffer);
         GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, mesh, GL15C.GL_STATIC_DRAW);
         MemoryUtil.memFree(mesh);
         // Per-vertex attributes: position, uv, part index
         GL20C.glEnableVertexAttribArray(0);
         GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, STATIC_STRIDE, 0L);
         GL20C.glEnableVertexAttribArray(1);
         GL20C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, STATIC_STRIDE, 12L);
         GL20C.glEnableVertexAttribArray(2);
         GL20C.glVertexAttribPointer(2, 1, GL11C.GL_FLOAT, false, STATIC_STRIDE, 20L);
         // Per-instance attributes: position and age
         GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.instanceBuffer);
         GL20C.glEnableVertexAttribArray(3);
         GL20C.glVertexAttribPointer(3, 3, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 0L);
         // A divisor of 1 advances attributes 3 and 4 once per instance rather than once per
         // vertex.
         GL33C.glVertexAttribDivisor(3, 1);
         GL20C.glEnableVertexAttribArray(4);
         GL20C.glVertexAttribPointer(4, 1, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, 12L);
         GL33C.glVertexAttribDivisor(4, 1);
         GL30C.glBindVertexArray(0);
         // Starts with room for 512 instances, which is 8192 bytes, so small batches never
         // reallocate.
         this.ensureCapacity(512);
         this.initialized = true;
         Zalveno.LOGGER.info("[ZalveNo] GPU blaze instancing initialized.");
      }
   }

   private ByteBuffer buildStaticMesh() {
      // 13 parts * 6 faces * 6 vertices = 468; the allocation below is exactly 468 * 24 bytes.
      this.vertexCount = 468;
      ByteBuffer buffer = MemoryUtil.memAlloc(this.vertexCount * STATIC_STRIDE).order(ByteOrder.nativeOrder());

      for (int part = 0; part < 13; part++) {
         float u0 = 0.0F;
         // Part 0 samples the uv rectangle (0, 0)-(0.125, 0.25) and parts 1 to 12 sample (0,
         // 0.5)-(0.03125, 0.75). All 13 cubes have identical unit-cube positions and differ only
         // in these uvs and the part value.
         float v0 = part == 0 ? 0.0F : 0.5F;
         float u1 = part == 0 ? 0.125F : 0.03125F;
         float v1 = part == 0 ? 0.25F : 0.75F;
         cube(buffer, part, u0, v0, u1, v1);
      }

      // The flip leaves position 0 and limit 11232 bytes, so glBufferData uploads the whole mesh
      // before the memory is freed.
      buffer.flip();
      return buffer;
   }

   private static void cube(ByteBuffer buffer, int part, float u0, float v0, float u1, float v1) {
      face(buffer, -0.5F, -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, 0.5F, 0.5F, 0.5F, -0.5F, 0.5F, 0.5F, u0, v0, u1, v1, part);
      face(buffer, 0.5F, -0.5F, -0.5F, -0.5F, -0.5F, -0.5F, -0.5F, 0.5F, -0.5F, 0.5F, 0.5F, -0.5F, u0, v0, u1, v1, part);
      face(buffer, -0.5F, -0.5F, -0.5F, -0.5F, -0.5F, 0.5F, -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, -0.5F, u0, v0, u1, v1, part);
      face(buffer, 0.5F, -0.5F, 0.5F, 0.5F, -0.5F, -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, 0.5F, 0.5F, u0, v0, u1, v1, part);
      face(buffer, -0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, -0.5F, -0.5F, 0.5F, -0.5F, u0, v0, u1, v1, part);
      face(buffer, -0.5F, -0.5F, -0.5F, 0.5F, -0.5F, -0.5F, 0.5F, -0.5F, 0.5F, -0.5F, -0.5F, 0.5F, u0, v0, u1, v1, part);
   }

   /**
    * Four corners per face, with uv taken from the corners of the rectangle in the same winding
    * order, as two triangles: corners 0, 1, 2 and 0, 2, 3.
    */
   private static void face(
      ByteBuffer buffer, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1, int part
   ) {
      vertex(buffer, x0, y0, z0, u0, v0, part);
      vertex(buffer, x1, y1, z1, u1, v0, part);
      vertex(buffer, x2, y2, z2, u1, v1, part);
      vertex(buffer, x0, y0, z0, u0, v0, part);
      vertex(buffer, x2, y2, z2, u1, v1, part);
      vertex(buffer, x3, y3, z3, u0, v1, part);
   }

   private static void vertex(ByteBuffer buffer, float x, float y, float z, float u, float v, int part) {
      buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(u).putFloat(v).putFloat(part);
   }

   private void uploadUniforms() {
      try (MemoryStack stack = MemoryStack.stackPush()) {
         FloatBuffer matrix = stack.mallocFloat(16);
         RenderSystem.getModelViewMatrix().get(matrix);
         GL20C.glUniformMatrix4fv(this.modelViewUniform, false, matrix);
         matrix = stack.mallocFloat(16);
         RenderSystem.getProjectionMatrix().get(matrix);
         GL20C.glUniformMatrix4fv(this.projectionUniform, false, matrix);
      }

      float[] color = RenderSystem.getShaderColor();
      GL20C.glUniform4f(this.colorUniform, color[0], color[1], color[2], color[3]);
      // Unit 0 matches the texture bound to GL_TEXTURE0 in render.
      GL20C.glUniform1i(this.samplerUniform, 0);
   }

   private int linkProgram(String vertex, String fragment) {
      int vertexShader = compile(GL20C.GL_VERTEX_SHADER, vertex);
      int fragmentShader = compile(GL20C.GL_FRAGMENT_SHADER, fragment);
      int linked = GL20C.glCreateProgram();
      GL20C.glAttachShader(linked, vertexShader);
      GL20C.glAttachShader(linked, fragmentShader);
      // Attribute locations only take effect if bound before glLinkProgram. They must match
      // indices 0 to 4 used in init.
      GL20C.glBindAttribLocation(linked, 0, "LocalPos");
      GL20C.glBindAttribLocation(linked, 1, "Uv");
      GL20C.glBindAttribLocation(linked, 2, "Part");
      GL20C.glBindAttribLocation(linked, 3, "InstancePos");
      GL20C.glBindAttribLocation(linked, 4, "InstanceAge");
      GL20C.glLinkProgram(linked);
      // On failure the info log becomes the exception message.
      if (GL20C.glGetProgrami(linked, GL20C.GL_LINK_STATUS) == GL11C.GL_FALSE) {
         throw new IllegalStateException(GL20C.glGetProgramInfoLog(linked));
      } else {
         GL20C.glDeleteShader(vertexShader);
         GL20C.glDeleteShader(fragmentShader);
         return linked;
      }
   }

   private static int compile(int type, String source) {
      int shader = GL20C.glCreateShader(type);
      GL20C.glShaderSource(shader, source);
      GL20C.glCompileShader(shader);
      if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == GL11C.GL_FALSE) {
         throw new IllegalStateException(GL20C.glGetShaderInfoLog(shader));
      } else {
         return shader;
      }
   }

   private int uniform(String name) {
      int location = GL20C.glGetUniformLocation(this.program, name);
      // glGetUniformLocation returns -1 for a name that is absent or unused by the shaders.
      // Throwing here makes available disable the renderer rather than upload to a bad location.
      if (location < 0) {
         throw new IllegalStateException("Missing blaze uniform " + name);
      } else {
         return location;
      }
   }

   private static String read(String path) throws Exception {
      // Shader sources are loaded from the mod's own namespace. getResourceOrThrow fails on a
      // missing file, and that failure also ends in disable.
      Resource resource = Minecraft.getInstance()
         .getResourceManager()
         .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(Zalveno.MODID, path));

      try (InputStream input = resource.open()) {
         return new String(input.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private void ensureCapacity(int required) {
      if (required > this.capacity) {
         ByteBuffer previous = this.instances;

         // Rounds required up to a power of two with a floor of 256. For example, 513 gives
         // highestOneBit(512) << 1 = 1024, 512 gives 256 << 1 = 512, and 1 gives max(256, 0) =
         // 256.
         this.capacity = Math.max(256, Integer.highestOneBit(required - 1) << 1);
         this.instances = MemoryUtil.memAlloc(this.capacity * INSTANCE_STRIDE).order(ByteOrder.nativeOrder());
         if (previous != null) {
            // Keep instances already submitted this frame
            previous.flip();
            this.instances.put(previous);
            MemoryUtil.memFree(previous);
         }
      }
   }

   private void disable(Throwable throwable) {
      this.disabled = true;
      // Writing false to the config keeps the feature off even if disabled were reset, and it
      // shows the user the setting was turned off.
      ModConfig.CLIENT.entities.blazeGpuInstancing.set(false);
      Zalveno.LOGGER.warn("[ZalveNo] GPU blaze renderer disabled after an error.", throwable);
      // GL deletes must run on the render thread, so close is queued there when the error happens
      // on another thread.
      if (RenderSystem.isOnRenderThread()) {
         this.close();
      } else {
         RenderSystem.recordRenderCall(this::close);
      }
   }

   private void close() {
      if (this.instances != null) {
         MemoryUtil.memFree(this.instances);
      }

      this.instances = null;
      if (this.staticBuffer != 0) {
         GL15C.glDeleteBuffers(this.staticBuffer);
      }

      if (this.instanceBuffer != 0) {
         GL15C.glDeleteBuffers(this.instanceBuffer);
      }

      if (this.vertexArray != 0) {
         GL30C.glDeleteVertexArrays(this.vertexArray);
      }

      if (this.program != 0) {
         GL20C.glDeleteProgram(this.program);
      }

      // Zeroing the ids lets a second close skip deletes, since each delete is guarded by a
      // non-zero check.
      this.program = 0;
      this.vertexArray = 0;
      this.instanceBuffer = 0;
      this.staticBuffer = 0;
      this.initialized = false;
   }
}
