/*
 * Builds a tabbed, scrollable in-game settings screen that reads and writes the mod's client
 * configuration values. Each tab switch or init clears the row list and refills it through one
 * builder per tab, which appends header, info, action, toggle and stepper rows in display order.
 * Rendering and click handling both walk that list top-down from the same scrolled start position,
 * adding each row's height, so row geometry and hit testing stay in step. A farm profile can
 * overwrite a group of entity settings, keeping a snapshot of the previous values so that one
 * restore can put them back.
 */
package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.optim.PerformanceDiagnostics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Rows are anonymous SettingRow subclasses that hold the live config value objects and call get()
 * on each frame, so a value changed elsewhere shows on the next render without rebuilding.
 */
public final class ConfigScreen extends Screen {
    /**
     * Horizontal inset used for the title, tab strip, row band and hit tests; rows and tabs span
     * from PAD to width minus PAD.
     */
    private static final int PAD = 16;
    private static final int TAB_TOP = 40;
    private static final int TAB_HEIGHT = 22;
    /**
     * Y where the row list starts; the scissor region and the click cutoff both begin five pixels
     * above it, at TOP minus 5.
     */
    private static final int TOP = 75;
    /**
     * Colours are ARGB ints as GuiGraphics.fill and drawString expect, with alpha in the top byte.
     */
    private static final int BG_COLOR = 0xEE101010;
    private static final int TAB_ACTIVE = 0xFFFF8DA1;
    private static final int TAB_INACTIVE = 0xFF2A2A2A;
    private static final int TEXT_MAIN = 0xFFE0E0E0;
    private static final int TEXT_DESC = 0xFF9A9A9A;
    private static final int HEADER_TEXT = 0xFFFF8DA1;
    private static final int ACCENT_BLUE = 0xFF80D8FF;
    private static final int SWITCH_OFF = 0xFF444444;
    private static final int SWITCH_ON = 0xFFFF8DA1;

    private final Screen parent;
    /**
     * Ordered list of rows for the active tab only; its order is the vertical order on screen, and
     * its summed heights bound the scroll range.
     */
    private final List<SettingRow> rows = new ArrayList<>();

    private Tab activeTab = Tab.WORLD;
    /**
     * Pixel offset of the list, kept between 0 and the total row height minus the visible height
     * by mouseScrolled and reset to 0 whenever rows are rebuilt.
     */
    private double scroll;
    /**
     * Entity values saved by the first farm-profile apply; null when no profile is applied, and
     * held by this screen instance only, so a new ConfigScreen starts without one.
     */
    private FarmSnapshot farmSnapshot;
    /**
     * Last cursor position seen by render, stored so row renderers can test hover without the
     * mouse being passed through SettingRow.render.
     */
    private double mouseX, mouseY;

    public ConfigScreen(Screen parent) {
        super(Component.literal("Zalveno Settings"));
        this.parent = parent;
    }

    /**
     * Minecraft calls init when the screen opens and again after a resize, so each of those also
     * rebuilds the rows and scrolls back to the top.
     */
    @Override
    protected void init() {
        rebuildRows();
    }

    /**
     * Called from init and on every tab click, including a click on the tab already active, which
     * just refills the same rows and resets scroll.
     */
    private void rebuildRows() {
        rows.clear();
        // A scroll offset kept from a longer tab could leave a shorter tab scrolled past its end,
        // so it starts again from zero.
        scroll = 0;

        switch (activeTab) {
            case WORLD -> buildWorldTab();
            case PARTICLES -> buildParticlesTab();
            case ENTITIES -> buildEntitiesTab();
            case BLOCKS -> buildBlocksTab();
            case DIAGNOSTICS -> buildDiagnosticsTab();
        }
    }

    /**
     * The two steppers here clamp within 2 to 32 in steps of 1, and 20 to 240 in steps of 10; the
     * range is enforced only by this screen's buttons.
     */
    private void buildWorldTab() {
        ModConfig.Client.Render render = ModConfig.CLIENT.render;

        header("Рендеринг мира");
        toggle("Мастер-переключатель", "Включает все оптимизации мода", render.masterSwitch, Impact.HIGH);
        toggle("Frustum Culling", "Не рендерить секции мира вне поля зрения", render.frustumCulling, Impact.HIGH);
        toggle("Ванильный Frustum", "Использовать стандартную проверку видимости Minecraft", render.useVanillaFrustum, Impact.LOW);
        toggle("Окклюзия рельефа", "Не рендерить секции, закрытые другими блоками", render.occlusionCulling, Impact.HIGH);
        toggle("Динамическая дальность", "Автоматически снижать прорисовку при падении FPS", render.dynamicRenderDistance, Impact.MEDIUM);
        stepper("Мин. дальность", "Нижняя граница при динамическом снижении",
                render.minRenderDistance, 2, 32, 1, Impact.NONE);
        stepper("Целевой FPS", "К какому FPS стремится динамическая дальность",
                render.targetFps, 20, 240, 10, Impact.NONE);
        toggle("Убрать погоду", "Отключает отрисовку дождя и снега", render.skipWeather, Impact.MEDIUM);
        toggle("Убрать облака", "Полностью отключает облака", render.skipClouds, Impact.MEDIUM);
        toggle("Адаптивные тени", "Отключает тени сущностей при просадках FPS", render.adaptiveShadows, Impact.LOW);
    }

