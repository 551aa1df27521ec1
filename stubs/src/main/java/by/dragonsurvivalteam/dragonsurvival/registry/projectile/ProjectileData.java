// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.projectile;

import net.minecraft.resources.Identifier;

/** Projectile data from data/<ns>/dragonsurvival/projectile_data; the stand-in keeps only the name. */
public record ProjectileData(GeneralData generalData) {
    public record GeneralData(Identifier name) {
    }
}
