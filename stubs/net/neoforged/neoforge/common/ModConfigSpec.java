// Stand-in for NeoForge's ModConfigSpec: a config's keys, comments and rules. night-config reads and
// writes the TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Reads the file, creating it when missing. A missing key, or a value that breaks its rule, is
     * set to its default, and the file is saved when anything was corrected.
     */
    public void load(Path file) {
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build();
        loaded.load();
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            corrected |= value.correct(loaded);
        }
        sectionComments.forEach(loaded::setComment);
        config = loaded;
        if (corrected) {
            save();
        }
    }

    /** Writes the current values to the file. */
    public void save() {
        loaded().save();
    }

    private CommentedFileConfig loaded() {
        CommentedFileConfig current = config;
        if (current == null) {
            throw new IllegalStateException("Cannot use config values before the config is loaded");
        }
        return current;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            sectionComments.put(List.copyOf(currentPath), comment);
            comment = "";
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        /** Marks the next key as needing a game restart; only the game's config screen reads that. */
        public Builder gameRestart() {
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, raw -> raw instanceof Boolean, null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(), name, defaultValue,
                    raw -> (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min
                            && ((Number) raw).longValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(), name, defaultValue,
                    raw -> raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max,
                    "Range: " + min + " ~ " + max);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            List<String> names = Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList();
            // Names must match case exactly here, while NeoForge's defineEnum reads names ignoring
            // case by default.
            return add(new EnumValue<>(defaultValue.getDeclaringClass()), name, defaultValue,
                    names::contains, "Allowed Values: " + String.join(", ", names));
        }

        /** The new-element supplier feeds the game's config screen; it has no use here. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(), name, defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator), null);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, Predicate<Object> validator,
                String rule) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            value.path = List.copyOf(path);
            value.defaultValue = defaultValue;
            value.validator = validator;
            value.comment = rule == null ? comment : comment + "\n" + rule;
            comment = "";
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        T defaultValue;
        Predicate<Object> validator;
        String comment;
        ModConfigSpec spec;

        @Override
        public T get() {
            // This reads the loaded file config on every call, whereas NeoForge caches the value
            // until the config reloads.
            return convert(spec.loaded().get(path));
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            spec.loaded().set(path, stored(value));
        }

        /** Sets a missing or broken value to its default; true when it did. */
        boolean correct(CommentedFileConfig file) {
            Object raw = file.get(path);
            boolean broken = raw == null || !validator.test(raw);
            if (broken) {
                file.set(path, stored(defaultValue));
            }
            file.setComment(path, comment);
            return broken;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object stored(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(Class<E> type) {
            this.type = type;
        }

        @Override
        E convert(Object raw) {
            return Enum.valueOf(type, raw.toString());
        }

        @Override
        Object stored(E value) {
            return value.name();
        }
    }
}
