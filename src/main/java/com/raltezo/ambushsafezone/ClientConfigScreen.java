package com.raltezo.ambushsafezone;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Registers NeoForge's built-in config screen; only called on the client. */
final class ClientConfigScreen {
    static void register(ModContainer container) {
        // The factory builds NeoForge's generic screen from the mod's registered config, so no
        // custom GUI is needed.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
