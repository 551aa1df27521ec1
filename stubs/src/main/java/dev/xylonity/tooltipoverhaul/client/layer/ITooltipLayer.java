// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.layer;

import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import net.minecraft.world.phys.Vec2;

public interface ITooltipLayer {
    void render(TooltipContext context, Vec2 position);
}
