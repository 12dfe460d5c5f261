// Stand-in for Minecraft's PrimedTnt.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(Level level, Vec3 pos) { super(level, pos); }

    @Override
    public void tick() {
        if (--fuse > 0) return;
        discard();
        explode();
    }

    /**
     * Only records the position, where Minecraft creates an explosion.
     */
    private void explode() { level().explosions.add(position()); }
}
