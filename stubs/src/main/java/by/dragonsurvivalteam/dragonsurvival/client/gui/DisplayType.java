// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.client.gui;

import java.util.List;

public enum DisplayType {
    ;

    // Effect ids still listed when the effect HUD is hidden; the mod replaces the list with a patched copy.
    public static List<String> ALWAYS_VISIBLE = List.of();
}
