// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;
import java.util.random.RandomGenerator;

/** A random number source; every next* method comes from {@link RandomGenerator} over nextLong. */
@FunctionalInterface
public interface RandomSource extends RandomGenerator {
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return random::nextLong;
    }
}