    /**
     * The particle tab has three sections; the last row is an action that turns off five particle
     * flags at once.
     */
    private void buildParticlesTab() {
        ModConfig.Client.Particles p = ModConfig.CLIENT.particles;

        header("Лимиты и видимость");
        toggle("Отсечение по дистанции", "Удалять частицы, находящиеся слишком далеко", p.cullFar, Impact.HIGH);
        stepper("Дистанция частиц", "Радиус видимости частиц (в блоках)",
                p.distance, 8, 256, 8, Impact.NONE);
        stepper("Лимит спавна/тик", "Сколько новых частиц может появиться за тик",
                p.maxPerTick, 0, 8192, 64, Impact.HIGH);
        stepper("Лимит живых частиц", "Максимальное количество частиц на экране",
                p.maxAlive, 0, 8192, 64, Impact.HIGH);
        toggle("Адаптивный бюджет", "Снижать лимиты частиц на медленных кадрах",
                p.adaptive, Impact.MEDIUM);

        header("Оптимизация CPU");
        toggle("Быстрый рендер", "Ускоряет отрисовку, убирая лишние вычисления AABB",
                p.fastRenderer, Impact.HIGH);
        toggle("Своя коллизия", "Быстрая проверка столкновений частиц с блоками",
                p.customCollision, Impact.MEDIUM);
        toggle("Физика вне экрана", "Не считать физику частиц за спиной игрока",
                p.offscreenPhysics, Impact.MEDIUM);
        toggle("Редкие тики вне экрана", "Дальние невидимые частицы обновляются реже",
                p.offscreenTickThrottle, Impact.HIGH);
        toggle("Дешёвый дым костров", "Упрощённая физика для дыма костров на расстоянии",
                p.cheapCampfireSmokePhysics, Impact.MEDIUM);
        stepper("Дистанция дыма", "Радиус для упрощения физики дыма костров",
                p.campfireSmokePhysicsDistance, 0, 64, 2, Impact.NONE);
        stepper("Предел коллизий", "Лимит проверок столкновений за тик",
                p.collisionBudgetPerTick, 0, 8192, 64, Impact.MEDIUM);
        stepper("Безопасный радиус", "Внутри этого радиуса коллизии всегда точные",
                p.collisionLodDistance, 0, 64, 2, Impact.NONE);

        header("Эксперименты GPU");
        toggle("GPU Instancing", "Рендерить частицы через шейдеры (нужна совместимая видеокарта)",
                p.gpuRenderer, Impact.HIGH);
        toggle("Подготовка в worker", "Собирать данные для GPU вне основного потока",
                p.gpuWorkerPreparation, Impact.MEDIUM);
        // Only the five flags below are set to false; distances, limits and the other toggles stay
        // as they are, and the toggle rows show the new state on the next frame because they read
        // their value while rendering.
        action("Режим совместимости", "Сбросить все опасные и экспериментальные настройки частиц",
                () -> {
                    p.fastRenderer.set(false);
                    p.gpuRenderer.set(false);
                    p.gpuWorkerPreparation.set(false);
                    p.offscreenTickThrottle.set(false);
                    p.cheapCampfireSmokePhysics.set(false);
                }, Impact.NONE);
    }

