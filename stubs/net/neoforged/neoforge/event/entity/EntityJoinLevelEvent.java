// Stand-in for NeoForge's EntityJoinLevelEvent.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Here it cannot be cancelled.
 */
public record EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
}
