// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public record ServerChunkCache(ServerLevel level) {
    public LevelChunk getChunkNow(int cx, int cz) { return level.hasChunk(cx, cz) ? new LevelChunk(level) : null; }
}
