// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name, Vec3 pos) { super(level, name, pos); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
}
