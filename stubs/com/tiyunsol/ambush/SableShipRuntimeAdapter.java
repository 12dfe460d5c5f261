// Stand-in for Ambush's SableShipRuntimeAdapter.
package com.tiyunsol.ambush;

import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SableShipRuntimeAdapter {
    static Vec3 shipOrigin(ServerLevel level, ShipRecord record) { return record.position; }

    static ServerSubLevel findOwned(ServerLevel level, ShipRecord record) { return record.subLevel; }

    /** The nearest non-spectator player within range, or null. */
    static ServerPlayer operationalTarget(ServerLevel level, ShipRecord record, ServerSubLevel sub, double range) {
        ServerPlayer best = null;
        double bestSq = range * range;
        for (ServerPlayer p : level.players()) {
            double d = p.position().distanceToSqr(record.position);
            if (!p.isSpectator() && d <= bestSq) { best = p; bestSq = d; }
        }
        return best;
    }

    static double number(JsonObject action, String key, double def) {
        return action.has(key) ? action.get(key).getAsDouble() : def;
    }

    public static boolean playerIsFairGame(ServerLevel level, ShipRecord record, ServerPlayer player) {
        if (player.isSpectator()) return false;
        double range = number(record.action, "engageRange", 48);
        double distance = Math.sqrt(player.position().distanceToSqr(record.position));
        if (distance > range) return false;
        return true;
    }

    /** Steers toward the operational target, kept on the record. */
    public static void processFlightControls(ServerLevel level, ShipRecord record) {
        record.target = operationalTarget(level, record, findOwned(level, record), number(record.action, "trackRange", 160));
    }
}
