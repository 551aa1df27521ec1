// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.handlers.magic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.DSEffects;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import net.minecraft.world.entity.player.Player;

/** Mana: a base amount plus what the experience level adds (species mana_handling), minus reserved costs. */
public class ManaHandler {
    public static final float BASE_MANA = 10;
    /** Mana regained per tick while not casting (one point a second). */
    public static final float REGENERATION = 0.05f;

    public static float getRawMaxMana(Player player) {
        DragonStateHandler handler = DragonStateProvider.getData(player);
        DragonSpecies.ManaHandling handling = handler.species() != null ? handler.species().value().manaHandling() : DragonSpecies.ManaHandling.DEFAULT;
        return BASE_MANA + Math.min(handling.maxManaFromLevels(), player.experienceLevel * handling.manaPerLevel());
    }

    public static float getMaxMana(Player player) {
        float reserved = 0;
        for (DragonAbilityInstance instance : MagicData.getData(player).getAbilities().values()) {
            if (instance.isActive()) {
                reserved += instance.reservedCost();
            }
        }
        return Math.max(0, getRawMaxMana(player) - reserved);
    }

    public static boolean hasEnoughMana(Player player, float cost) {
        return cost <= 0 || isFree(player) || MagicData.getData(player).getCurrentMana() >= cost;
    }

    public static void consumeMana(Player player, float cost) {
        if (cost <= 0 || isFree(player)) {
            return;
        }
        MagicData data = MagicData.getData(player);
        data.setCurrentMana(data.getCurrentMana() - cost);
    }

    public static void replenishMana(Player player, float amount) {
        MagicData data = MagicData.getData(player);
        data.setCurrentMana(Math.min(getMaxMana(player), data.getCurrentMana() + amount));
    }

    public static void regenerate(Player player) {
        MagicData data = MagicData.getData(player);
        float max = getMaxMana(player);
        data.setCurrentMana(Math.min(max, data.getCurrentMana() + REGENERATION));
    }

    private static boolean isFree(Player player) {
        return player.hasInfiniteMaterials() || player.hasEffect(DSEffects.SOURCE_OF_MAGIC);
    }
}
