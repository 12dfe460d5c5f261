package com.raltezo.ambushsafezone;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Marker state + shared helpers. One place decides "is this player safe". */
public final class SafeZones extends SavedData {
    private static final String ID = "ambush_safezone";
    /**
     * Positions are stored packed by BlockPos.asLong and unpacked with BlockPos.of.
     */
    private final Set<Long> markers = new HashSet<>();

    public static SafeZones get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(SafeZones::new, SafeZones::load, null), ID);
    }

    private static SafeZones load(CompoundTag tag, HolderLookup.Provider lookup) {
        SafeZones z = new SafeZones();
        for (long v : tag.getLongArray("markers")) z.markers.add(v);
        return z;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putLongArray("markers", markers.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /**
     * The data is marked dirty only when the set actually changed, so duplicate adds and removes
     * of absent positions cost nothing.
     */
    boolean add(BlockPos p) { boolean c = markers.add(p.asLong()); if (c) setDirty(); return c; }
    boolean remove(BlockPos p) { boolean c = markers.remove(p.asLong()); if (c) setDirty(); return c; }
    int size() { return markers.size(); }

    static boolean isMarker(BlockState s) {
        // The block id is resolved from config on every call, so a change to MARKER applies
        // without a reload.
        return s.is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(AmbushSafeZone.MARKER.get())));
    }

    /** First marker found within RADIUS of the player, pruning broken ones. null if none. */
    static BlockPos markerFor(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        SafeZones z = get(level);
        if (z.markers.isEmpty()) return null;
        // The squared radius is compared with squared distance, so no square root is taken. A
        // radius of 16 gives 256.
        double r2 = Math.pow(AmbushSafeZone.RADIUS.get(), 2);
        for (Iterator<Long> it = z.markers.iterator(); it.hasNext();) {
            BlockPos m = BlockPos.of(it.next());
            if (m.distToCenterSqr(p.position()) > r2) continue;
            // Unloaded chunk: trust the marker rather than prune it on a guess.
            LevelChunk chunk = level.getChunkSource().getChunkNow(m.getX() >> 4, m.getZ() >> 4);
            if (chunk == null || isMarker(chunk.getBlockState(m))) return m;
            // Removing through the iterator is what allows pruning during the loop. setDirty makes
            // the pruned set get saved.
            it.remove(); // block broken
            z.setDirty();
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Beacon pulses.

    private static final Map<UUID, Long> beaconHits = new ConcurrentHashMap<>();

    public static void beaconPulse(Level level, BlockPos pos, int levels) {
        if (level.isClientSide || !AmbushSafeZone.BEACONS.get()) return;
        // The reach is levels*10 + 10 blocks, so a level 1 beacon reaches 20 and level 4 reaches
        // 50. The box is then stretched upward by the full world height.
        AABB box = new AABB(pos).inflate(levels * 10 + 10).expandTowards(0, level.getHeight(), 0);
        long now = level.getGameTime();
        for (Player p : level.getEntitiesOfClass(Player.class, box)) beaconHits.put(p.getUUID(), now);
    }

    /** True if a beacon pulse reached the player recently (within 5 s). */
    static boolean inBeaconRange(ServerPlayer p) {
        if (!AmbushSafeZone.BEACONS.get()) return false;
        Long t = beaconHits.get(p.getUUID());
        // The window is 100 ticks, which is 5 seconds at 20 ticks per second.
        return t != null && p.serverLevel().getGameTime() - t <= 100;
    }

    // ------------------------------------------------------------------
    // Horn alerts. A blown horn marks the player as alerted for HORN_SECONDS.

    private static final Map<UUID, Long> hornAlerts = new ConcurrentHashMap<>();

    static void hornBlown(ServerPlayer p) {
        // This stores the end tick, not the start. For example, 30 seconds gives now + 600. The
        // 20L keeps the multiplication in long.
        hornAlerts.put(p.getUUID(),
            p.serverLevel().getGameTime() + AmbushSafeZone.HORN_SECONDS.get() * 20L);
    }

    /** Is this player currently alerted by a horn? */
    public static boolean hornAlerted(ServerPlayer p) {
        if (p == null) return false;
        Long end = hornAlerts.get(p.getUUID());
        // The comparison is strict, so the alert has ended on the end tick itself.
        return end != null && p.serverLevel().getGameTime() < end;
    }

    // ------------------------------------------------------------------
    // Line of sight.
    //
    // Resolve the ship's world position from Ambush's own record helpers, then
    // ray-trace ship -> player eye. Any solid, occluding block in the way = not
    // seen.

    // (level, shipRecord) -> ship world position.
    private static final Method SHIP_ORIGIN  = adapterMethod("shipOrigin", Vec3.class);
    // (level, shipRecord) -> sub-level carrying .boundingBox(), for sight rays.
    private static final Method FIND_OWNED    = adapterMethod("findOwned", null);

    /**
     * This returns the first declared method with the right name, exactly two parameters and a
     * matching return type when one is given. Any lookup failure, including a missing class, gives
     * null, and the feature that depends on it degrades.
     */
    private static Method adapterMethod(String name, Class<?> returns) {
        try {
            for (Method m : Class.forName("com.tiyunsol.ambush.SableShipRuntimeAdapter").getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == 2
                        && (returns == null || m.getReturnType() == returns)) {
                    m.setAccessible(true);
                    return m;
                }
        } catch (Throwable ignored) {}
        AmbushSafeZone.LOG.warn("[ambush_safezone] Ambush {} not found - line-of-sight check degraded", name);
        return null;
    }

    static boolean sightCheckAvailable() {
        return SHIP_ORIGIN != null;
    }

    // Per ship record: [gameTick, playerUuidHash, seen]
    private static final Map<Integer, long[]> sightCache = new HashMap<>();
    private static final int SIGHT_CACHE_TICKS = 10; // how long a cached result stays valid
    /**
     * Starting at half of Long.MIN_VALUE makes the first block get logged, because now minus this
     * value stays positive. A full Long.MIN_VALUE would overflow to a negative difference.
     */
    private static long lastBlockedLog = Long.MIN_VALUE / 2;
    private static final int TRACK_GRACE_TICKS = 200;

    /**
     * Can the ship's block mass see this player? Reflection-guarded; any failure
     * says "yes" so the gate never starts eating things it shouldn't.
     */
    public static boolean canSee(ServerLevel level, Object shipRecord, ServerPlayer p) {
        // The check fails open. It always counts as seen when there is no player, the check is
        // turned off, or the ship-position method is unavailable.
        if (p == null || !AmbushSafeZone.LINE_OF_SIGHT.get() || SHIP_ORIGIN == null) return true;
        long now = level.getGameTime();
        int key = System.identityHashCode(shipRecord);
        long[] hit = sightCache.get(key);
        // The cache is keyed by the ship record's identity hash and holds only one player. A
        // different player or an entry 10 or more ticks old falls through to a fresh ray trace,
        // and that result overwrites the entry.
        if (hit != null && now - hit[0] < SIGHT_CACHE_TICKS && hit[1] == p.getUUID().hashCode())
            return hit[2] == 1;

        Vec3 ship;
        try {
            ship = (Vec3) SHIP_ORIGIN.invoke(null, level, shipRecord);
        } catch (Throwable t) {
            return true; // fail open
        }
        if (ship == null) return true;

        // Seen as soon as any ray origin reaches the eye unobstructed.
        Vec3 eye = p.getEyePosition();
        BlockPos wall = null;
        boolean seen = false;
        for (Vec3 from : sightPoints(level, shipRecord, ship)) {
            wall = firstWall(level, from, eye);
            if (wall == null) { seen = true; break; }
        }

        if (sightCache.size() > 512) sightCache.clear();
        sightCache.put(key, new long[] { now, p.getUUID().hashCode(), seen ? 1 : 0 });
        if (seen) return true;

        // wall is non-null here because seen is false only when the last firstWall call returned a
        // block, and sightPoints always returns at least three points.
        String what = level.getBlockState(wall).getBlock().getName().getString()
                + " at " + wall.toShortString();
        // This throttle is shared by every ship and player, so at most one log line is written per
        // 200 ticks.
        if (now - lastBlockedLog >= TRACK_GRACE_TICKS) {
            lastBlockedLog = now;
            AmbushSafeZone.LOG.info(
                "[ambush_safezone] line of sight blocked: ship near {} -> {} (first wall: {})",
                BlockPos.containing(ship).toShortString(), p.getName().getString(), what);
        }
        if (debugPlayers.contains(p.getUUID())) {
            p.displayClientMessage(Component.literal(
                "§eShip at " + BlockPos.containing(ship).toShortString()
                    + " can't see you - blocked by " + what), true);
        }
        return false;
    }

    /**
     * Ray origins for canSee: points above Ambush's ship position, plus the
     * top-center and corner points (top and center rows) of the ship's bounds,
     * pulled in by half a block.
     */
    private static List<Vec3> sightPoints(ServerLevel level, Object shipRecord, Vec3 origin) {
        ArrayList<Vec3> pts = new ArrayList<>();
        pts.add(origin.add(0, 3.0, 0));
        pts.add(origin.add(0, 1.5, 0));
        pts.add(origin);            // raw ship position fallback
        try {
            double[] b = shipBounds(level, shipRecord);
            if (b == null) return pts;
            double x0 = b[0] + 0.5, y0 = b[1] + 0.5, z0 = b[2] + 0.5;
            double x1 = b[3] - 0.5, y1 = b[4] - 0.5, z1 = b[5] - 0.5;
            // Pulling in half a block per side leaves nothing when an axis is under one block
            // thick. In that case only the origin-based points are used.
            if (x0 > x1 || y0 > y1 || z0 > z1) return pts;
            double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, cz = (z0 + z1) / 2;
            // Index 0 puts the top-center point ahead of the three origin-based points. It is
            // tried first, and the loop in canSee stops at the first clear ray.
            pts.add(0, new Vec3(cx, y1, cz)); // top-center becomes first candidate
            // top + center rows, not bottom
            for (double y : new double[] { y1, cy})
                for (double x : new double[] { x0, x1 })
                    for (double z : new double[] { z0, z1 })
                        pts.add(new Vec3(x, y, z));
        } catch (Throwable ignored) {
        }
        return pts;
    }

    /** Ship world-space bounds via findOwned(level, shipRecord).boundingBox(), or null. */
    private static double[] shipBounds(ServerLevel level, Object shipRecord) throws Exception {
        Object sub = FIND_OWNED == null ? null : FIND_OWNED.invoke(null, level, shipRecord);
        if (sub == null) return null;
        // bounds are read by reflection on whatever object is returned. Exceptions propagate, and
        // both callers catch them.
        Object bb = sub.getClass().getMethod("boundingBox").invoke(sub);
        double[] b = new double[6];
        String[] n = { "minX", "minY", "minZ", "maxX", "maxY", "maxZ" };
        for (int i = 0; i < 6; i++)
            b[i] = ((Number) bb.getClass().getMethod(n[i]).invoke(bb)).doubleValue();
        return b;
    }

    // ------------------------------------------------------------------
    // Ship tracking. Ambush's operational target is kept while the ship can see
    // it, kept for a grace window after losing sight, and dropped otherwise.

    private static final Map<Long, Long> lastSeen = new ConcurrentHashMap<>();
    private static final Method OPERATIONAL_TARGET = targetMethod();
    public static final String BOMB_TAG = "ambush_safezone_bomb";

    private static Method targetMethod() {
        try {
            for (Method m : Class.forName("com.tiyunsol.ambush.SableShipRuntimeAdapter").getDeclaredMethods())
                if (m.getName().equals("operationalTarget") && m.getParameterCount() == 4) {
                    m.setAccessible(true);
                    return m;
                }
        } catch (Throwable ignored) {}
        AmbushSafeZone.LOG.warn("[ambush_safezone] Ambush operationalTarget not found - sight-based tracking disabled");
        return null;
    }

    static boolean trackingAvailable() { return OPERATIONAL_TARGET != null && SHIP_ORIGIN != null; }

    /**
     * Target for the tracker hooks: null drops the target, a player keeps it.
     * TRACK_RANGE 0 never drops; beyond TRACK_RANGE (XZ) the target is kept.
     */
    public static ServerPlayer trackTarget(ServerLevel level, Object record, Object subLevel, double range)
            throws Exception {
        // Call this only when trackingAvailable() is true. This invoke sits outside the try, so
        // any failure here reaches the caller.
        ServerPlayer p = (ServerPlayer) OPERATIONAL_TARGET.invoke(null, level, record, subLevel, range);
        int close = AmbushSafeZone.TRACK_RANGE.get();
        if (p == null || close == 0) return p;
        try {
            Vec3 ship = (Vec3) SHIP_ORIGIN.invoke(null, level, record);
            if (ship == null) return p;
            double dx = ship.x - p.getX(), dz = ship.z - p.getZ();
            // The check uses squared XZ distance. For example, TRACK_RANGE 48 compares against
            // 2304.
            if (dx * dx + dz * dz > (double) close * close) return p; // far: plain tracking
            // Key combines the ship record's identity hash and the player's UUID hash.
            long key = ((long) System.identityHashCode(record) << 32) ^ p.getUUID().hashCode();
            long now = level.getGameTime();
            if (canSee(level, record, p)) { lastSeen.put(key, now); return p; }
            Long t = lastSeen.get(key);
            // The map is cleared after t was read, so this call still honours the grace window.
            // Later calls start from empty.
            if (lastSeen.size() > 1024) lastSeen.clear();
            // A player kept out of sight for more than 200 ticks (10 s at 20 ticks per second) is
            // dropped. A pair that was never seen is dropped at once.
            return t != null && now - t <= TRACK_GRACE_TICKS ? p : null;
        } catch (Throwable ignored) { return p; }
    }

    // ------------------------------------------------------------------
    // Ship TNT. Ship bounds are cached so charges can be matched against live
    // ships, and a charge only explodes when a player is near its height.

    /** Per ship record: [bounds AABB, sample tick, dimension]. */
    private static final Map<Integer, Object[]> shipBoxes = new ConcurrentHashMap<>();
    private static long lastFizzleLog = Long.MIN_VALUE / 2;

    /** Refresh the cached bounds for a ship (at most once per 20 ticks). */
    public static void noteShip(ServerLevel level, Object record) {
        // When TNT_HEIGHT is 0, bombMayExplode always returns true, so nothing needs caching.
        if (record == null || FIND_OWNED == null || AmbushSafeZone.TNT_HEIGHT.get() == 0) return;
        long now = level.getGameTime();
        Object[] old = shipBoxes.get(System.identityHashCode(record));
        // Each ship is sampled at most once per 20 ticks.
        if (old != null && now - (Long) old[1] < 20) return;
        try {
            double[] b = shipBounds(level, record);
            if (b != null)
                shipBoxes.put(System.identityHashCode(record),
                    new Object[]{ new AABB(b[0], b[1], b[2], b[3], b[4], b[5]), now, level.dimension() });
        } catch (Throwable ignored) {}
        // Stale entries older than 200 ticks are pruned only once the map grows past 256.
        if (shipBoxes.size() > 256) shipBoxes.values().removeIf(v -> now - (Long) v[1] > 200);
    }

    /** Is a point within 3 blocks of any recently cached ship in this dimension? */
    public static boolean nearAmbushShip(ServerLevel level, Vec3 pos) {
        long now = level.getGameTime();
        for (Object[] v : shipBoxes.values())
            if (v[2] == level.dimension() && now - (Long) v[1] <= 100
                    && ((AABB) v[0]).inflate(3).contains(pos)) return true;
        return false;
    }

    /**
     * Ship TNT goes off only near an eligible player: not spectating, within 64
     * XZ, within TNT_HEIGHT Y (0 = always). Otherwise it fizzles.
     */
    public static boolean bombMayExplode(ServerLevel level, Vec3 pos) {
        int window = AmbushSafeZone.TNT_HEIGHT.get();
        if (window == 0) return true;
        for (ServerPlayer p : level.players()) {
            double dx = p.getX() - pos.x, dz = p.getZ() - pos.z;
            // The 64-block XZ limit is compared squared, against 4096.
            if (!p.isSpectator() && dx * dx + dz * dz <= 64.0 * 64.0
                    && Math.abs(p.getY() - pos.y) <= window) return true;
        }
        long now = level.getGameTime();
        if (now - lastFizzleLog >= TRACK_GRACE_TICKS) {
            lastFizzleLog = now;
            AmbushSafeZone.LOG.info("[ambush_safezone] ship TNT fizzled at {} - no player within {} blocks of its height",
                BlockPos.containing(pos).toShortString(), window);
        }
        return false;
    }

    /**
     * First occluding block (or leaves) between two points whose shape the ray
     * actually clips. Blocks in unloaded chunks count as not solid.
     */
    private static BlockPos firstWall(ServerLevel level, Vec3 from, Vec3 eye) {
        // traverseBlocks stops at the first non-null result. The final lambda returns null when
        // nothing was hit, which means a clear line.
        return BlockGetter.traverseBlocks(from, eye, level, (lvl, pos) -> {
            LevelChunk chunk = lvl.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) return null;
            BlockState s = chunk.getBlockState(pos);
            boolean solid = s.canOcclude() || s.is(BlockTags.LEAVES);
            // Testing the ray against the block's own shape means a slab or similar partial block
            // blocks sight only if the ray actually crosses it. immutable() is needed because the
            // traversal passes a reused position.
            return solid && s.getShape(lvl, pos).clip(from, eye, pos) != null ? pos.immutable() : null;
        }, lvl -> null);
    }

    /** Players receiving line-of-sight debug messages. */
    static final Set<UUID> debugPlayers = ConcurrentHashMap.newKeySet();

    // ------------------------------------------------------------------
    // The one policy.

    public static boolean isSafe(ServerPlayer p) {
        // The beacon check runs first because it is a map lookup. markerFor scans the markers and
        // may prune them.
        return p != null && (inBeaconRange(p) || markerFor(p) != null);
    }

    static boolean hookActive(String cls, String handler) {
        try {
            for (Method m : Class.forName(cls).getDeclaredMethods())
                if (m.getName().contains(handler)) return true;
            return false;
        } catch (Throwable t) { return false; }
    }

    // Checks whether an injected handler method is present on the target class.
    static boolean cannonHookActive() {
        return hookActive("com.tiyunsol.ambush.SableShipRuntimeAdapter",
            "ambushSafezoneGate");
    }

    static boolean beaconHookActive() {
        return hookActive("net.minecraft.world.level.block.entity.BeaconBlockEntity",
            "ambushSafezoneBeacon");
    }
}
