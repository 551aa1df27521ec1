// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** The sprites of one particle type. */
public interface SpriteSet {
    /** The sprite for this point of a particle's life (the sprites play in order over the lifetime). */
    TextureAtlasSprite get(int age, int lifetime);

    TextureAtlasSprite get(RandomSource random);

    TextureAtlasSprite first();
}
