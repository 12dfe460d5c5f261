// Stand-in for NeoForge's ModConfigSpec.
package net.neoforged.neoforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModConfigSpec {
    public final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * Comment lines are dropped here, whereas NeoForge attaches them to the next value.
         */
        public Builder comment(String... lines) { return this; }
        public IntValue defineInRange(String path, int def, int min, int max) { return add(path, new IntValue(def, min, max)); }
        public ConfigValue<String> define(String path, String def) { return add(path, new ConfigValue<>(def)); }
        public BooleanValue define(String path, boolean def) { return add(path, new BooleanValue(def)); }
        public ModConfigSpec build() { return new ModConfigSpec(values); }

        private <V extends ConfigValue<?>> V add(String path, V value) { values.put(path, value); return value; }
    }

    public static class ConfigValue<T> {
        public final T defaultValue;
        private T value;

        ConfigValue(T def) { defaultValue = value = def; }

        /**
         * Returns the default until set, whereas NeoForge throws before its config loads.
         */
        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        public final int min, max;

        IntValue(int def, int min, int max) { super(def); this.min = min; this.max = max; }
    }
}
