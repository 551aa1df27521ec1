/*
 * Wraps a sound id in a non-looping, non-attenuated sound that plays relative to the listener at
 * offset zero. The constructor resolves the id through the sound manager once and picks one sound
 * variant with a fresh random source. It caches both results, so later getSound and resolve calls
 * return the same picks. The reported identifier gets a nanoTime suffix, so instances made for the
 * same sound report different identifiers.
 */
package com.dratalia.stardragon.client;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class UniqueSoundInstance implements SoundInstance {

    private final Identifier uniqueId;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final Sound sound;
    private final WeighedSoundEvents resolvedEvents;

    /**
     * True when the id resolved to no events, or when the events yielded no sound; getSound then
     * returns null.
     */
    private final boolean isNullSound;

    public UniqueSoundInstance(Identifier realSoundId, SoundSource source, float volume, float pitch,
                               SoundManager manager) {
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;

        // Resolution happens only here; the manager passed later to resolve is ignored, and the
        // cached events are returned.
        this.resolvedEvents = manager.getSoundEvent(realSoundId);
        if (resolvedEvents != null) {
            this.sound = resolvedEvents.getSound(RandomSource.create());
            this.isNullSound = (sound == null);
        } else {
            this.sound = null;
            this.isNullSound = true;
        }

        // For an id with path "x/y" and a nanoTime reading of 1234, the identifier becomes
        // "x/y/1234" in the same namespace. Only the reported identifier changes; the played sound
        // still comes from realSoundId.
        this.uniqueId = Identifier.fromNamespaceAndPath(
                realSoundId.getNamespace(),
                realSoundId.getPath() + "/" + System.nanoTime()
        );
    }

    @Override
    public Identifier getIdentifier() {
        return uniqueId;
    }

    @Override
    public Sound getSound() {
        return isNullSound ? null : sound;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        return resolvedEvents;
    }

    @Override
    public SoundSource getSource() { return source; }

    @Override
    public boolean isLooping() { return false; }

    @Override
    public boolean isRelative() { return true; }

    @Override
    public int getDelay() { return 0; }

    @Override
    public float getVolume() { return volume; }

    @Override
    public float getPitch() { return pitch; }

    @Override
    public double getX() { return 0.0; }

    @Override
    public double getY() { return 0.0; }

    @Override
    public double getZ() { return 0.0; }

    @Override
    public Attenuation getAttenuation() { return Attenuation.NONE; }
}
