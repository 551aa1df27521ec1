// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.Storage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** An entry of the effect HUD (DS's own next to the vanilla effects). */
public interface ClientEffectProvider {
    record ClientData(Identifier id, Identifier texture, Component name, Component effectSource) {
    }

    /** Providers shown for the local player: every entry of its storages that provides client effects. */
    static List<ClientEffectProvider> getProviders(boolean isInventory) {
        Player player = Minecraft.getInstance().player;
        List<ClientEffectProvider> providers = new ArrayList<>();
        if (player == null) {
            return providers;
        }
        for (Storage<? extends ClientEffectProvider> storage : DSDataAttachments.getStorages(player, ClientEffectProvider.class)) {
            for (ClientEffectProvider provider : storage.all()) {
                if (!provider.isHidden()) {
                    providers.add(provider);
                }
            }
        }
        return providers;
    }

    Component getDescription();

    ClientData clientData();

    int getDuration();

    int currentDuration();

    default boolean isHidden() {
        return false;
    }
}