    /**
     * The first action row takes a snapshot and writes the farm profile; the second writes the
     * snapshot back and drops it.
     */
    private void buildEntitiesTab() {
        ModConfig.Client.Entities e = ModConfig.CLIENT.entities;

        header("Профиль для ферм");
        // Bound as a method reference, so the profile always acts on the current
        // ModConfig.CLIENT.entities values and on this screen's snapshot.
        action("Применить профиль скопления", "Оптимальные настройки для большого количества мобов",
                this::applyFarmMode, Impact.HIGH);
        action("Вернуть прежние значения", "Откатить настройки профиля (только в текущей сессии)",
                this::restoreFarmMode, Impact.NONE);
        info("Что делает профиль?", "128 полных моделей, упрощение после 12 блоков, отключение слоёв и теней вдали, редкий AI для одиночной игры.");

        header("Общие настройки");
        toggle("Отсекать дальних", "Не рендерить сущности за пределами дистанции",
                e.cullFar, Impact.HIGH);
        stepper("Дистанция сущностей", "Максимальная дальность прорисовки мобов",
                e.renderDistance, 16, 512, 16, Impact.NONE);
        toggle("Адаптивная дальность", "Снижать дальность при падении FPS",
                e.adaptiveDistance, Impact.MEDIUM);
        stepper("Лимит полных моделей", "Сколько детализированных моделей можно рисовать за кадр",
                e.maxPerFrame, 0, 512, 8, Impact.HIGH);
        stepper("Дистанция неймтегов", "Дальше этого ника не рендерятся",
                e.nameTagDistance, 0, 256, 8, Impact.MEDIUM);
        toggle("Окклюзия сущностей", "Скрывать мобов за стенами", e.occlusion, Impact.MEDIUM);
        stepper("Дальность слоёв", "Броня и предметы в руках дальше не рисуются",
                e.layerCullDistance, 0, 256, 8, Impact.HIGH);
        stepper("Дальность теней", "Дальше этого тени мобов не проверяют блоки",
                e.shadowCullDistance, 0, 256, 8, Impact.MEDIUM);
        toggle("Кэш света", "Ускорять расчёт освещения для толпы",
                e.lightCache, Impact.MEDIUM);

        header("Лобби и голограммы");
        stepper("Дистанция Display", "Block/Item/Text display дальше не рендерятся",
                e.displayEntityDistance, 0, 512, 16, Impact.MEDIUM);
        stepper("Дистанция текста", "Голограммы дальше не создают текст",
                e.textDisplayDistance, 0, 512, 16, Impact.HIGH);
        stepper("Дистанция рамок", "Рамки и картины дальше не рендерятся",
                e.itemFrameDistance, 0, 512, 16, Impact.MEDIUM);

        header("Impostor LOD (Упрощение)");
        toggle("Упрощённые мобы", "Заменять модель моба на плоскую картинку (proxy) вдали",
                e.impostorLod, Impact.HIGH);
        stepper("Дистанция Impostor", "Радиус, после которого моб становится картинкой",
                e.impostorDistance, 4, 256, 4, Impact.NONE);
        toggle("Proxy вне лимита", "Оставлять картинки, даже если превышен лимит моделей",
                e.impostorBypassBudget, Impact.LOW);
        toggle("Упрощать NPC", "Включать proxy для дальних фейковых игроков",
                e.playerNpcImpostorLod, Impact.MEDIUM);
        stepper("Дистанция NPC", "Радиус перехода NPC в режим proxy",
                e.playerNpcImpostorDistance, 8, 256, 8, Impact.NONE);

        header("Тики и ИИ");
        toggle("Троттлинг тиков", "Обновлять дальних мобов реже",
                e.tickThrottle, Impact.HIGH);
        toggle("Только за спиной", "Не замедлять мобов в поле зрения",
                e.tickThrottleOffscreenOnly, Impact.LOW);
        toggle("Агрессивные тики", "Сильно снижать частоту обновлений на фермах",
                e.aggressiveFarmClientTicks, Impact.HIGH);
        toggle("Снижать AI", "Сервер реже просчитывает мозги дальних мобов",
                e.farmServerAiThrottle, Impact.HIGH);
        stepper("Дистанция AI", "Радиус, после которого AI начинает замедляться",
                e.farmServerAiDistance, 4, 128, 4, Impact.NONE);
    }

