// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment (not the real class): only what ZalveNo calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this process runs on; the example host is a client. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
