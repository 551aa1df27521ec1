// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.style.background;

import dev.xylonity.tooltipoverhaul.client.layer.ITooltipLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import net.minecraft.world.phys.Vec2;

public class DefaultBackground implements ITooltipLayer {
    @Override
    public void render(TooltipContext context, Vec2 position) {
    }
}
