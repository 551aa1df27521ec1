// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;

// A config spec: its values live in memory and are kept in one TOML file (night-config).
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    // Called by the loader before it fires ModConfigEvent.Loading: reads the file (missing or invalid entries fall
    // back to defaults). A file that is missing is written whole; one that is not correct for the spec (a key
    // missing, a value it refuses, a key it does not define) is first backed up beside itself as <name>-1.<ext>.bak
    // (older backups shifted up), then written back corrected.
    public void load(Path file) {
        this.file = file;
        boolean exists = Files.exists(file);
        boolean correct = exists;
        if (exists) {
            try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
                config.load();
                for (ConfigValue<?> value : values) correct &= value.read(config.get(value.path));
                correct &= leaves(config) == values.size();
            }
        }
        if (correct) return;
        if (exists) backUp(file);
        save();
    }

    private static int leaves(UnmodifiableConfig config) {
        int n = 0;
        for (UnmodifiableConfig.Entry entry : config.entrySet()) n += entry.getValue() instanceof UnmodifiableConfig sub ? leaves(sub) : 1;
        return n;
    }

    private static void backUp(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        IntFunction<Path> backup = i -> file.resolveSibling(name.substring(0, dot) + "-" + i + name.substring(dot) + ".bak");
        try {
            int n = 1;
            while (Files.exists(backup.apply(n))) n++;
            for (; n > 1; n--) Files.move(backup.apply(n - 1), backup.apply(n));
            Files.copy(file, backup.apply(1));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // Writes the spec's values, and only those, to the file.
    public void save() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
                for (ConfigValue<?> value : values) {
                    Object raw = value.get();
                    config.set(value.path, raw instanceof Enum<?> e ? e.name() : raw);
                    if (value.comment != null) config.setComment(value.path, " " + value.comment);
                }
                config.save();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), comment, defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(path(path), comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public abstract static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> valid) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        /**
         * Before a load, and after one, this gives the value held in memory, which starts as the
         * default. NeoForge throws when the value is read before its config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /**
         * This only changes the value held in memory, with no check that the config is loaded.
         * Nothing reaches the file until save runs. NeoForge refuses the change while no config is
         * loaded.
         */
        public void set(T value) {
            this.value = value;
        }

        // Converts a raw TOML value; null when it can't be used.
        abstract T convert(Object raw);

        // False when the raw value is missing or refused (the default is taken).
        boolean read(Object raw) {
            T converted = raw == null ? null : convert(raw);
            boolean usable = converted != null && valid.test(converted);
            value = usable ? converted : defaultValue;
            return usable;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> true);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, v -> (Integer) v >= min && (Integer) v <= max);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue()) ? n.intValue() : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, v -> (Double) v >= min && (Double) v <= max);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> enumClass;

        EnumValue(List<String> path, String comment, E defaultValue) {
            super(path, comment, defaultValue, v -> true);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        @Override
        E convert(Object raw) {
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.name().equals(String.valueOf(raw))) return constant;
            }
            return null;
        }
    }
}
