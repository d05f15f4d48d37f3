// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (not the real class): only what ZalveNo calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Keeps the values the builder defines; load() reads and writes them through night-config. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads the file (written with defaults when missing); a missing, mistyped or out-of-range value gets its default. */
    public void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        config.load();
        for (ConfigValue<?> value : values) {
            value.read(config);
        }
        config.save();
        file = config;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return add(new ConfigValue<>(path(key), comment, defaultValue, null, null));
        }

        public <V extends Comparable<? super V>> ConfigValue<V> defineInRange(String key, V defaultValue, V min, V max, Class<V> clazz) {
            return add(new ConfigValue<>(path(key), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(key);
            return path;
        }

        private <T> ConfigValue<T> add(ConfigValue<T> value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Comparable<Object> min;
        private final Comparable<Object> max;
        private ModConfigSpec spec;
        private T value;

        @SuppressWarnings("unchecked")
        ConfigValue(List<String> path, String comment, T defaultValue, Object min, Object max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = (Comparable<Object>) min;
            this.max = (Comparable<Object>) max;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Config not loaded: " + String.join(".", path));
            return value;
        }

        /** Changes the value and writes the file. */
        public void set(T newValue) {
            get();
            value = newValue;
            spec.file.set(path, newValue);
            // Saves the file on every set, whereas NeoForge's set only changes the loaded config
            // and leaves writing to a separate save() call.
            spec.file.save();
        }

        @SuppressWarnings("unchecked")
        private void read(CommentedFileConfig config) {
            Object raw = config.get(path);
            // A mistyped or out-of-range value falls back to the default here, while NeoForge
            // clamps an out-of-range number to min or max; clazz in defineInRange is ignored, so
            // the type check is an exact class match with the default.
            boolean valid = raw != null && raw.getClass() == defaultValue.getClass()
                    && (min == null || (min.compareTo(raw) <= 0 && max.compareTo(raw) >= 0));
            value = valid ? (T) raw : defaultValue;
            config.set(path, value);
            if (comment != null) config.setComment(path, comment);
        }
    }
}