    /**
     * Mixes two config groups on one tab: chunk rebuild and block-entity settings come from
     * chunkBuild, the lighting section from light.
     */
    private void buildBlocksTab() {
        ModConfig.Client.ChunkBuild c = ModConfig.CLIENT.chunkBuild;
        ModConfig.Client.Light l = ModConfig.CLIENT.light;

        header("Чанки");
        toggle("Троттлинг чанков", "Распределять перестройку мира по кадрам",
                c.throttle, Impact.MEDIUM);
        stepper("Перестроек за кадр", "Сколько секций мира обновлять за один кадр",
                c.maxPerFrame, 1, 64, 1, Impact.NONE);
        stepper("Лимит очереди", "Максимум отложенных задач на перестройку",
                c.maxQueue, 16, 8192, 64, Impact.NONE);
        toggle("Приоритет видимых", "Сначала строить то, что видит игрок",
                c.prioritizeVisibleSections, Impact.LOW);
        toggle("Пауза на лагах", "Не строить чанки при сильной просадке FPS",
                c.skipCompileOnSlowFrame, Impact.MEDIUM);

        header("Block Entity");
        toggle("Окклюзия блоков", "Не рисовать сундуки и механизмы за стенами",
                c.blockEntityOcclusion, Impact.MEDIUM);
        stepper("Дистанция блоков", "Отсекать сундуки и печи дальше этого радиуса",
                c.blockEntityCullDistance, 0, 256, 8, Impact.MEDIUM);
        stepper("Тик раз в N", "Реже обновлять анимации дальних сундуков",
                c.blockEntityTickInterval, 1, 20, 1, Impact.LOW);
        toggle("Упрощение сундуков", "Использовать простую модель для дальних сундуков",
                c.chestSimplify, Impact.MEDIUM);
        stepper("Дистанция упрощения", "Радиус для упрощённых моделей",
                c.chestSimplifyDistance, 0, 256, 8, Impact.NONE);

        header("Освещение");
        toggle("Батчинг света", "Распределять обновления света по тикам",
                l.batchUpdates, Impact.MEDIUM);
        stepper("Обновлений за тик", "Лимит расчётов света за тик",
                l.budgetPerTick, 0, 16384, 64, Impact.NONE);
        stepper("Радиус мгновенного", "Рядом с игроком свет обновляется моментально",
                l.immediateRadius, 0, 128, 4, Impact.NONE);
    }

    /**
     * The benchmark actions read defaultSeconds at click time, so a change made with the stepper
     * above applies to the next run.
     */
    private void buildDiagnosticsTab() {
        ModConfig.Client.Hud h = ModConfig.CLIENT.hud;
        ModConfig.Client.Benchmark b = ModConfig.CLIENT.benchmark;
        ModConfig.Client.Memory m = ModConfig.CLIENT.memory;
        ModConfig.Client.Diagnostics d = ModConfig.CLIENT.diagnostics;

        header("Интерфейс и Тесты");
        toggle("Показывать HUD", "Оверлей с статистикой (F8)", h.enabled, Impact.NONE);
        toggle("Подробный HUD", "Показывать больше данных", h.detailed, Impact.NONE);
        toggle("График FPS", "Рисовать график времени кадра", h.showGraph, Impact.LOW);
        toggle("Показывать память", "Показывать потребление RAM", h.showMemory, Impact.NONE);
        toggle("Секции в HUD", "Показывать данные о видимых секциях", h.showSections, Impact.NONE);
        stepper("Секунд теста", "Длительность бенчмарка",
                b.defaultSeconds, 5, 600, 5, Impact.NONE);
        action("Benchmark: Статика", "Замерить FPS стоя на месте",
                () -> {
                    // The screen is closed first and the parent restored, then the benchmark
                    // starts with the current duration and the chosen mode.
                    onClose();
                    ClientSetup.benchmark().start(b.defaultSeconds.get(), BenchmarkRunner.Mode.STATIC);
                }, Impact.NONE);
        action("Benchmark: Орбита", "Замерить FPS с вращением камеры",
                () -> {
                    onClose();
                    ClientSetup.benchmark().start(b.defaultSeconds.get(), BenchmarkRunner.Mode.ORBIT);
                }, Impact.NONE);

        header("Диагностика");
        toggle("Логирование", "Писать отчеты в latest.log", d.logging, Impact.NONE);
        toggle("Замер фаз", "Отслеживать время рендера мира", d.phaseTimings, Impact.LOW);
        action("Снимок в лог", "Записать подробный отчет о нагрузке", () -> PerformanceDiagnostics.logSnapshot("Ручной снимок"), Impact.NONE);

        header("Память");
        toggle("Watchdog", "Предупреждать о переполнении памяти", m.watchdog, Impact.NONE);
        toggle("Запрашивать GC", "Принудительная очистка (вызывает лаги!)", m.autoGc, Impact.NONE);

        // Runs ClientSetup.resetQuality directly; like the other actions it leaves the screen
        // open.
        action("Сбросить кэши", "Очистить временные данные мода (F9)", ClientSetup::resetQuality, Impact.NONE);
    }

