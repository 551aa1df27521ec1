/*
 * Declares the client-side visual quality config, built once in a static initializer. Every key
 * sits in one "performance" section: a low-performance toggle, a casting overlay toggle, a breath
 * constellation-link toggle, and a HIGH/MEDIUM/LOW level for each of nine effects. Callers read
 * the static values through get(). resetToDefaults writes every default back and then saves.
 * entityParticleMultiplier turns the entity-particle level into a spawn-rate factor.
 */
package com.dratalia.stardragon;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side performance / visual quality configuration.
 * Lets players trade effect fidelity for lower lag.
 */
public class StarDragonClientConfig {

    /**
     * Assigned only at the end of the static block, once every value below has been defined on the
     * builder. Its save() writes the values currently held to the config file.
     */
    public static final ModConfigSpec SPEC;

    /** Low-end / performance mode: reduces starfield layers, meteor effects, etc. */
    public static final ModConfigSpec.BooleanValue PERFORMANCE_MODE;
    /** Casting starfield screen overlay (blue edge vignette + drifting twinkling stars). */
    public static final ModConfigSpec.BooleanValue CASTING_STARFIELD_OVERLAY;

    // ---- Per-effect quality ----
    public enum EffectQuality { HIGH, MEDIUM, LOW }
    /**
     * Every quality value defaults to HIGH. Only the three boolean values have other defaults.
     */
    public static final ModConfigSpec.EnumValue<EffectQuality> LASER_QUALITY;
    public static final ModConfigSpec.EnumValue<EffectQuality> BLACK_HOLE_QUALITY;
    public static final ModConfigSpec.EnumValue<EffectQuality> METEOR_QUALITY;
    public static final ModConfigSpec.EnumValue<EffectQuality> SUPERNOVA_QUALITY;
    public static final ModConfigSpec.EnumValue<EffectQuality> STAR_CUBE_QUALITY;
    public static final ModConfigSpec.EnumValue<EffectQuality> ENTITY_PARTICLE_QUALITY;
    /** Gravity domain (gravitational field) visual quality. */
    public static final ModConfigSpec.EnumValue<EffectQuality> GRAVITY_DOMAIN_QUALITY;
    /** Stardust armor ring quality. */
    public static final ModConfigSpec.EnumValue<EffectQuality> STARDUST_ARMOR_QUALITY;
    /** Dragon breath particle quality. */
    public static final ModConfigSpec.EnumValue<EffectQuality> STELLAR_BREATH_QUALITY;
    /** Stellar breath constellation links toggle. */
    public static final ModConfigSpec.BooleanValue STELLAR_BREATH_LINK;

