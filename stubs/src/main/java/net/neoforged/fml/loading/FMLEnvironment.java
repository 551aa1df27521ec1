// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    // Set by the launcher before the mod is constructed.
    public static void setDist(Dist value) {
        dist = value;
    }
}