    /**
     * Writes fixed profile values to 22 entity settings, each of which FarmSnapshot captures and
     * restores.
     */
    private void applyFarmMode() {
        // The snapshot is taken only when none exists, so applying the profile twice keeps the
        // values from before the first apply rather than capturing the profile's own values.
        if (farmSnapshot == null) farmSnapshot = new FarmSnapshot();
        ModConfig.Client.Entities e = ModConfig.CLIENT.entities;

        // Конкретные значения для ферм
        e.cullFar.set(true);
        e.adaptiveDistance.set(true);
        e.maxPerFrame.set(128);
        e.layerCullDistance.set(16);
        e.shadowCullDistance.set(12);
        e.lightCache.set(true);
        e.impostorLod.set(true);
        e.impostorDistance.set(12);
        e.impostorBypassBudget.set(true);
        e.displayEntityDistance.set(96);
        e.textDisplayDistance.set(64);
        e.itemFrameDistance.set(64);
        e.playerNpcImpostorLod.set(true);
        e.playerNpcImpostorDistance.set(24);
        e.tickThrottle.set(true);
        e.tickThrottleOffscreenOnly.set(false);
        e.aggressiveFarmClientTicks.set(true);
        e.farmServerAiThrottle.set(true);
        e.farmServerAiDistance.set(12);
        // The AI max interval and the two blaze flags below have no row on any tab, so this
        // profile and its restore are the only place on this screen that changes them.
        e.farmServerAiMaxInterval.set(4);
        e.blazeBatchRenderer.set(false);
        e.blazeGpuInstancing.set(false);
    }

    /**
     * Does nothing until a profile has been applied; after a restore the snapshot is cleared, so a
     * second click is also a no-op until the next apply.
     */
    private void restoreFarmMode() {
        if (farmSnapshot != null) {
            farmSnapshot.restore();
            farmSnapshot = null;
        }
    }

    /**
     * Headers are 32 pixels tall and use the default clicked, so they ignore clicks.
     */
    private void header(String label) {
        rows.add(new SettingRow(32) {
            @Override
            void render(GuiGraphics g, int y) {
                g.drawString(font, label, PAD, y + 8, HEADER_TEXT, false);
                // One-pixel rule under the label, spanning the same band that rows use for hit
                // testing.
                g.fill(PAD, y + 20, width - PAD, y + 21, HEADER_TEXT);
            }
        });
    }

    /**
     * A read-only row, 44 pixels tall, with no hover state and no click handling.
     */
    private void info(String label, String description) {
        rows.add(new SettingRow(44) {
            @Override
            void render(GuiGraphics g, int y) {
                g.drawString(font, label, PAD + 4, y + 6, TEXT_MAIN, false);
                g.drawString(font, description, PAD + 4, y + 20, TEXT_DESC, false);
            }
        });
    }

    /**
     * Action rows draw a 36-pixel button inside a 44-pixel row; the remaining 8 pixels act as
     * spacing before the next row.
     */
    private void action(String label, String description, Runnable action, Impact impact) {
        rows.add(new SettingRow(44) {
            @Override
            void render(GuiGraphics g, int y) {
                // Uses the cursor stored by the last render; the outer ConfigScreen fields are
                // named explicitly because the row has mouse fields of the same name.
                boolean hover = inside(ConfigScreen.this.mouseX, ConfigScreen.this.mouseY, y, 40);
                g.fill(PAD, y, width - PAD, y + 36, hover ? 0x30FF8DA1 : 0x20FFFFFF);
                g.drawString(font, label, PAD + 8, y + 6, TEXT_MAIN, false);
                drawImpact(g, impact, width - PAD - 50, y + 6);
                g.drawString(font, description, PAD + 8, y + 20, hover ? TEXT_MAIN : TEXT_DESC, false);
            }

            @Override
            boolean clicked(double mouseX, double mouseY, int y) {
                // Any click in the 40-pixel band from PAD to width minus PAD runs the action, not
                // just the text; the last 4 pixels of the 44-pixel row do nothing.
                if (!inside(mouseX, mouseY, y, 40)) return false;
                action.run();
                return true;
            }
        });
    }

    /**
     * The whole row band is the hit area; the switch drawn on the right shows state and is not a
     * separate target.
     */
    private void toggle(String label, String description, ModConfigSpec.ConfigValue<Boolean> value, Impact impact) {
        rows.add(new SettingRow(44) {
            @Override
            void render(GuiGraphics g, int y) {
                boolean on = value.get();
                boolean hover = inside(ConfigScreen.this.mouseX, ConfigScreen.this.mouseY, y, 40);
                g.drawString(font, label, PAD + 4, y + 6, TEXT_MAIN, false);
                // The impact badge sits 8 pixels after the label's measured width, so it follows
                // labels of any length.
                drawImpact(g, impact, PAD + 4 + font.width(label) + 8, y + 6);
                g.drawString(font, description, PAD + 4, y + 20, hover ? TEXT_MAIN : TEXT_DESC, false);

                // Track is 28 by 14 pixels, ending 4 pixels inside the right inset.
                int bx = width - PAD - 32;
                int by = y + 8;
                g.fill(bx, by, bx + 28, by + 14, on ? SWITCH_ON : SWITCH_OFF);
                // The 14-pixel knob fills the right half of the track when on and the left half
                // when off; it is 2 pixels taller than the track so it stands out above and below.
                int knobX = on ? bx + 14 : bx;
                g.fill(knobX, by - 1, knobX + 14, by + 15, hover ? 0xFFFFFFFF : 0xFFCCCCCC);
            }

            @Override
            boolean clicked(double mouseX, double mouseY, int y) {
                if (!inside(mouseX, mouseY, y, 40)) return false;
                // Flips the stored value; the next frame reads it back, so the switch moves
                // without rebuilding the rows.
                value.set(!value.get());
                return true;
            }
        });
    }

