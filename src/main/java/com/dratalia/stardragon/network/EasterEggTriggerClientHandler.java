/*
 * Loads the easter-egg config and opens the easter-egg screen with it; if loading returns null, no
 * screen is shown.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.gui.EasterEggScreen;
import com.dratalia.stardragon.easteregg.EasterEggConfig;

import net.minecraft.client.Minecraft;

public class EasterEggTriggerClientHandler {

    public static void handle() {
        EasterEggConfig config = EasterEggConfig.load();
        if (config == null) return;
        Minecraft.getInstance().setScreen(new EasterEggScreen(config));
    }
}
