/*
 * Appends extra render layers to the list that StyleFactory.create returns, using the same item
 * checks as the background mixin. A dragon soul of the star_dragon species gets galaxy, stars and
 * white dust layers and then the star tooltip effect. Other items in the star_dragon namespace get
 * only the star tooltip effect.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.common.items.DragonSoulItem;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;

import com.dratalia.stardragon.client.StarTooltipEffect;

import dev.xylonity.tooltipoverhaul.client.frame.CustomFrameData;
import dev.xylonity.tooltipoverhaul.client.layer.ITooltipLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import dev.xylonity.tooltipoverhaul.client.style.StyleFactory;
import dev.xylonity.tooltipoverhaul.client.style.effect.GalaxyEffect;
import dev.xylonity.tooltipoverhaul.client.style.effect.StarsEffect;
import dev.xylonity.tooltipoverhaul.client.style.effect.WhiteDustEffect;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StyleFactory.class, remap = false)
public class StyleFactoryMixin {

    /**
     * Runs at RETURN so the factory's own layers are already built; the new layers are added in
     * place to the returned list, after the factory's own layers.
     */
    @Inject(method = "create", at = @At("RETURN"), remap = false)
    private void star_dragon$addStarEffect(TooltipContext context, CustomFrameData data, CallbackInfoReturnable<List<ITooltipLayer>> cir) {
        if (context.getStack().isEmpty()) return;

        ItemStack stack = context.getStack();
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        boolean isStarDragonItem = "star_dragon".equals(key.getNamespace());
        boolean isDragonSoul = stack.getItem() instanceof DragonSoulItem;

        if (!isStarDragonItem && !isDragonSoul) return;

        List<ITooltipLayer> layers = cir.getReturnValue();

        if (isDragonSoul) {
            DragonSoulItem soulItem = (DragonSoulItem) stack.getItem();
            ClientLevel level = Minecraft.getInstance().level;
            // Any return in this branch skips every addition, including the star tooltip effect,
            // so souls of other species and souls seen with no client level get no extra layers.
            if (level == null) return;
            ResourceKey<DragonSpecies> species = soulItem.getSpecies(stack, level.registryAccess());
            if (species == null || !"star_dragon".equals(species.identifier().getPath())) return;
            // Star dragon soul: add galaxy + stars + white dust effects
            layers.add(new GalaxyEffect());
            // The order of addition sets the order in the list: galaxy, stars, white dust, and the
            // star tooltip effect last.
            layers.add(new StarsEffect());
            layers.add(new WhiteDustEffect());
        }

        // All Star Dragon items get the tooltip animation effect
        layers.add(new StarTooltipEffect());
    }
}