    /**
     * Values change only through the minus and plus squares, each clamped to min..max; the step is
     * added or subtracted as is, so a value of 10 with step 8 becomes 18, not 16.
     */
    private void stepper(String label, String description, ModConfigSpec.ConfigValue<Integer> value, int min, int max, int step, Impact impact) {
        rows.add(new SettingRow(44) {
            @Override
            void render(GuiGraphics g, int y) {
                boolean hover = inside(ConfigScreen.this.mouseX, ConfigScreen.this.mouseY, y, 40);
                int val = value.get();
                g.drawString(font, label, PAD + 4, y + 6, TEXT_MAIN, false);
                drawImpact(g, impact, PAD + 4 + font.width(label) + 8, y + 6);
                g.drawString(font, description, PAD + 4, y + 20, hover ? TEXT_MAIN : TEXT_DESC, false);

                int rightEdge = width - PAD - 4;
                int btnY = y + 8;
                int btnSize = 16;

                // Plus
                int plusX = rightEdge - btnSize;
                g.fill(plusX, btnY, plusX + btnSize, btnY + btnSize, 0x30FFFFFF);
                g.drawString(font, "+", plusX + 5, btnY + 4, ACCENT_BLUE, false);

                // Minus
                int minusX = plusX - btnSize - 36;
                g.fill(minusX, btnY, minusX + btnSize, btnY + btnSize, 0x30FFFFFF);
                g.drawString(font, "-", minusX + 6, btnY + 4, ACCENT_BLUE, false);

                // Value, centred between the buttons
                String s = String.valueOf(val);
                int textWidth = font.width(s);
                // The gap runs from minusX plus 16 to plusX; with the numbers above it is 328 to
                // 364, so the centre is 346 and the text starts half its width to the left.
                int textX = minusX + btnSize + (plusX - (minusX + btnSize)) / 2 - textWidth / 2;
                g.drawString(font, s, textX, btnY + 4, TEXT_MAIN, false);
            }

            @Override
            boolean clicked(double mouseX, double mouseY, int y) {
                // The same row-band test as the other row types comes first; clicks on the label
                // or value pass it but then match neither button and return false.
                if (!inside(mouseX, mouseY, y, 40)) return false;
                int val = value.get();
                // This geometry is worked out again here and must match render, or the drawn
                // buttons and their hit areas will drift apart.
                int rightEdge = width - PAD - 4;
                int plusX = rightEdge - 16;
                int minusX = plusX - 16 - 36;

                if (mouseX >= minusX && mouseX <= minusX + 16) {
                    // With a value of 20, step 16 and min 16 this gives max(16, 4), which is 16,
                    // so the value stops at the bound rather than going under it.
                    value.set(Math.max(min, val - step));
                    return true;
                }
                if (mouseX >= plusX && mouseX <= plusX + 16) {
                    // Also pulls a value already above max back down to max on the next plus
                    // click, since min(max, val + step) can never exceed max.
                    value.set(Math.min(max, val + step));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Rows with Impact.NONE get no badge; the other three draw a tinted box and their label in the
     * level's colour.
     */
    private void drawImpact(GuiGraphics g, Impact impact, int x, int y) {
        if (impact == Impact.NONE) return;
        String text = impact.label;
        int color = impact.color;
        // Keeps the colour's RGB and replaces its alpha with 0x40, so the box is a faint tint of
        // the text colour; the box is the text width plus 3 pixels on each side.
        g.fill(x, y - 1, x + font.width(text) + 6, y + 9, (color & 0x00FFFFFF) | 0x40000000);
        g.drawString(font, text, x + 3, y, color, false);
    }

    /**
     * Shared hit test for every row type: the full band from PAD to width minus PAD horizontally,
     * and rowHeight pixels down from the row's top, both ends inclusive.
     */
    private boolean inside(double mouseX, double mouseY, int y, int rowHeight) {
        return mouseX >= PAD && mouseX <= width - PAD && mouseY >= y && mouseY <= y + rowHeight;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        g.fill(0, 0, width, height, BG_COLOR);
        g.drawCenteredString(font, "Zalveno Settings", width / 2, PAD, 0xFFFFFFFF);
        renderTabs(g, mouseX, mouseY);

        // The scissor must be disabled after the loop; otherwise anything drawn later in the frame
        // would be clipped to this region.
        g.enableScissor(0, TOP - 5, width, height);
        int y = TOP - (int) scroll;
        for (SettingRow row : rows) {
            // A row is drawn only if it overlaps the area between TOP minus 5 and the screen
            // bottom; y still advances for skipped rows so later rows keep their positions.
            if (y + row.height > TOP - 5 && y < height) {
                row.render(g, y);
            }
            y += row.height;
        }
        g.disableScissor();
    }

    /**
     * Splits the width between the insets evenly across all tabs in enum order, leaving a 4-pixel
     * gap at the right of each; pixels left over by the integer division stay empty.
     */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        int tabWidth = (width - PAD * 2) / Tab.values().length;
        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            int x = PAD + i * tabWidth;
            boolean active = tab == activeTab;
            // The hover test covers the drawn box without its 4-pixel gap, while mouseClicked maps
            // the full tabWidth slot, gap included, to the tab.
            boolean hover = mouseX >= x && mouseX <= x + tabWidth - 4 && mouseY >= TAB_TOP && mouseY <= TAB_TOP + TAB_HEIGHT;
            int bg = active ? TAB_ACTIVE : (hover ? 0xFF3A3A3A : TAB_INACTIVE);
            g.fill(x, TAB_TOP, x + tabWidth - 4, TAB_TOP + TAB_HEIGHT, bg);
            int textColor = active ? 0xFF101010 : TEXT_MAIN;
            g.drawCenteredString(font, tab.label, x + (tabWidth - 4) / 2, TAB_TOP + 7, textColor);
        }
    }

    /**
     * Clicks are handled in order: the tab strip first, then the visible rows top-down, and only
     * then the base Screen.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (mouseY >= TAB_TOP && mouseY <= TAB_TOP + TAB_HEIGHT) {
            int tabWidth = (width - PAD * 2) / Tab.values().length;
            // Maps x to a slot index; for width 436 each tab is (436 - 32) / 5 = 80 pixels wide,
            // so a click at x = 200 gives (200 - 16) / 80 = 2.3, cast to 2, the third tab.
            int index = (int) ((mouseX - PAD) / Math.max(1, tabWidth));
            if (index >= 0 && index < Tab.values().length) {
                activeTab = Tab.values()[index];
                // Rebuilding swaps the row list for the new tab, so the row loop below must not
                // run on this click; the early return ensures that.
                rebuildRows();
                return true;
            }
        }

        // Walks rows from the same scrolled start that render uses, so each row is hit-tested at
        // the position where it was drawn.
        int y = TOP - (int) scroll;
        for (SettingRow row : rows) {
            // A row whose top lies above TOP minus 5 is skipped even if part of it still shows
            // below the cutoff, so partly hidden rows ignore clicks; the first row that handles
            // the click ends the walk.
            if (y >= TOP - 5 && mouseY >= y && mouseY <= y + row.height && row.clicked(mouseX, mouseY, y)) {
                return true;
            }
            y += row.height;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Consumes every scroll event, even when the list fits on screen and the offset stays at zero.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int total = 0;
        for (SettingRow row : rows) total += row.height;
        // One wheel notch moves 30 pixels, and positive scrollY lowers the offset toward the top;
        // for 504 pixels of rows and height 300 the visible area is 225, so the offset is kept
        // between 0 and 279.
        scroll = Math.max(0, Math.min(Math.max(0, total - (height - TOP)), scroll - scrollY * 30));
        return true;
    }

    /**
     * Returning false keeps the game running while this screen is open instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Goes back to the screen that opened this one rather than closing all screens.
     */
    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * The order of the constants fixes both the left-to-right order of tabs and the index that
     * mouseClicked computes from the cursor x.
     */
    private enum Tab {
        WORLD("Мир"), PARTICLES("Частицы"), ENTITIES("Сущности"), BLOCKS("Блоки"), DIAGNOSTICS("Диагностика");
        final String label;
        Tab(String label) { this.label = label; }
    }

    /**
     * NONE has an empty label and colour 0; drawImpact returns before using either.
     */
    private enum Impact {
        NONE("", 0), LOW("НИЗКО", 0xFF81C784), MEDIUM("СРЕДНЕ", 0xFFFFB74D), HIGH("СИЛЬНО", 0xFFE57373);
        final String label;
        final int color;
        Impact(String label, int color) { this.label = label; this.color = color; }
    }

    /**
     * Base for all list entries; height drives layout, culling, click lookup and the scroll limit,
     * so a new row type must set it to the space it actually draws.
     */
    private abstract static class SettingRow {
        final int height;
        double mouseX, mouseY;
        SettingRow(int height) { this.height = height; }
        abstract void render(GuiGraphics g, int y);
        /**
         * Default for rows that take no input; returning false lets mouseClicked keep looking and
         * finally fall through to the base Screen.
         */
        boolean clicked(double mouseX, double mouseY, int y) { return false; }
    }

    /**
     * Field initialisers read the config when the object is built, so creating it captures the
     * current entity values at that moment, before applyFarmMode changes them.
     */
    private static final class FarmSnapshot {
        private final boolean cullFar = ModConfig.CLIENT.entities.cullFar.get();
        private final boolean adaptive = ModConfig.CLIENT.entities.adaptiveDistance.get();
        private final int maxPerFrame = ModConfig.CLIENT.entities.maxPerFrame.get();
        private final int layerDistance = ModConfig.CLIENT.entities.layerCullDistance.get();
        private final int shadowDistance = ModConfig.CLIENT.entities.shadowCullDistance.get();
        private final boolean lightCache = ModConfig.CLIENT.entities.lightCache.get();
        private final boolean impostor = ModConfig.CLIENT.entities.impostorLod.get();
        private final int impostorDistance = ModConfig.CLIENT.entities.impostorDistance.get();
        private final boolean impostorBypass = ModConfig.CLIENT.entities.impostorBypassBudget.get();
        private final int displayDistance = ModConfig.CLIENT.entities.displayEntityDistance.get();
        private final int textDistance = ModConfig.CLIENT.entities.textDisplayDistance.get();
        private final int frameDistance = ModConfig.CLIENT.entities.itemFrameDistance.get();
        private final boolean npcLod = ModConfig.CLIENT.entities.playerNpcImpostorLod.get();
        private final int npcDistance = ModConfig.CLIENT.entities.playerNpcImpostorDistance.get();
        private final boolean tickThrottle = ModConfig.CLIENT.entities.tickThrottle.get();
        private final boolean behindOnly = ModConfig.CLIENT.entities.tickThrottleOffscreenOnly.get();
        private final boolean aggressiveTicks = ModConfig.CLIENT.entities.aggressiveFarmClientTicks.get();
        private final boolean farmAi = ModConfig.CLIENT.entities.farmServerAiThrottle.get();
        private final int farmAiDistance = ModConfig.CLIENT.entities.farmServerAiDistance.get();
        private final int farmAiInterval = ModConfig.CLIENT.entities.farmServerAiMaxInterval.get();
        private final boolean blazeBatch = ModConfig.CLIENT.entities.blazeBatchRenderer.get();
        private final boolean blazeGpu = ModConfig.CLIENT.entities.blazeGpuInstancing.get();

        /**
         * Writes every captured value back to the same setting that applyFarmMode overwrote,
         * including the three settings that have no row on any tab.
         */
        private void restore() {
            ModConfig.Client.Entities e = ModConfig.CLIENT.entities;
            e.cullFar.set(cullFar);
            e.adaptiveDistance.set(adaptive);
            e.maxPerFrame.set(maxPerFrame);
            e.layerCullDistance.set(layerDistance);
            e.shadowCullDistance.set(shadowDistance);
            e.lightCache.set(lightCache);
            e.impostorLod.set(impostor);
            e.impostorDistance.set(impostorDistance);
            e.impostorBypassBudget.set(impostorBypass);
            e.displayEntityDistance.set(displayDistance);
            e.textDisplayDistance.set(textDistance);
            e.itemFrameDistance.set(frameDistance);
            e.playerNpcImpostorLod.set(npcLod);
            e.playerNpcImpostorDistance.set(npcDistance);
            e.tickThrottle.set(tickThrottle);
            e.tickThrottleOffscreenOnly.set(behindOnly);
            e.aggressiveFarmClientTicks.set(aggressiveTicks);
            e.farmServerAiThrottle.set(farmAi);
            e.farmServerAiDistance.set(farmAiDistance);
            e.farmServerAiMaxInterval.set(farmAiInterval);
            e.blazeBatchRenderer.set(blazeBatch);
            e.blazeGpuInstancing.set(blazeGpu);
        }
    }
}
