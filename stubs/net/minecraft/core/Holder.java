// Stand-in for Minecraft's Holder.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    boolean is(ResourceKey<T> key);

    record Reference<T>(ResourceKey<T> key) implements Holder<T> {
        public boolean is(ResourceKey<T> other) { return key.equals(other); }
    }
}
