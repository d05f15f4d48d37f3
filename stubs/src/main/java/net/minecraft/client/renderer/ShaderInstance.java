// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer;

/** A named shader program; nothing is compiled in the stand-in. */
public class ShaderInstance {
    private final String name;

    ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + name + "]";
    }
}
