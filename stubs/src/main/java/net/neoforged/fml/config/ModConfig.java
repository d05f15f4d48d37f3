// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig (not the real class): only what ZalveNo calls.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    public enum Type {
        /**
         * Only CLIENT exists here; NeoForge also has COMMON and SERVER.
         */
        CLIENT;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
