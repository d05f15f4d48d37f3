// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher() {
    }

    /** The camera rotation that billboards face; identity until a camera sets it. */
    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Ignored here; Minecraft's dispatcher keeps the flag.
     */
    public void setRenderShadow(boolean renderShadow) {
    }
}
