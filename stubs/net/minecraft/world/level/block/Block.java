// Stand-in for Minecraft's Block.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final ResourceLocation id;
    private final boolean occludes;
    private final Set<TagKey<Block>> tags;
    private final BlockState state = new BlockState(this);

    @SafeVarargs
    public Block(String id, boolean occludes, TagKey<Block>... tags) {
        this.id = ResourceLocation.parse(id);
        this.occludes = occludes;
        this.tags = Set.of(tags);
        BuiltInRegistries.BLOCK.put(this.id, this);
    }

    public BlockState defaultBlockState() { return state; }
    /**
     * Gives the bare path as literal text, whereas Minecraft gives a translatable name.
     */
    public Component getName() { return Component.literal(id.path()); }
    public boolean canOcclude() { return occludes; }
    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }
}
