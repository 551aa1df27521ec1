// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A particle drawn as one camera-facing textured quad. */
public abstract class SingleQuadParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z,
                                 double xSpeed, double ySpeed, double zSpeed, TextureAtlasSprite sprite) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected abstract Layer getLayer();

    protected int getLightCoords(float partialTick) {
        // Always full brightness in this stub; the game reads the light at the particle's block.
        return 15728880;
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            sprite = sprites.get(age, lifetime);
        }
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    /** Whether quads of a layer are blended. */
    public record Layer(boolean translucent) {
        public static final Layer TRANSLUCENT = new Layer(true);
    }
}
