// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

/** The sounds of one sound event; one is picked at random by weight. */
public class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) {
        this.sounds = List.copyOf(sounds);
    }

    public Sound getSound(RandomSource random) {
        int total = sounds.stream().mapToInt(Sound::weight).sum();
        if (total <= 0) {
            return null;
        }
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.weight();
            if (pick < 0) {
                return sound;
            }
        }
        return null;
    }
}
