// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** No path finding here: mobs move by the motion their goals set, so a navigation never has a path. */
public class PathNavigation {
    public PathNavigation(Mob mob, Level level) {
    }

    public void stop() {
    }
}
