// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {
    public final List<String> messages = new ArrayList<>();
    public ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    public boolean spectator;
    private final String name;

    public Player(Level level, String name, Vec3 pos) { super(level, pos); this.name = name; }

    public Component getName() { return Component.literal(name); }
    public Vec3 getEyePosition() { return position().add(0, 1.62, 0); }
    public boolean isSpectator() { return spectator; }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }

    public void sendSystemMessage(Component c) { show("chat", c); }
    public void displayClientMessage(Component c, boolean actionBar) { show(actionBar ? "action bar" : "chat", c); }

    /**
     * Records the text and prints it to standard output, whereas a Minecraft server player has it
     * sent to its client.
     */
    private void show(String where, Component c) {
        messages.add(c.getString());
        System.out.println("[" + where + " to " + name + "] " + c.getString());
    }
}
