package com.raltezo.ambushsafezone.mixin;

import com.raltezo.ambushsafezone.SafeZones;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports beacon pulses to the safe-zone tracker. */
@Mixin(value = BeaconBlockEntity.class, remap = false)
public abstract class BeaconBlockEntityMixin {

    /**
     * When a beacon with a primary effect applies its effects, passes its position and
     * level count on to {@link SafeZones#beaconPulse}.
     */
    @Inject(method = "applyEffects", at = @At("HEAD"), remap = false, require = 0)
    private static void ambushSafezoneBeacon(Level level, BlockPos pos, int levels,
                                             Holder<MobEffect> primary, Holder<MobEffect> secondary,
                                             CallbackInfo ci) {
        // Only beacons with a primary effect count as pulses, so a beacon with no primary effect
        // selected never reaches the tracker.
        if (primary != null) SafeZones.beaconPulse(level, pos, levels);
    }
}
