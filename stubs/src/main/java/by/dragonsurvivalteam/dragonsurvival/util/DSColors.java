// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class DSColors {
    public static MutableComponent dynamicValue(Object value) {
        return Component.literal(String.valueOf(value));
    }
}
