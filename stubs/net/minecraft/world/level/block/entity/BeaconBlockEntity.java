// Stand-in for Minecraft's BeaconBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity {
    public int levels;
    public Holder<MobEffect> primaryPower, secondaryPower;

    /**
     * Uses the stored levels as they are; Minecraft recomputes them from the pyramid every 80
     * ticks.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        if (level.getGameTime() % 80L == 0L)
            applyEffects(level, pos, beacon.levels, beacon.primaryPower, beacon.secondaryPower);
    }

    // The effects themselves are not modelled: nothing in the host reads them.
    private static void applyEffects(Level level, BlockPos pos, int levels, Holder<MobEffect> primary,
                                     Holder<MobEffect> secondary) {}
}
