// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat on the HUD: the messages shown to this client's player, oldest first. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }
}
