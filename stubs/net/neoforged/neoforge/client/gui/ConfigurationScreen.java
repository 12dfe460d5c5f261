// Stand-in for NeoForge's ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import net.neoforged.fml.ModContainer;

public class ConfigurationScreen {
    public final ModContainer mod;

    /**
     * The parent is ignored.
     */
    public ConfigurationScreen(ModContainer mod, Object parent) { this.mod = mod; }
}
