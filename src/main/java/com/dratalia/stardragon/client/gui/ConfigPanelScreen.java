package com.dratalia.stardragon.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Shared geometry contract for the star-field config panels.
 */
public interface ConfigPanelScreen {

    /**
     * Panel's top-left corner in screen coordinates, paired with width and height.
     */
    int getPanelX();

    int getPanelY();

    int getPanelWidth();

    int getPanelHeight();

    Component getTitleComponent();

    int getTitleY();
}
