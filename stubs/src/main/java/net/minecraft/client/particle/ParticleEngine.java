// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.particle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Keeps the particle provider of each type and the live particles, which it ticks. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The sprites a particle definition (assets/<ns>/particles/<path>.json on the class path) names. */
    public SpriteSet loadSprites(Identifier particleId) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        String path = "assets/" + particleId.getNamespace() + "/particles/" + particleId.getPath() + ".json";
        // Definitions are read from the class path on each call and sprites carry only their
        // names, whereas the game loads them with its resources and stitches them into the
        // particle atlas.
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing particle definition " + path);
            }
            JsonObject def = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (def.has("textures")) {
                for (JsonElement texture : def.getAsJsonArray("textures")) {
                    sprites.add(new TextureAtlasSprite(Identifier.parse(texture.getAsString())));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Unreadable particle definition " + path, e);
        }
        return new Sprites(sprites);
    }

    /** Makes a particle with the type's provider and adds it (null when the provider makes none). */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, ClientLevel level, double x, double y, double z,
                                                              double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Identifier key = BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType());
        if (provider == null && (key == null || !key.getNamespace().equals("minecraft"))) {
            return null;
        }
        // Game types with no registered provider get a plain moving particle here instead of their
        // own particle class.
        Particle particle = provider == null ? new GameParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed)
                : provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, random);
        if (particle != null) {
            particles.add(particle);
        }
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        // Particles are kept in one list with no limit, unlike the game, which caps how many of
        // each group it keeps and drops the oldest.
        particles.removeIf(p -> !p.isAlive());
    }

    public List<Particle> getParticles() {
        return particles;
    }

    /** A particle of the game's own types (their own classes are not rebuilt here): it moves, ages and keeps its options. */
    public static final class GameParticle extends Particle {
        public final ParticleOptions options;

        GameParticle(ParticleOptions options, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                double zSpeed) {
            super(level, x, y, z, xSpeed, ySpeed, zSpeed);
            this.options = options;
        }

        @Override
        public ParticleRenderType getGroup() {
            return ParticleRenderType.SINGLE_QUADS;
        }
    }

    private record Sprites(List<TextureAtlasSprite> sprites) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            if (sprites.isEmpty()) {
                return null;
            }
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return sprites.isEmpty() ? null : sprites.get(random.nextInt(sprites.size()));
        }

        @Override
        public TextureAtlasSprite first() {
            return sprites.isEmpty() ? null : sprites.getFirst();
        }
    }
}
