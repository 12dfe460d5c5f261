// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private final Level level;
    private final Vec3 pos;

    public Entity(Level level, Vec3 pos) { this.level = level; this.pos = pos; }

    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public Vec3 position() { return pos; }
    public double getX() { return pos.x; }
    public double getY() { return pos.y; }
    public double getZ() { return pos.z; }
    public BlockPos blockPosition() { return BlockPos.containing(pos); }
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public void discard() { level.removeEntity(this); }
    /**
     * This is empty here, whereas Minecraft's Entity.tick runs the entity's base tick.
     */
    public void tick() {}
}
