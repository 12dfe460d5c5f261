// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final DimensionDataStorage storage;
    private final ServerChunkCache chunks = new ServerChunkCache(this);

    public ServerLevel(ResourceKey<Level> dimension, DimensionDataStorage storage) {
        super(dimension);
        this.storage = storage;
    }

    public DimensionDataStorage getDataStorage() { return storage; }
    public ServerChunkCache getChunkSource() { return chunks; }

    /**
     * Builds a new list on each call, whereas Minecraft returns the level's live player list.
     */
    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }
}
