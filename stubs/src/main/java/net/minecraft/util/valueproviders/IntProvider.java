// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
