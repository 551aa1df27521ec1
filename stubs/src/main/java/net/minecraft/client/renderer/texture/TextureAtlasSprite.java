// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A named region of a texture atlas (here each sprite spans its own 0..1 UV square). */
public class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name.toString();
    }

    public float getU0() {
        return 0F;
    }

    public float getU1() {
        return 1F;
    }

    public float getV0() {
        return 0F;
    }

    public float getV1() {
        return 1F;
    }
}
