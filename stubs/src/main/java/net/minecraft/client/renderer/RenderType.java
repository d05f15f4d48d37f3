// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** A vertex layout, draw mode, buffer size, shader and texture; the same arguments give the same instance. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final ResourceLocation texture;
    private final ShaderInstance shader;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.texture = texture;
        this.shader = new ShaderInstance("rendertype_" + name);
    }

    static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + "|" + texture,
                key -> new RenderType(name, format, mode, bufferSize, texture));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return create("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return create("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 786432, texture);
    }

    /** Makes this type's shader current (the GPU part of the state is skipped). */
    public void setupRenderState() {
        RenderSystem.setShader(() -> shader);
    }

    /**
     * Does nothing in this stub, unlike Minecraft, where it undoes the render state that
     * setupRenderState applied.
     */
    public void clearRenderState() {
    }

    public void draw(MeshData meshData) {
        setupRenderState();
        BufferUploader.drawWithShader(meshData);
        clearRenderState();
    }

    public int bufferSize() {
        return bufferSize;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + texture + "]";
    }
}
