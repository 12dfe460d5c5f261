// Stand-in for Sable's ServerSubLevel.
package dev.ryanhcode.sable.sublevel;

public record ServerSubLevel(ServerSubLevel.Bounds boundingBox) {
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {}
}
