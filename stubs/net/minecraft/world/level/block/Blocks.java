// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block("air", false);
    public static final Block STONE = new Block("stone", true);
    public static final Block GLASS = new Block("glass", false);
    public static final Block OAK_LEAVES = new Block("oak_leaves", false, BlockTags.LEAVES);
    public static final Block LODESTONE = new Block("lodestone", true);
}
