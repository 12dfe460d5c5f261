// Stand-in for Minecraft's GameEvent.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public final class GameEvent {
    public static final Holder.Reference<GameEvent> INSTRUMENT_PLAY = new Holder.Reference<>(ResourceKey.create("instrument_play"));
}
