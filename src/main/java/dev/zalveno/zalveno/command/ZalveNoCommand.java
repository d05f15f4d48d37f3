/*
 * Registers a client-facing "zalveno" chat command tree with Brigadier and maps each subcommand to
 * a static handler that reads engine state, writes a stats file, drives the benchmark runner or
 * prints environment details. Registration happens once per dispatcher, which is tracked in a
 * shared atomic reference. Each handler reports through one reply helper that prefixes the text
 * and colours it aqua. Benchmark start and stop are handed to the Minecraft client thread rather
 * than run on the command's thread.
 */
package dev.zalveno.zalveno.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.zalveno.zalveno.client.BenchmarkRunner;
import dev.zalveno.zalveno.client.ClientSetup;
import dev.zalveno.zalveno.client.VanillaBridge;
import dev.zalveno.zalveno.config.ModConfig;
import dev.zalveno.zalveno.engine.ZalveNoEngine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** /zalveno [stats|report|benchmark|benchmark_static|stop|reload|mixins|jvm] — команды мода. */
public final class ZalveNoCommand {
    /**
     * The dispatcher the tree was last added to: a repeated RegisterCommandsEvent for it adds no
     * second copy of the tree, and the fresh dispatcher of a new world or reload gets the tree.
     */
    private static final AtomicReference<Object> REGISTERED = new AtomicReference<>();

    /**
     * Only static members are used, so no instances are made.
     */
    private ZalveNoCommand() {}

