// Stand-in for NeoForge's VanillaGameEvent.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gameevent.GameEvent;

public record VanillaGameEvent(Holder<GameEvent> vanillaEvent, Entity cause) {
    public Holder<GameEvent> getVanillaEvent() { return vanillaEvent; }
    public Entity getCause() { return cause; }
}
