// Stand-in for Minecraft's LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public record LevelChunk(Level level) {
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
