// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD; rightHeight is how far up the right-hand status bars reach. */
public class Gui {
    public int rightHeight = 39;
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
