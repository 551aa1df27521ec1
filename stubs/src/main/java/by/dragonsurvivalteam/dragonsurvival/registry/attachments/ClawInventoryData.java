// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The dragon's claw tools; an attack with a claw tool swaps it into the main hand and back. */
public class ClawInventoryData {
    private final ItemStack[] tools = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private ItemStack storedMainHand = ItemStack.EMPTY;
    private int swappedSlot = -1;

    public enum Slot {
        SWORD, PICKAXE, AXE, SHOVEL
    }

    public static ClawInventoryData getData(Player player) {
        return player.getData(DSDataAttachments.CLAW_INVENTORY.get());
    }

    public ItemStack get(Slot slot) {
        return tools[slot.ordinal()];
    }

    public void swapStart(Player player, ItemStack tool, int slot) {
        if (swappedSlot != -1) {
            return;
        }
        storedMainHand = player.getMainHandItem();
        swappedSlot = slot;
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
    }

    public void swapFinish(Player player) {
        if (swappedSlot == -1) {
            return;
        }
        tools[swappedSlot] = player.getMainHandItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, storedMainHand);
        storedMainHand = ItemStack.EMPTY;
        swappedSlot = -1;
    }
}
