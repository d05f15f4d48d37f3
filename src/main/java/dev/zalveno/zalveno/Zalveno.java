/*
 * Mod entry point: the loader constructs it with the mod event bus and container, and the
 * constructor registers the client config spec, records itself in a static field and logs the key
 * bindings.
 */
package dev.zalveno.zalveno;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Точка входа ZalveNo.
 */
@Mod(Zalveno.MODID)
public final class Zalveno {
    public static final String MODID = "zalveno";
    public static final String NAME = "Zalveno";
    public static final String VERSION = "0.1.0";

    public static final Logger LOGGER = LoggerFactory.getLogger(NAME);

    private static Zalveno instance;

    public Zalveno(IEventBus modEventBus, ModContainer container) {
        // The static is assigned first so instance() returns this object from here on; before
        // construction it returns null.
        instance = this;

        // Конфиг регистрируем немедленно
        container.registerConfig(ModConfig.Type.CLIENT, dev.zalveno.zalveno.config.ModConfig.CLIENT_SPEC);

        LOGGER.info("ZalveNo Engine v{} загружен. Оптимизации активируются после загрузки мира.", VERSION);
        LOGGER.info("[ZalveNo] F8 — HUD | F7 — бенчмарк | F6 — настройки | F9 — перечитать конфиг");
    }

    /**
     * Доступ к экземпляру мода.
     */
    public static Zalveno instance() {
        return instance;
    }
}
