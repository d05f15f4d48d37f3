// Stand-in for Minecraft's com.mojang.blaze3d.shaders.FogShape (not the real class): only what ZalveNo calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    /**
     * Only SPHERE here; Minecraft also has CYLINDER.
     */
    SPHERE(0);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
