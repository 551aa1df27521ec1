// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.style;

import dev.xylonity.tooltipoverhaul.client.frame.CustomFrameData;
import dev.xylonity.tooltipoverhaul.client.layer.ITooltipLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import dev.xylonity.tooltipoverhaul.client.style.background.DefaultBackground;
import java.util.ArrayList;
import java.util.List;

public class StyleFactory {
    public List<ITooltipLayer> create(TooltipContext context, CustomFrameData data) {
        List<ITooltipLayer> layers = new ArrayList<>();
        layers.add(new DefaultBackground());
        return layers;
    }
}
