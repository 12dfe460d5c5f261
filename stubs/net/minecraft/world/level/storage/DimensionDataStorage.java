// Stand-in for Minecraft's DimensionDataStorage.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, CompoundTag> files = new HashMap<>();
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        return (T) cache.computeIfAbsent(id, k -> files.containsKey(k)
                ? factory.deserializer().apply(files.get(k), null) : factory.constructor().get());
    }

    /** Writes the dirty data and forgets what was loaded, as a server stop does. */
    public void save() {
        cache.forEach((id, data) -> { if (data.isDirty()) files.put(id, data.save(new CompoundTag(), null)); });
        cache.clear();
    }
}
