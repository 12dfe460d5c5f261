// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public final boolean isClientSide = false;
    /** Where each explosion went off, for the host to see. */
    public final List<Vec3> explosions = new ArrayList<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final ResourceKey<Level> dimension;
    private long gameTime;

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    /**
     * Fixed for every dimension, whereas Minecraft reads the height from the dimension type.
     */
    public int getHeight() { return 384; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /** Sets a block; its chunk counts as loaded from then on. */
    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        loadedChunks.add(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /**
     * A chunk counts as loaded only after a block was set in it.
     */
    public boolean hasChunk(int cx, int cz) { return loadedChunks.contains(chunkKey(cx, cz)); }

    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | cz & 0xFFFFFFFFL; }

    /** Adds an entity that is new to the world and tells the game bus. */
    public void addFreshEntity(Entity e) {
        entities.add(e);
        // The event has no cancel here, so the entity always stays added, whereas NeoForge drops
        // it when the join is cancelled.
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, false));
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && box.contains(e.position())) found.add(type.cast(e));
        return found;
    }

    /** One game tick: time moves on and every entity ticks. */
    public void tick() {
        gameTime++;
        for (Entity e : List.copyOf(entities)) e.tick();
    }
}
