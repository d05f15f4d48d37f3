// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (not the real class): only what ZalveNo calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /** The working directory. */
    GAMEDIR,
    CONFIGDIR;

    public Path get() {
        Path game = Path.of("").toAbsolutePath();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
