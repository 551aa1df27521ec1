// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.util;

public class Functions {
    public static double ticksToSeconds(int ticks) {
        return ticks / 20.0;
    }
}
