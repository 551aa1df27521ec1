package com.dratalia.stardragon.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Helpers for using the curtain transition when navigating between Mod Config screens.
 */
public final class ConfigTransitions {

    private ConfigTransitions() {
    }

    /** Switch from {@code from} to {@code to} through a curtain transition. */
    public static void switchTo(Screen from, Screen to) {
        Minecraft mc = Minecraft.getInstance();
        // A null source stops the switch. A null target is still passed to the transition.
        if (from == null || mc == null) return;
        mc.setScreen(new CurtainTransition(from, to));
    }
}
