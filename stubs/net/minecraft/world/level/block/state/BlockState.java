// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
    public boolean canOcclude() { return block.canOcclude(); }
    /**
     * Any non-air block is a full cube here, unlike Minecraft's per-block shapes.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block == Blocks.AIR ? VoxelShape.EMPTY : VoxelShape.BLOCK; }
}
