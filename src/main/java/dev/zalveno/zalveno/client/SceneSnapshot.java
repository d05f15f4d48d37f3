/*
 * Counts the entities of the current client level by entity type id and returns the 24 most
 * frequent types as JSON objects holding a type and a count, in descending order.
 */
package dev.zalveno.zalveno.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

/** Небольшой агрегированный снимок загруженной сцены для диагностического отчёта. */
public final class SceneSnapshot {

    private SceneSnapshot() {}

    public static JsonArray entityComposition() {
        Map<String, Integer> counts = new HashMap<>();
        Iterable<Entity> entities = VanillaBridge.entityIterable(Minecraft.getInstance().level);
        // With no entity source, for example when no level is loaded, the result is an empty
        // array.
        if (entities == null) return new JsonArray();
        for (Entity entity : entities) {
            String id;
            try {
                id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            } catch (Throwable ignored) {
                // If the registry key cannot be obtained, the entity's class name becomes its
                // group.
                id = entity.getClass().getName();
            }
            counts.merge(id, 1, Integer::sum);
        }
        // Types with equal counts come out in HashMap iteration order, so which types make the
        // 24-entry cut among ties is not fixed.
        return counts.entrySet().stream()
                .sorted((left, right) -> Integer.compare(right.getValue(), left.getValue()))
                .limit(24)
                .collect(JsonArray::new, (array, entry) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", entry.getKey());
                    o.addProperty("count", entry.getValue());
                    array.add(o);
                }, JsonArray::addAll);
    }
}
