// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture with a texture id; ids are handed out by a counter, no GPU object is made. */
public class AbstractTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id = -1;

    public int getId() {
        if (id == -1) {
            id = NEXT_ID.getAndIncrement();
        }
        return id;
    }
}
