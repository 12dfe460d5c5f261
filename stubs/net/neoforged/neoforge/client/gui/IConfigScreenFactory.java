// Stand-in for NeoForge's IConfigScreenFactory; screens are plain Objects here.
package net.neoforged.neoforge.client.gui;

import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Object createScreen(ModContainer container, Object parent);
}
