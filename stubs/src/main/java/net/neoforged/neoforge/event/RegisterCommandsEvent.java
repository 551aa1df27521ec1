// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

// Posted when the server sets up its commands (the mod adds none).
public class RegisterCommandsEvent extends Event {
    public RegisterCommandsEvent() {
    }
}
