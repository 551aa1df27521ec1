// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.client.gui.hud;

import net.minecraft.resources.Identifier;

public class DragonPenaltyHUD {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("dragonsurvival", "penalty_hud");
}
