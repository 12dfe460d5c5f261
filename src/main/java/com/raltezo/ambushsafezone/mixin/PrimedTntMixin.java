package com.raltezo.ambushsafezone.mixin;

import com.raltezo.ambushsafezone.SafeZones;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets ship-dropped TNT explode only near a player's height. */
@Mixin(value = PrimedTnt.class, remap = false)
public abstract class PrimedTntMixin {

    // Cancels the explosion of a tagged charge when SafeZones#bombMayExplode says no.
    @Inject(method = "explode", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ambushSafezoneTntHeight(CallbackInfo ci) {
        PrimedTnt tnt = (PrimedTnt) (Object) this;
        if (tnt.getTags().contains(SafeZones.BOMB_TAG) && tnt.level() instanceof ServerLevel level
                && !SafeZones.bombMayExplode(level, tnt.position())) ci.cancel();
    }
}
