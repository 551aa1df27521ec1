// Stand-in for Minecraft (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Input kinds and keys; nothing here reads a real device. */
public class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}
