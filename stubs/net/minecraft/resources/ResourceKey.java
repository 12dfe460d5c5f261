// Stand-in for Minecraft's ResourceKey.
package net.minecraft.resources;

/**
 * Holds no registry name, unlike Minecraft's ResourceKey.
 */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(String id) { return new ResourceKey<>(ResourceLocation.parse(id)); }
}
