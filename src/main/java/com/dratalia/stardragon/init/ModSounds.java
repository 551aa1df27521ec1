/*
 * Registers three star_dragon sound events: two short Morse tones and one music-disc track, each
 * resolved lazily through the deferred register.
 */
package com.dratalia.stardragon.init;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    /**
     * Each event is created with the same id as its registry name. A variable-range event can be
     * heard farther away the louder it is played.
     */
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "star_dragon");
    // 莫尔斯电码的短音和长音（可变范围衰减）
    public static final Supplier<SoundEvent> MORSE_DIT = REGISTRY.register("morse_dit", () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("star_dragon", "morse_dit")));
    public static final Supplier<SoundEvent> MORSE_DAH = REGISTRY.register("morse_dah", () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("star_dragon", "morse_dah")));

    public static final Supplier<SoundEvent> MUSIC_DISC_STAR_DRAGON = REGISTRY.register("music_disc.star_dragon", () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("star_dragon", "music_disc.star_dragon")));
}
