/*
 * Each test builds a small world: a ServerLevel with its own DimensionDataStorage, players added
 * by player(), and blocks set by place() or enclose(). It then drives the mod through posted
 * NeoForge events, the shared command dispatcher and the ship adapter. It asserts on the last chat
 * line a player got, on text captured from System.err, and on what SafeZones reports. Time moves
 * only through ticks(), so every timed rule is checked by exact tick counts. The dispatcher is
 * filled once per class load, while config values go back to their defaults after every test.
 */
package com.raltezo.ambushsafezone;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tiyunsol.ambush.SableShipRuntimeAdapter;
import com.tiyunsol.ambush.ShipRecord;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One test a job through the loaded mod and its woven hooks; a fresh level each, settings reset after. */
class SafeZoneTest {
    /**
     * Shared by every test. The static block posts RegisterCommandsEvent once, so the mod's
     * listeners must already be on the bus when this class loads for its commands to land here.
     */
    static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    static { NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS)); }

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty level and
     * empty saved data.
     */
    final ServerLevel level = new ServerLevel(Level.OVERWORLD, new DimensionDataStorage());

    /**
     * Restores every config value, so a test that changes MARKER, BEACONS, HORN_SECONDS,
     * TRACK_RANGE or TNT_HEIGHT cannot leak into later tests.
     */
    @AfterEach
    void resetConfig() { AmbushSafeZone.SPEC.values.values().forEach(SafeZoneTest::reset); }

    /**
     * A generic method captures each value's own T, which lets set accept defaultValue for values
     * taken from a wildcard-typed map.
     */
    static <T> void reset(ModConfigSpec.ConfigValue<T> v) { v.set(v.defaultValue); }

    /**
     * The player must be added to the level so that level.players() and the mod's checks can find
     * it.
     */
    ServerPlayer player(double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(level, "Steve", new Vec3(x, y, z));
        level.addFreshEntity(p);
        return p;
    }

    /**
     * Returns the newest chat line p received. A null p still builds a source, and
     * getPlayerOrException then throws on it.
     */
    String run(ServerPlayer p, String line) throws CommandSyntaxException {
        COMMANDS.execute(line, new CommandSourceStack(p));
        return last(p);
    }

    /**
     * Fails when p has received no message yet, so callers only use it after something was sent.
     */
    static String last(ServerPlayer p) { return p.messages.get(p.messages.size() - 1); }

    /**
     * The block is set before the event is posted, so a listener that reads the block at pos finds
     * it already there.
     */
    void place(ServerPlayer p, BlockPos pos, Block b) {
        level.setBlockAndUpdate(pos, b.defaultBlockState());
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, b.defaultBlockState(), p));
    }

    /** Surrounds the player's eye block with b on all six sides. */
    void enclose(ServerPlayer p, Block b) {
        // containing floors each coordinate of the eye position to give the block the eye is in.
        BlockPos e = BlockPos.containing(p.getEyePosition());
        // Only the six face neighbours are set. The twelve edge blocks and eight corner blocks
        // keep whatever they held.
        for (int[] d : new int[][] { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } })
            level.setBlockAndUpdate(e.offset(d[0], d[1], d[2]), b.defaultBlockState());
    }

    /**
     * Each level.tick() is one game tick, so n is an exact tick budget.
     */
    void ticks(int n) { for (int i = 0; i < n; i++) level.tick(); }

    /**
     * Bounds form a 6-block cube centred on the ship. The action is empty, so engageRange and
     * trackRange fall back to the adapter's defaults of 48 and 160.
     */
    static ShipRecord ship(double x, double y, double z) {
        return new ShipRecord(new Vec3(x, y, z),
                new ServerSubLevel(new ServerSubLevel.Bounds(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3)), new JsonObject());
    }

    /**
     * Several asserts below get false where the adapter's own range check alone would give true,
     * so the answers also carry the mod's hooks.
     */
    boolean fair(ShipRecord s, ServerPlayer p) { return SableShipRuntimeAdapter.playerIsFairGame(level, s, p); }

    /**
     * System.err is swapped for an autoflushing buffer and restored in finally. Output is
     * therefore captured even if r throws, and later tests still write to the real stream.
     */
    static String log(Runnable r) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try { r.run(); } finally { System.setErr(err); }
        return out.toString();
    }

    @Test
    void startRegistersTheConfigAndTheClientScreen() throws Exception {
        ModContainer c = FMLLoader.load();
        assertSame(AmbushSafeZone.SPEC, c.configs.get(ModConfig.Type.COMMON));
        StringBuilder spec = new StringBuilder();
        // Each value appends "key=default", plus "[min..max]" for int values, for example
        // "radius=32[1..50] ". The expected string therefore also fixes the order of the keys.
        AmbushSafeZone.SPEC.values.forEach((k, v) -> spec.append(k).append('=').append(v.defaultValue)
                .append(v instanceof ModConfigSpec.IntValue i ? "[" + i.min + ".." + i.max + "] " : " "));
        assertEquals("radius=32[1..50] markerBlock=minecraft:lodestone beaconsAreSafeZones=true requireLineOfSight=true "
                + "hornAlertSeconds=120[0..600] tntHeightWindow=10[0..256] trackSightRange=64[0..512] ", spec.toString());
        // createScreen gets null as the parent screen. The cast checks that the factory builds
        // NeoForge's ConfigurationScreen for this container.
        IConfigScreenFactory screen = (IConfigScreenFactory) c.extensionPoints.get(IConfigScreenFactory.class);
        assertSame(c, ((ConfigurationScreen) screen.createScreen(c, null)).mod);
    }

    @Test
    void startUpReportShowsEveryHookActive() {
        // Both expected lines carry the defaults: 64 for trackSightRange and 10 for
        // tntHeightWindow.
        String out = log(() -> NeoForge.EVENT_BUS.post(new ServerStartedEvent()));
        assertTrue(out.contains("[ambush_safezone] sight tracking ACTIVE (64 blocks)"), out);
        assertTrue(out.contains("[ambush_safezone] cannon hook ACTIVE, beacon hook ACTIVE, line-of-sight ACTIVE, "
                + "horn alert ACTIVE, tnt height ACTIVE (10 blocks)"), out);
    }

    @Test
    void markerZoneIsASphereSetSavedAndRemoved() {
        // Measured from the marker block's centre (0.5, 64.5, 0.5), p is exactly 32 blocks away,
        // the default radius, and beyond is half a block further. The two asserts therefore pin
        // the sphere's edge.
        ServerPlayer p = player(0.5, 96.5, 0.5), beyond = player(0.5, 97, 0.5);
        BlockPos m = new BlockPos(0, 64, 0);
        place(p, m, Blocks.LODESTONE);
        assertTrue(last(p).startsWith("§aSafe zone set"));
        assertTrue(SafeZones.isSafe(p));
        assertFalse(SafeZones.isSafe(beyond));
        // save() writes dirty data and empties the cache, so markerFor must load the markers back
        // from the saved tag.
        level.getDataStorage().save();
        assertEquals(m, SafeZones.markerFor(p));
        // The lodestone is still in the level; posting the break event alone must remove the zone.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, m, Blocks.LODESTONE.defaultBlockState(), p));
        assertEquals("§eSafe zone removed.", last(p));
        assertFalse(SafeZones.isSafe(p));
    }

    @Test
    void safezoneCommandTellsWhetherThePlayerIsSafe() throws Exception {
        // The marker centre (2.5, 64.5, 2.5) is about 3 blocks from p. far is about 138 blocks
        // away, so it gets the marker count instead.
        ServerPlayer p = player(0.5, 64, 0.5), far = player(100, 64, 100);
        place(p, new BlockPos(2, 64, 2), Blocks.LODESTONE);
        assertEquals("§aYou are SAFE §7- marker at 2, 64, 2, radius 32. Hook: §aactive", run(p, "safezone"));
        assertEquals("§cNot in a safe zone. §7Known markers in this dimension: 1. Hook: §aactive", run(far, "safezone"));
        // A null player makes getPlayerOrException throw, and the exception escapes execute.
        assertThrows(CommandSyntaxException.class, () -> run(null, "safezone"));
    }

    @Test
    void debugShowsWhatBlocksTheShipsSight() throws Exception {
        ServerPlayer p = player(0.5, 64, 0.5);
        assertTrue(run(p, "safezone debug").startsWith("§aLine-of-sight debug ON"));
        enclose(p, Blocks.STONE);
        assertFalse(fair(ship(20, 70, 0), p));
        // With debug on, the failed check itself messages the player and names the blocking block.
        // Its position is left open by ".*".
        assertTrue(last(p).matches("§eShip at 20, 70, 0 can't see you - blocked by stone at .*"), last(p));
        assertEquals("§7Line-of-sight debug OFF.", run(p, "safezone debug"));
        // With debug off, a blocked check sends nothing, so the last line is still the OFF reply.
        fair(ship(20, 70, 0), p);
        assertEquals("§7Line-of-sight debug OFF.", last(p));
    }

    @Test
    void scanRegistersUnknownMarkersNearby() throws Exception {
        // Relative to p's block (0, 64, 0), the first lodestone is 16 off on every axis, about
        // 27.7 blocks in a straight line, and counts. The third is 17 off on x and does not. So
        // "within 16" is per axis. The second scan registers nothing, so markers already known are
        // not counted again.
        ServerPlayer p = player(0.5, 64, 0.5);
        level.setBlockAndUpdate(new BlockPos(16, 48, -16), Blocks.LODESTONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(-3, 70, 5), Blocks.LODESTONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(17, 64, 0), Blocks.LODESTONE.defaultBlockState());
        assertEquals("§aRegistered 2 marker(s) within 16 blocks.", run(p, "safezone scan"));
        assertEquals("§aRegistered 0 marker(s) within 16 blocks.", run(p, "safezone scan"));
    }

    /**
     * Level 1 and a non-null primary power are what the beacon pulse needs; beaconZoneNeedsAPower
     * shows that a null power grants nothing.
     */
    static BeaconBlockEntity beacon() {
        BeaconBlockEntity b = new BeaconBlockEntity();
        b.levels = 1;
        b.primaryPower = new Holder.Reference<>(ResourceKey.create("speed"));
        return b;
    }

    @Test
    void beaconPulseMakesPlayersInRangeSafe() throws Exception {
        ServerPlayer high = player(19, 300, -19), out = player(21, 64, 0);
        // tick reaches applyEffects only when game time is a multiple of 80, which holds here
        // because no tick has run. high is 19 blocks off on x and z at y 300 and counts; out is 21
        // blocks off on x and does not. This fits vanilla's level-1 reach of 20 blocks
        // (levels*10+10), which extends upward over the full height.
        BeaconBlockEntity.tick(level, new BlockPos(0, 64, 0), null, beacon());
        assertTrue(SafeZones.isSafe(high));
        assertEquals("§aYou are SAFE §7- inside a beacon's range. Hook: §aactive", run(high, "safezone"));
        assertFalse(SafeZones.isSafe(out));
    }

    @Test
    void cannonSparesPlayersInSafeZones() {
        ShipRecord s = ship(20, 70, 0);
        // The marker centre (-9.5, 64.5, 0.5) is about 10 blocks from safe and about 41 from
        // exposed. Both players are inside the 48-block engage range of the ship at (20, 70, 0).
        ServerPlayer safe = player(0.5, 64, 0.5), exposed = player(30, 64, 10);
        place(safe, new BlockPos(-10, 64, 0), Blocks.LODESTONE);
        assertFalse(fair(s, safe));
        assertTrue(fair(s, exposed));
    }

    @Test
    void shipsNeedLineOfSightCheckedEveryTenTicks() {
        ShipRecord s = ship(20, 70, 0);
        ServerPlayer p = player(0.5, 64, 0.5);
        // Glass does not block sight, so the first check passes.
        enclose(p, Blocks.GLASS);
        assertTrue(fair(s, p));
        enclose(p, Blocks.OAK_LEAVES);
        // Leaves block sight, but the earlier answer holds for nine ticks. Only the tenth tick's
        // recheck turns it false.
        ticks(9);
        assertTrue(fair(s, p));
        ticks(1);
        assertFalse(fair(s, p));
        enclose(p, Blocks.STONE);
        assertFalse(fair(ship(20, 70, 0), p));
    }

    @Test
    void goatHornAlertsShipsBeyondTheirRange() {
        // The ship is about 99.7 blocks away, beyond the default engage range of 48.
        ShipRecord s = ship(100, 70, 0);
        ServerPlayer p = player(0.5, 64, 0.5);
        assertFalse(fair(s, p));
        p.offHand = new ItemStack(Items.GOAT_HORN);
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.INSTRUMENT_PLAY, p));
        assertEquals("§cEvery ship heard that - they know where you are for 120 s.", last(p));
        // The alert lifts the range limit for this player.
        assertTrue(fair(s, p));
    }

    @Test
    void shipsStopTrackingPlayersTheyLostSightOf() {
        ShipRecord s = ship(20, 70, 0);
        ServerPlayer p = player(0.5, 64, 0.5);
        // p is about 21 blocks away, within the default trackRange of 160, so it becomes the
        // target.
        SableShipRuntimeAdapter.processFlightControls(level, s);
        assertSame(p, s.target);
        enclose(p, Blocks.STONE);
        // After 200 ticks boxed in stone, the ship still keeps p. One more tick and the target is
        // cleared.
        ticks(200);
        SableShipRuntimeAdapter.processFlightControls(level, s);
        assertSame(p, s.target);
        ticks(1);
        SableShipRuntimeAdapter.processFlightControls(level, s);
        assertNull(s.target);
    }

    @Test
    void shipTntFizzlesAwayFromPlayers() {
        ticks(300); // apart from other tests' fizzles, which are logged at most every 200 ticks
        ShipRecord s = ship(500, 150, 0);
        ServerPlayer low = player(500, 64, 0);
        // This call is the only place the mod sees this ship. TNT spawned beside it gets BOMB_TAG,
        // while TNT far from any ship is left untagged, as in
        // shipTntIgnoresSpectatorsAndFarPlayersAndCanBeOff.
        fair(s, low);
        PrimedTnt tnt = new PrimedTnt(level, new Vec3(505, 150, 0));
        level.addFreshEntity(tnt);
        assertTrue(tnt.getTags().contains(SafeZones.BOMB_TAG));
        // The only player stands 86 blocks below the TNT, outside the 10-block height window, so
        // the charge fizzles and no explosion is recorded.
        assertTrue(log(() -> ticks(80)).contains("ship TNT fizzled at 505, 150, 0"));
        assertTrue(level.explosions.isEmpty());
        // At y 140 this player is exactly 10 below the charge at y 150, so the window includes its
        // edge and the next charge explodes.
        player(540, 140, 40);
        level.addFreshEntity(new PrimedTnt(level, new Vec3(505, 150, 0)));
        ticks(80);
        assertEquals(1, level.explosions.size());
    }

    // ------------------------------------------------------------------
    // The rules and error paths the jobs rest on.

    @Test
    void brokenMarkersArePrunedUnloadedOnesTrusted() {
        ServerPlayer p = player(0.5, 64, 0.5);
        place(p, new BlockPos(3, 64, 0), Blocks.LODESTONE);
        // Replacing the lodestone with stone makes the next lookup drop the marker from the stored
        // list.
        level.setBlockAndUpdate(new BlockPos(3, 64, 0), Blocks.STONE.defaultBlockState());
        assertNull(SafeZones.markerFor(p));
        assertEquals(0, SafeZones.get(level).size());
        // No block was ever set in this marker's chunk (1, 1), yet the marker is kept. At about
        // 28.3 blocks from p, it covers p.
        SafeZones.get(level).add(new BlockPos(20, 64, 20));
        assertEquals(new BlockPos(20, 64, 20), SafeZones.markerFor(p));
    }

    @Test
    void markerBlockSettingPicksTheBlock() {
        // Once the marker block is stone, placing a lodestone makes no zone.
        AmbushSafeZone.MARKER.set("minecraft:stone");
        ServerPlayer p = player(0.5, 64, 0.5);
        place(p, new BlockPos(1, 64, 0), Blocks.LODESTONE);
        assertFalse(SafeZones.isSafe(p));
        place(p, new BlockPos(2, 64, 0), Blocks.STONE);
        assertTrue(SafeZones.isSafe(p));
    }

    @Test
    void beaconZoneNeedsAPowerLastsAHundredTicksAndCanBeOff() {
        ServerPlayer p = player(5, 64, 5);
        BlockPos pos = new BlockPos(0, 64, 0);
        BeaconBlockEntity beacon = beacon();
        AmbushSafeZone.BEACONS.set(false);
        BeaconBlockEntity.tick(level, pos, null, beacon);
        // Beacons are switched back on before isSafe, so the false below cannot come from the
        // setting being off at check time.
        AmbushSafeZone.BEACONS.set(true);
        assertFalse(SafeZones.isSafe(p));
        beacon.primaryPower = null;
        BeaconBlockEntity.tick(level, pos, null, beacon);
        assertFalse(SafeZones.isSafe(p));
        BeaconBlockEntity.tick(level, pos, null, beacon());
        // The zone granted at game time 0 lasts through 100 ticks and is gone after the 101st.
        ticks(100);
        assertTrue(SafeZones.isSafe(p));
        ticks(1);
        assertFalse(SafeZones.isSafe(p));
    }

    @Test
    void engageRangeComesFromTheActionUnlessAHornAlertedThePlayer() {
        ShipRecord s = ship(100, 70, 0);
        ServerPlayer p = player(0.5, 64, 0.5);
        // 150 covers the ship's distance of about 99.7, so the action's value overrides the
        // default of 48.
        s.action.addProperty("engageRange", 150);
        assertTrue(fair(s, p));
        s.action.remove("engageRange");
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.INSTRUMENT_PLAY, p));
        // The horn event alone does nothing; the player must hold a goat horn.
        assertFalse(fair(s, p)); // no horn in hand
        p.mainHand = new ItemStack(Items.GOAT_HORN);
        // With 0 seconds, playing the horn raises no alert and sends no message. p.messages is
        // still empty, because nothing has been sent to p in this test.
        AmbushSafeZone.HORN_SECONDS.set(0);
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.INSTRUMENT_PLAY, p));
        assertTrue(p.messages.isEmpty());
        AmbushSafeZone.HORN_SECONDS.set(120);
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.INSTRUMENT_PLAY, p));
        // 120 seconds at 20 ticks a second is 2400 ticks. The alert still holds after 2399 ticks
        // and ends on the 2400th.
        ticks(2399);
        assertTrue(fair(s, p));
        ticks(1);
        assertFalse(fair(s, p));
    }

    @Test
    void trackingKeepsFarTargetsAndCanBeOff() {
        ServerPlayer p = player(0.5, 64, 0.5);
        enclose(p, Blocks.STONE);
        // far is about 69.8 blocks away, beyond the 64-block sight range, so it keeps p even
        // without sight. near is about 26 blocks away, so it needs sight, and the stone box blocks
        // it.
        ShipRecord far = ship(70, 70, 0), near = ship(0.5, 90, 0.5);
        SableShipRuntimeAdapter.processFlightControls(level, far);
        assertSame(p, far.target);
        SableShipRuntimeAdapter.processFlightControls(level, near);
        assertNull(near.target);
        // A range of 0 turns sight tracking off, so near targets p again.
        AmbushSafeZone.TRACK_RANGE.set(0);
        SableShipRuntimeAdapter.processFlightControls(level, near);
        assertSame(p, near.target);
    }

    @Test
    void shipTntIgnoresSpectatorsAndFarPlayersAndCanBeOff() {
        ShipRecord s = ship(800, 150, 0);
        // The spectator is ignored and far stands 65 blocks off, so neither lets the tagged charge
        // at (800, 150, 0) explode.
        ServerPlayer watcher = player(800, 150, 0), far = player(865, 150, 0);
        watcher.spectator = true;
        fair(s, far);
        level.addFreshEntity(new PrimedTnt(level, new Vec3(800, 150, 0)));
        level.addFreshEntity(new PrimedTnt(level, new Vec3(1000, 150, 0))); // no ship near: untagged
        ticks(80);
        // The single explosion is the untagged charge at x 1000; the tagged one fizzles.
        assertEquals(1, level.explosions.size());
        level.addFreshEntity(new PrimedTnt(level, new Vec3(800, 150, 0)));
        // The charge spawned just before this was tagged while the window was still 10. Setting 0
        // both leaves the next charge untagged and lets the tagged one explode, giving 3
        // explosions.
        AmbushSafeZone.TNT_HEIGHT.set(0);
        PrimedTnt off = new PrimedTnt(level, new Vec3(800, 150, 0));
        level.addFreshEntity(off);
        assertTrue(off.getTags().isEmpty());
        ticks(80);
        assertEquals(3, level.explosions.size());
    }
}
