// Stand-in for Ambush's ShipRecord.
package com.tiyunsol.ambush;

import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ShipRecord {
    public Vec3 position;
    public ServerSubLevel subLevel;
    public JsonObject action;
    public ServerPlayer target;

    public ShipRecord(Vec3 position, ServerSubLevel subLevel, JsonObject action) {
        this.position = position;
        this.subLevel = subLevel;
        this.action = action;
    }
}
