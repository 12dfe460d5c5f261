package com.raltezo.ambushsafezone;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Loads the mod, mixins woven, on a client before any test class loads. */
public class LoadMod implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        // Set before load, so loading sees a client.
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            FMLLoader.load();
        } catch (Exception e) {
            // Rethrown unchecked because this listener method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
