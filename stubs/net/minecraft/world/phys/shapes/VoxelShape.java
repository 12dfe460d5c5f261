// Stand-in for Minecraft's VoxelShape.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(false), BLOCK = new VoxelShape(true);
    private final boolean full;

    private VoxelShape(boolean full) { this.full = full; }

    /** Where the segment from-to enters this shape placed at pos, or null if it misses. */
    public Vec3 clip(Vec3 from, Vec3 to, BlockPos pos) {
        // Only empty or full-cube shapes exist here, whereas Minecraft's clip handles any shape
        // and returns a BlockHitResult.
        if (!full) return null;
        double[] a = { from.x, from.y, from.z }, d = { to.x - from.x, to.y - from.y, to.z - from.z };
        int[] lo = { pos.getX(), pos.getY(), pos.getZ() };
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (a[i] < lo[i] || a[i] > lo[i] + 1) return null;
                continue;
            }
            double u = (lo[i] - a[i]) / d[i], v = (lo[i] + 1 - a[i]) / d[i];
            t0 = Math.max(t0, Math.min(u, v));
            t1 = Math.min(t1, Math.max(u, v));
        }
        return t0 <= t1 ? from.add(d[0] * t0, d[1] * t0, d[2] * t0) : null;
    }
}
