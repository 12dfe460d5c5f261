// Stand-in for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, long[]> longArrays = new HashMap<>();

    /**
     * Copies, unlike vanilla.
     */
    public void putLongArray(String key, long[] value) { longArrays.put(key, value.clone()); }
    public long[] getLongArray(String key) { return longArrays.getOrDefault(key, new long[0]).clone(); }
}
