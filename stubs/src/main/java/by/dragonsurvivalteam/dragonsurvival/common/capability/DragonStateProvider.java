// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.capability;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DragonStateProvider {
    public static @NotNull DragonStateHandler getData(Player player) {
        return player.getData(DSDataAttachments.DRAGON_HANDLER.get());
    }

    public static boolean isDragon(@Nullable Entity entity) {
        return entity instanceof Player player && getData(player).isDragon();
    }
}