    public static void register(RegisterCommandsEvent event) {
        // getAndSet makes the check-and-mark atomic, so of two concurrent calls for one dispatcher
        // only one proceeds. The mark is set before the tree is built, so if registration throws,
        // later events for that dispatcher will not retry.
        if (REGISTERED.getAndSet(event.getDispatcher()) == event.getDispatcher()) return;
        try {
            // Each literal node is bound to its handler. Any Throwable raised while building or
            // adding the tree is swallowed below.
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("zalveno")
                .executes(ZalveNoCommand::help)
                .then(Commands.literal("stats").executes(ZalveNoCommand::stats))
                .then(Commands.literal("report").executes(ZalveNoCommand::report))
                .then(Commands.literal("benchmark")
                    .executes(ctx -> startBenchmark(ctx, ModConfig.CLIENT.benchmark.defaultSeconds.get(),
                        BenchmarkRunner.Mode.ORBIT))
                    .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 600))
                        .executes(ctx -> startBenchmark(ctx, IntegerArgumentType.getInteger(ctx, "seconds"),
                            BenchmarkRunner.Mode.ORBIT))))
                .then(Commands.literal("benchmark_static")
                    .executes(ctx -> startBenchmark(ctx, ModConfig.CLIENT.benchmark.defaultSeconds.get(),
                        BenchmarkRunner.Mode.STATIC)))
                .then(Commands.literal("stop").executes(ZalveNoCommand::stopBenchmark))
                .then(Commands.literal("reload").executes(ctx -> {
                    // Reload only resets quality through ClientSetup. The reply relies on NeoForge
                    // watching the config file itself.
                    reloadConfig();
                    reply(ctx, "Настройки перечитаны. Файл config/zalveno-client.toml NeoForge "
                        + "следит сам — правки применяются на ходу.");
                    return 1;
                }))
                .then(Commands.literal("mixins").executes(ZalveNoCommand::listMixins))
                .then(Commands.literal("jvm").executes(ZalveNoCommand::jvmInfo));
            event.getDispatcher().register(root);
        } catch (Throwable ignored) {
            // Ошибка регистрации команд не должна ронять мод.
        }
    }

    /**
     * Returns 1, the success count Brigadier passes back for an executed command.
     */
    private static int help(CommandContext<CommandSourceStack> ctx) {
        reply(ctx, "/zalveno — ZalveNo Engine");
        reply(ctx, "  stats             — текущие замеры (FPS/кадр/секции/сущности/куча)");
        reply(ctx, "  report            — сохранить снимок статистики в JSON");
        reply(ctx, "  benchmark [sec]   — прогон с вращением камеры");
        reply(ctx, "  benchmark_static  — прогон стоя на месте");
        reply(ctx, "  stop              — остановить бенчмарк");
        reply(ctx, "  reload            — перечитать настройки");
        reply(ctx, "  mixins            — какие миксины применились");
        reply(ctx, "  jvm               — инфо о JVM и рекомендации по флагам");
        reply(ctx, "На сервере используй хоткеи: F6 настройки, F7 бенчмарк, F8 HUD.");
        return 1;
    }

    /**
     * Returns 0 when no engine exists yet, so the command counts as producing no result.
     */
    private static int stats(CommandContext<CommandSourceStack> ctx) {
        ZalveNoEngine e = ZalveNoEngine.get();
        if (e == null) {
            reply(ctx, "Движок не инициализирован.");
            return 0;
        }
        reply(ctx, e.stats.oneLine());
        // The plan time is formatted to two decimals, so 1.234 ms prints as "1.23ms".
        reply(ctx, String.format(
            "cull-plan: %d видимых из %d секций (отсечено %d), план %.2fms",
            e.stats.plannedVisibleSections, e.stats.plannedTotalSections,
            e.stats.plannedCulledSections, e.terrain.lastPlanMs()));
        reply(ctx, "очереди: перестройка секций " + e.rebuilds.queueSize()
            + " (отложено всего " + e.rebuilds.deferredTotal()
            + ") | свет " + e.stats.lightQueueSize);
        return 1;
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        ZalveNoEngine e = ZalveNoEngine.get();
        // Without an engine nothing is written and no message is sent.
        if (e == null) return 0;
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("zalveno-benchmarks");
            Files.createDirectories(dir);
            // The current epoch milliseconds make the name, so reports made in different
            // milliseconds get separate files. Files.writeString with default options creates the
            // file or truncates an existing one.
            Path file = dir.resolve("stats-" + System.currentTimeMillis() + ".json");
            Files.writeString(file, e.stats.toJson().toString());
            reply(ctx, "Отчёт сохранён: " + file.toAbsolutePath());
        } catch (Throwable t) {
            reply(ctx, "Не удалось сохранить отчёт: " + t.getMessage());
        }
        return 1;
    }

    private static int startBenchmark(CommandContext<CommandSourceStack> ctx, int seconds,
                                      BenchmarkRunner.Mode mode) {
        // Client-only classes are needed below, so on a dedicated server the handler stops early
        // and returns 0.
        if (!FMLEnvironment.dist.isClient()) {
            reply(ctx, "Бенчмарк работает только на клиенте (в игре).");
            return 0;
        }
        // The start is queued on the client thread. The reply below is sent at once, so it can
        // appear before the run has actually begun.
        Minecraft.getInstance().execute(() -> ClientSetup.benchmark().start(seconds, mode));
        reply(ctx, "Бенчмарк запущен: " + mode + " на " + seconds + " сек. Не двигай мышь/игрока.");
        return 1;
    }

    private static int stopBenchmark(CommandContext<CommandSourceStack> ctx) {
        // isActive is read on the calling thread, while stop(true) runs later on the client
        // thread.
        if (FMLEnvironment.dist.isClient() && ClientSetup.benchmark().isActive()) {
            Minecraft.getInstance().execute(() -> ClientSetup.benchmark().stop(true));
            reply(ctx, "Бенчмарк остановлен, отчёт сохранён.");
        } else {
            reply(ctx, "Бенчмарк не запущен.");
        }
        return 1;
    }

    /**
     * Public and separate from the tree, so the same reset can be called from outside the command.
     */
    public static void reloadConfig() {
        ClientSetup.resetQuality();
    }

    private static int listMixins(CommandContext<CommandSourceStack> ctx) {
        // allMixinsActive is queried twice, once for this line and again for the missing-list
        // check.
        reply(ctx, "Миксины: " + (ZalveNoEngine.allMixinsActive() ? "все применились" : "НЕ ВСЕ"));
        reply(ctx, "ожидаются: " + String.join(", ", ZalveNoEngine.EXPECTED_MIXINS));
        if (!ZalveNoEngine.allMixinsActive()) {
            reply(ctx, "отсутствуют: " + ZalveNoEngine.missingMixins());
        }
        return 1;
    }

    private static int jvmInfo(CommandContext<CommandSourceStack> ctx) {
        // Each VanillaBridge value is printed as returned, with no formatting.
        reply(ctx, "OS: " + VanillaBridge.os());
        reply(ctx, "CPU: " + VanillaBridge.cpu());
        reply(ctx, "GPU: " + VanillaBridge.glRenderer() + " (" + VanillaBridge.glVendor() + ")");
        reply(ctx, "Java: " + VanillaBridge.java());
        reply(ctx, "GC: " + VanillaBridge.gc());
        reply(ctx, "JVM args: " + VanillaBridge.jvmArgs());
        reply(ctx, "Рекомендуется: -Xmx6G -XX:+UseZGC -XX:+ZGenerational "
            + "(или -XX:+UseParallelGC -XX:+ParallelRefProcEnabled)");
        return 1;
    }

    /**
     * The false flag keeps the message from being broadcast to other operators. Any exception
     * while sending is swallowed, so output failures never abort a handler.
     */
    private static void reply(CommandContext<CommandSourceStack> ctx, String text) {
        try {
            ctx.getSource().sendSuccess(() ->
                Component.literal("[ZalveNo] " + text).withStyle(ChatFormatting.AQUA), false);
        } catch (Throwable ignored) {
        }
    }
}
