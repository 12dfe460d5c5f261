package com.raltezo.ambushsafezone.mixin;

import com.raltezo.ambushsafezone.SafeZones;
import com.google.gson.JsonObject;
import com.tiyunsol.ambush.ShipRecord;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gates patrol ship targeting by safe zones: a player in a safe zone is never treated as
 * fair game, and sight and flight tracking are routed through {@link SafeZones}.
 */
@Mixin(targets = "com.tiyunsol.ambush.SableShipRuntimeAdapter", remap = false)
public abstract class SableShipRuntimeAdapterMixin {

    // Records the ship, then cancels to false when the player is in a safe zone.
    @Inject(method = "playerIsFairGame", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void ambushSafezoneGate(final ServerLevel level, final ShipRecord record,
                                           final ServerPlayer player,
                                           final CallbackInfoReturnable<Boolean> cir) {
        // Any failure in the tracker is swallowed, so playerIsFairGame then runs its own checks
        // unchanged.
        try {
            // The ship is recorded before the safe check, so it is noted even when the player
            // turns out to be safe.
            SafeZones.noteShip(level, record);
            // Setting a value on a HEAD callback cancels the call, so the original body is skipped
            // entirely.
            if (SafeZones.isSafe(player)) cir.setReturnValue(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the numeric action lookup in {@code playerIsFairGame}: once the player has been
     * horn-alerted and is outside a safe zone the value reads as {@code NaN}; otherwise the
     * action's value, or the default when the key is missing.
     */
    @Redirect(method = "playerIsFairGame", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/tiyunsol/ambush/SableShipRuntimeAdapter;number(Lcom/google/gson/JsonObject;Ljava/lang/String;D)D"))
    private static double ambushSafezoneHornRange(final JsonObject action, final String key, final double def,
                                                  final ServerLevel level, final ShipRecord record, final ServerPlayer player) {
        try {
            // NaN makes every ordered comparison with this value false, whatever the action's
            // configured number is.
            if (SafeZones.hornAlerted(player) && !SafeZones.isSafe(player)) return Double.NaN;
        } catch (Throwable ignored) {
        }
        // This lookup is outside the try, so a non-numeric value throws into playerIsFairGame.
        return action.has(key) ? action.get(key).getAsDouble() : def;
    }

    /**
     * Flight controls take their target from {@link SafeZones#trackTarget} instead of
     * {@code operationalTarget}; any failure yields no target.
     */
    @Redirect(method = "processFlightControls", remap = false, require = 0,
            at = @At(value = "INVOKE", remap = false,
                    target = "Lcom/tiyunsol/ambush/SableShipRuntimeAdapter;operationalTarget(Lnet/minecraft/server/level/ServerLevel;Lcom/tiyunsol/ambush/ShipRecord;Ldev/ryanhcode/sable/sublevel/ServerSubLevel;D)Lnet/minecraft/server/level/ServerPlayer;"))
    private static ServerPlayer ambushSafezoneTrack(final ServerLevel level, final ShipRecord record,
                                                    final ServerSubLevel sub, final double range) {
        try {
            return SafeZones.trackTarget(level, record, sub, range);
        } catch (Throwable t) {
            // Null stands for no target, so a tracker failure stops pursuit rather than reaching
            // the caller.
            return null;
        }
    }

    /** Outer sight gate: turns a fair-game result into false when the ship cannot see the player. */
    @Inject(method = "playerIsFairGame", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void ambushSafezoneSight(final ServerLevel level, final ShipRecord record,
                                            final ServerPlayer player,
                                            final CallbackInfoReturnable<Boolean> cir) {
        // A false result is left alone; this gate can only lower true to false.
        if (!cir.getReturnValueZ()) return;
        try {
            // If the sight check throws, the fair-game result stays true.
            if (!SafeZones.canSee(level, record, player)) cir.setReturnValue(false);
        } catch (Throwable ignored) {
        }
    }
}
