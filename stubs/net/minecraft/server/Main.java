// Stand-in for the dedicated server's start: loads the mod through the FML stand-in and plays a short example.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.tiyunsol.ambush.SableShipRuntimeAdapter;
import com.tiyunsol.ambush.ShipRecord;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class Main {
    /**
     * Unlike Minecraft's server Main, this ignores its arguments and starts no server or tick
     * loop. It only loads the mod, posts the register and started events, and runs one example.
     */
    public static void main(String[] args) throws Exception {
        FMLLoader.load();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());

        ServerLevel level = new ServerLevel(Level.OVERWORLD, new DimensionDataStorage());
        ServerPlayer steve = new ServerPlayer(level, "Steve", new Vec3(0.5, 64, 0.5));
        level.addFreshEntity(steve);
        BlockPos marker = new BlockPos(3, 64, 3);
        level.setBlockAndUpdate(marker, Blocks.LODESTONE.defaultBlockState());
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, marker, Blocks.LODESTONE.defaultBlockState(), steve));
        commands.execute("safezone", new CommandSourceStack(steve));

        ShipRecord ship = new ShipRecord(new Vec3(20, 90, 20),
                new ServerSubLevel(new ServerSubLevel.Bounds(16, 86, 16, 24, 94, 24)), new JsonObject());
        System.out.println("Ship may fire at Steve: " + SableShipRuntimeAdapter.playerIsFairGame(level, ship, steve));
    }
}
