// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty.DragonPenalty;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A species as loaded from data/<ns>/dragonsurvival/dragon_species/<path>.json (textures and colours are not kept). */
public class DragonSpecies {
    public static final ResourceKey<Registry<DragonSpecies>> REGISTRY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("dragonsurvival", "dragon_species"));

    private final HolderSet<DragonAbility> abilities;
    private final HolderSet<DragonPenalty> penalties;
    private final double startingGrowth;
    private final ManaHandling manaHandling;

    public DragonSpecies(HolderSet<DragonAbility> abilities, HolderSet<DragonPenalty> penalties, double startingGrowth, ManaHandling manaHandling) {
        this.abilities = abilities;
        this.penalties = penalties;
        this.startingGrowth = startingGrowth;
        this.manaHandling = manaHandling;
    }

    public HolderSet<DragonAbility> abilities() {
        return abilities;
    }

    public HolderSet<DragonPenalty> penalties() {
        return penalties;
    }

    public double startingGrowth() {
        return startingGrowth;
    }

    public ManaHandling manaHandling() {
        return manaHandling;
    }

    public record ManaHandling(float manaPerLevel, float maxManaFromLevels) {
        public static final ManaHandling DEFAULT = new ManaHandling(0.25f, 9);
    }
}