    static {
        // The builder is local to the static block. Each define call adds a key under the path
        // that is pushed at the time.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Puts every key below into the performance section, so a key is stored as, for example,
        // performance.laserQuality. The pop before build closes the section.
        b.push("performance");
        // Defaults to false, so full-quality visuals are on unless the player opts in.
        PERFORMANCE_MODE = b
                .comment("Low-end/performance mode: reduces starfield layers, meteor shower effects and other expensive client visuals.")
                .define("lowPerformanceMode", false);
        LASER_QUALITY = b
                .comment("Star Laser visual quality. HIGH = full effects, MEDIUM = no spirals/shockwaves/pulses, LOW = core beam only.")
                .defineEnum("laserQuality", EffectQuality.HIGH);
        BLACK_HOLE_QUALITY = b
                .comment("Black Hole visual quality. HIGH = lensing + disk + sucked blocks, MEDIUM = no accretion disk, LOW = event horizon only.")
                .defineEnum("blackHoleQuality", EffectQuality.HIGH);
        METEOR_QUALITY = b
                .comment("Meteor Shower visual quality. Controls client-side meteor/target rendering density, not server meteor count.")
                .defineEnum("meteorQuality", EffectQuality.HIGH);
        SUPERNOVA_QUALITY = b
                .comment("Supernova visual quality. Reduces client-side particle rendering; server damage and particle count are unchanged.")
                .defineEnum("supernovaQuality", EffectQuality.HIGH);
        STAR_CUBE_QUALITY = b
                .comment("Star Cube sparkle quality. Controls the star sparkles rendered on star cube block entities.")
                .defineEnum("starCubeQuality", EffectQuality.HIGH);
        ENTITY_PARTICLE_QUALITY = b
                .comment("Entity particle quality (Cancer domain / Gemini phantom). Reduces client-side particle spawn rates.")
                .defineEnum("entityParticleQuality", EffectQuality.HIGH);
        GRAVITY_DOMAIN_QUALITY = b
                .comment("Gravity Domain (gravitational field) visual quality.")
                .defineEnum("gravityDomainQuality", EffectQuality.HIGH);
        STARDUST_ARMOR_QUALITY = b
                .comment("Stardust Armor ring quality. HIGH = 64 ring segments, MEDIUM = 40, LOW = 24.")
                .defineEnum("stardustArmorQuality", EffectQuality.HIGH);
        // Unlike performance mode, this defaults to true, so the overlay shows unless it is turned
        // off.
        CASTING_STARFIELD_OVERLAY = b
                .comment("Casting starfield screen overlay for star dragons: blue edge gradient + twinkling drifting stars + constellation lines while channeling an ability.")
                .define("castingStarfieldOverlay", true);
        STELLAR_BREATH_QUALITY = b
                .comment("Stellar Breath (dragon breath) particle quality. Reduces client-side particle size and lifetime; the server-side particle count is unchanged.")
                .defineEnum("stellarBreathQuality", EffectQuality.HIGH);
        // Defaults to true. It is separate from STELLAR_BREATH_QUALITY, so links can be turned off
        // without lowering the particle quality.
        STELLAR_BREATH_LINK = b
                .comment("Stellar Breath constellation links: connect nearby core stars inside the breath with faint glowing lines.")
                .define("stellarBreathLink", true);
        // Must run before build so that the section is closed.
        b.pop();
        // SPEC is built only after every value is defined, so the spec includes every key above.
        SPEC = b.build();
    }

    /** Restore all client quality settings to defaults and save. */
    public static void resetToDefaults() {
        // Each value is set back to its own default in memory only. Nothing reaches the file until
        // the single save at the end.
        PERFORMANCE_MODE.set(PERFORMANCE_MODE.getDefault());
        LASER_QUALITY.set(LASER_QUALITY.getDefault());
        BLACK_HOLE_QUALITY.set(BLACK_HOLE_QUALITY.getDefault());
        METEOR_QUALITY.set(METEOR_QUALITY.getDefault());
        SUPERNOVA_QUALITY.set(SUPERNOVA_QUALITY.getDefault());
        STAR_CUBE_QUALITY.set(STAR_CUBE_QUALITY.getDefault());
        ENTITY_PARTICLE_QUALITY.set(ENTITY_PARTICLE_QUALITY.getDefault());
        GRAVITY_DOMAIN_QUALITY.set(GRAVITY_DOMAIN_QUALITY.getDefault());
        STARDUST_ARMOR_QUALITY.set(STARDUST_ARMOR_QUALITY.getDefault());
        CASTING_STARFIELD_OVERLAY.set(CASTING_STARFIELD_OVERLAY.getDefault());
        STELLAR_BREATH_QUALITY.set(STELLAR_BREATH_QUALITY.getDefault());
        STELLAR_BREATH_LINK.set(STELLAR_BREATH_LINK.getDefault());
        // One save covers all twelve values. A value added above also needs a set line here, or
        // this method will not reset it.
        SPEC.save();
    }

    /** Particle-spawn multiplier derived from ENTITY_PARTICLE_QUALITY. */
    public static float entityParticleMultiplier() {
        // The switch covers all three constants, so no default branch is needed. A new constant
        // would fail to compile here until it is given a case.
        return switch (ENTITY_PARTICLE_QUALITY.get()) {
            case HIGH -> 1.0f;
            // A caller that scales a count of 10 by this factor gets 6 at MEDIUM and 3 at LOW.
            case MEDIUM -> 0.6f;
            case LOW -> 0.3f;
        };
    }
}
