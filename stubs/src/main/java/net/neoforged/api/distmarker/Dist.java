// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (not the real class): only what ZalveNo calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
