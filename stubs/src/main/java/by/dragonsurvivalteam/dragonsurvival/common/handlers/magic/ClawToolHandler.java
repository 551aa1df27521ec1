// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.handlers.magic;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.ClawInventoryData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ClawToolHandler {
    /** The sword in a dragon's claw slot, EMPTY if none. */
    public static ItemStack getDragonSword(LivingEntity entity) {
        if (entity instanceof Player player && DragonStateProvider.isDragon(player)) {
            return ClawInventoryData.getData(player).get(ClawInventoryData.Slot.SWORD);
        }
        return ItemStack.EMPTY;
    }
}
