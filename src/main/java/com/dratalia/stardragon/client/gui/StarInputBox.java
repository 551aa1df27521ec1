/*
 * Config text field in the panel style, capped at 8 characters, whose commit callback does nothing
 * until setOnCommit replaces it and runs only when commit is called.
 */
package com.dratalia.stardragon.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class StarInputBox extends EditBox {

    private Runnable onCommit = () -> {};

    public StarInputBox(Font font, int x, int y, int width, int height) {
        super(font, x, y, width, height, Component.empty());
        this.setMaxLength(8);
        this.setBordered(true);
        this.setTextColor(0xFFEAF0FF);
        this.setTextColorUneditable(0xFF666688);
        this.setTextShadow(false);
    }

    public void setOnCommit( Runnable onCommit) {
        this.onCommit = onCommit;
    }

    /**
     * Lets a container set the hover flag directly instead of from the mouse position.
     */
    public void setHovered(boolean hovered) {
        this.isHovered = hovered;
    }

    public void commit() {
        onCommit.run();
    }
}
