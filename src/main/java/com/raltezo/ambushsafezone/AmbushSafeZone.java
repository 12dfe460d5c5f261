/*
 * Sets up a NeoForge mod that defines a common config spec and registers game-bus listeners which
 * hand their work to SafeZones. Placing or breaking a marker block on the server adds or removes
 * its position from the level's SafeZones store. Blowing a goat horn starts a horn alert for the
 * player. Newly spawned TNT near an Ambush ship gets a tag. Server start logs which hooks are
 * present. A /safezone command reports the player's status and has debug and scan subcommands.
 */
package com.raltezo.ambushsafezone;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AmbushSafeZone.MODID)
public final class AmbushSafeZone {
    public static final String MODID = "ambush_safezone";
    public static final Logger LOG = LoggerFactory.getLogger(MODID);

    /**
     * These are assigned in the static block below, which runs before the constructor registers
     * SPEC. SPEC is built last, so it holds every value defined before it.
     */
    static final ModConfigSpec SPEC;
    static final ModConfigSpec.IntValue RADIUS;
    static final ModConfigSpec.ConfigValue<String> MARKER;
    static final ModConfigSpec.BooleanValue BEACONS;
    static final ModConfigSpec.BooleanValue LINE_OF_SIGHT;
    static final ModConfigSpec.IntValue HORN_SECONDS;
    static final ModConfigSpec.IntValue TNT_HEIGHT;
    static final ModConfigSpec.IntValue TRACK_RANGE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // defineInRange clamps the setting to 1..50 and uses 32 as the default.
        RADIUS = b.comment(
                "Radius of the safe zone around each marker block, in blocks.",
                "The zone is a SPHERE: you are protected if your straight-line 3D distance",
                "to the marker is within this radius - up, down and sideways alike.",
                "Ambush ship cannons will not target you inside it. Max 50.")
                .defineInRange("radius", 32, 1, 50);
        MARKER = b.comment("Block that marks a safe zone.")
                .define("markerBlock", "minecraft:lodestone");
        BEACONS = b.comment(
                "Also treat every active beacon's effect range as a safe zone",
                "(the same area where it gives you its effects).")
                .define("beaconsAreSafeZones", true);
        LINE_OF_SIGHT = b.comment(
                "Ship cannons only target you if there's a clear line from the ship to your eyes.",
                "Terrain, solid blocks and leaves block it; glass and airship hulls don't.")
                .define("requireLineOfSight", true);
        HORN_SECONDS = b.comment(
                "Blowing any vanilla goat horn alerts every hostile ship to your location for this",
                "many seconds: they treat you as a target no matter how far their engage range is.",
                "Safe zones and line of sight still apply. 0 = off.")
                .defineInRange("hornAlertSeconds", 120, 0, 600);
        TNT_HEIGHT = b.comment(
                "TNT dropped by an Ambush ship only explodes if a player is within this many blocks",
                "of its height (and within 64 blocks sideways). Otherwise it fizzles, so ships can't",
                "crater the surface above you while you're underground. 0 = off (TNT always explodes).")
                .defineInRange("tntHeightWindow", 10, 0, 256);
        TRACK_RANGE = b.comment(
                "Within this many blocks (sideways) a ship only keeps steering toward you if it has seen",
                "you in the last 10 seconds - go underground and it stops following and holds where it is.",
                "Further away they still head for your rough area (ambushes spawn out of sight). 0 = off.")
                .defineInRange("trackSightRange", 64, 0, 512);
        SPEC = b.build();
    }

    public AmbushSafeZone(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SPEC);
        // The client check keeps ClientConfigScreen, which touches client-only GUI classes, from
        // loading on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) ClientConfigScreen.register(container);
        NeoForge.EVENT_BUS.addListener(this::onPlace);
        NeoForge.EVENT_BUS.addListener(this::onBreak);
        NeoForge.EVENT_BUS.addListener(this::onCommands);
        NeoForge.EVENT_BUS.addListener(this::onStarted);
        NeoForge.EVENT_BUS.addListener(this::onGameEvent);
        NeoForge.EVENT_BUS.addListener(this::onJoin);
    }

    private void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Client-side levels and non-marker blocks are ignored, so only the server's store
        // changes. The pattern variable level is bound only when the level is a ServerLevel.
        if (!(e.getLevel() instanceof ServerLevel level) || !SafeZones.isMarker(e.getPlacedBlock())) return;
        SafeZones.get(level).add(e.getPos());
        // The position is recorded whatever placed the block, but only a placing player gets the
        // message.
        if (e.getEntity() instanceof ServerPlayer p)
            p.sendSystemMessage(Component.literal(
                    "§aSafe zone set - ambush ships won't target you within " + RADIUS.get() + " blocks of this marker."));
    }

    private void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || !SafeZones.isMarker(e.getState())) return;
        // The message is sent only when remove returns true. Breaking a marker the store never
        // knew about stays silent.
        if (SafeZones.get(level).remove(e.getPos()))
            e.getPlayer().sendSystemMessage(Component.literal("§eSafe zone removed."));
    }

    private void onGameEvent(VanillaGameEvent e) {
        if (!(e.getCause() instanceof ServerPlayer p)) return;
        // A setting of 0 turns the alert off before any event filtering is done.
        if (HORN_SECONDS.get() == 0) return;
        // INSTRUMENT_PLAY is not tied to one item, so the next line requires a goat horn in either
        // hand before the alert counts.
        if (!e.getVanillaEvent().is(GameEvent.INSTRUMENT_PLAY.key())) return;
        if (!p.getMainHandItem().is(Items.GOAT_HORN) && !p.getOffhandItem().is(Items.GOAT_HORN)) return;
        SafeZones.hornBlown(p);
        // Passing true shows the text on the action bar instead of in chat.
        p.displayClientMessage(Component.literal(
                "§cEvery ship heard that - they know where you are for " + HORN_SECONDS.get() + " s."), true);
    }

    /** Tags freshly spawned TNT near an Ambush ship as ship-dropped. */
    private void onJoin(EntityJoinLevelEvent e) {
        // TNT loaded from saved chunks is skipped, so only freshly spawned TNT is checked. Tagging
        // stops entirely when the height window is 0.
        if (e.getEntity() instanceof PrimedTnt tnt && e.getLevel() instanceof ServerLevel level
                && !e.loadedFromDisk() && TNT_HEIGHT.get() > 0
                && SafeZones.nearAmbushShip(level, tnt.position()))
            tnt.addTag(SafeZones.BOMB_TAG);
    }

    /** Logs at server start which hooks are in effect. */
    private void onStarted(ServerStartedEvent e) {
        // Because && binds tighter than ?:, ACTIVE is logged only when the hook check and
        // trackingAvailable are both true.
        LOG.info("[ambush_safezone] sight tracking {}",
                SafeZones.hookActive("com.tiyunsol.ambush.SableShipRuntimeAdapter", "ambushSafezoneTrack")
                        && SafeZones.trackingAvailable() ? "ACTIVE (" + TRACK_RANGE.get() + " blocks)" : "NOT APPLIED");
        // Each placeholder picks ACTIVE or NOT APPLIED from its own check. The sight entry, like
        // tracking above, needs both the hook and sightCheckAvailable.
        LOG.info("[ambush_safezone] cannon hook {}, beacon hook {}, line-of-sight {}, horn alert {}, tnt height {}",
                SafeZones.cannonHookActive() ? "ACTIVE" : "NOT APPLIED - Ambush may have changed",
                SafeZones.beaconHookActive() ? "ACTIVE" : "NOT APPLIED",
                SafeZones.hookActive("com.tiyunsol.ambush.SableShipRuntimeAdapter", "ambushSafezoneSight")
                        && SafeZones.sightCheckAvailable() ? "ACTIVE" : "NOT APPLIED",
                SafeZones.hookActive("com.tiyunsol.ambush.SableShipRuntimeAdapter", "ambushSafezoneHornRange")
                        ? "ACTIVE" : "NOT APPLIED",
                SafeZones.hookActive("net.minecraft.world.entity.item.PrimedTnt", "ambushSafezoneTntHeight")
                        ? "ACTIVE (" + TNT_HEIGHT.get() + " blocks)" : "NOT APPLIED");
    }

    private void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("safezone")
                .executes(c -> {
                    // getPlayerOrException throws when the source is not a player, for example the
                    // console, so the command fails there instead of reaching null.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The status is chosen in order: a marker found for the player wins, then
                    // beacon range, then the not-safe message with the count of markers stored for
                    // this dimension.
                    BlockPos m = SafeZones.markerFor(p);
                    String hook = SafeZones.cannonHookActive() ? "§aactive" : "§cNOT APPLIED";
                    p.sendSystemMessage(Component.literal(m != null
                            ? "§aYou are SAFE §7- marker at " + m.toShortString() + ", radius " + RADIUS.get()
                                    + ". Hook: " + hook
                            : SafeZones.inBeaconRange(p)
                            ? "§aYou are SAFE §7- inside a beacon's range. Hook: " + hook
                            : "§cNot in a safe zone. §7Known markers in this dimension: "
                                    + SafeZones.get(p.serverLevel()).size() + ". Hook: " + hook));
                    return 1;
                })
                .then(Commands.literal("debug").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The toggle works through the two return values. If add returns true, the
                    // player was new and on is true. If add returns false, the player was already
                    // present, so remove runs, returns true, and on becomes false.
                    boolean on = SafeZones.debugPlayers.add(p.getUUID()) || !SafeZones.debugPlayers.remove(p.getUUID());
                    p.sendSystemMessage(Component.literal(on
                            ? "§aLine-of-sight debug ON §7- a notice appears when a ship can't see you."
                            : "§7Line-of-sight debug OFF."));
                    return 1;
                }))
                .then(Commands.literal("scan").executes(c -> {
                    // Registers marker blocks within 16 blocks that aren't known yet.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel level = p.serverLevel();
                    int found = 0;
                    // The box runs from -16 to +16 on each axis, so it covers 33×33×33 = 35,937
                    // positions per scan.
                    for (BlockPos pos : BlockPos.betweenClosed(
                            p.blockPosition().offset(-16, -16, -16), p.blockPosition().offset(16, 16, 16))) {
                        // betweenClosed reuses one mutable position, so immutable() copies it
                        // before storing. Otherwise every stored entry would point at the same
                        // changing object. found grows only when add returns true, so markers
                        // already known are not counted again.
                        if (SafeZones.isMarker(level.getBlockState(pos)) && SafeZones.get(level).add(pos.immutable())) found++;
                    }
                    p.sendSystemMessage(Component.literal("§aRegistered " + found + " marker(s) within 16 blocks."));
                    // Returning 1 reports one success to Brigadier. Each branch returns after
                    // sending its message.
                    return 1;
                })));
    }
}
