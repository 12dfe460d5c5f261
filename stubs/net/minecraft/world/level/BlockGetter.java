// Stand-in for Minecraft's BlockGetter.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** Visits, in order, each block the segment passes through until visit gives non-null; else miss. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visit, Function<C, T> miss) {
        // Equal endpoints still visit the start block here, whereas Minecraft returns miss without
        // visiting any block.
        double[] a = { from.x, from.y, from.z }, d = { to.x - from.x, to.y - from.y, to.z - from.z };
        double[] next = new double[3], step = new double[3];
        int[] p = new int[3], s = new int[3];
        for (int i = 0; i < 3; i++) {
            p[i] = (int) Math.floor(a[i]);
            s[i] = (int) Math.signum(d[i]);
            step[i] = s[i] == 0 ? Double.MAX_VALUE : s[i] / d[i];
            next[i] = s[i] == 0 ? Double.MAX_VALUE : (p[i] + (s[i] > 0 ? 1 : 0) - a[i]) / d[i];
        }
        while (true) {
            T hit = visit.apply(ctx, new BlockPos(p[0], p[1], p[2]));
            if (hit != null) return hit;
            int i = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[i] > 1) return miss.apply(ctx);
            p[i] += s[i];
            next[i] += step[i];
        }
    }
}
