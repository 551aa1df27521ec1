// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util.valueproviders;

/** A whole number drawn evenly from min to max, both included (nothing here draws it). */
public class UniformInt extends IntProvider {
    private UniformInt() {
    }

    public static UniformInt of(int min, int max) {
        return new UniformInt();
    }
}
