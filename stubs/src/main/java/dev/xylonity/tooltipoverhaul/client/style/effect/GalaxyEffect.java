// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.style.effect;

import dev.xylonity.tooltipoverhaul.client.layer.impl.EffectLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import net.minecraft.world.phys.Vec2;

public class GalaxyEffect implements EffectLayer {
    @Override
    public void render(TooltipContext context, Vec2 position) {
    }
}
