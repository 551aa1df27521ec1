// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.client.renderer.CardinalLighting;

/** The client's copy of a dimension; particles added here go to the client's particle engine. */
public class ClientLevel extends Level {
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, this, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /**
     * Every position gives the same biome here, unlike the game, which looks up the biome stored
     * at that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
