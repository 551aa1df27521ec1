/*
 * Checks the mod's two optional integrations. The first test runs JEI over the mod's classes and
 * inspects the star conversion category, its recipes and one recipe's slot layout. The second
 * builds a Tooltip Overhaul tooltip by hand. renderTooltip calls StyleFactory.create and passes
 * the result to the mod's return injection through call. It then renders each layer, first giving
 * every default background the mod's head injection and skipping that layer when the injection
 * cancels.
 */
package com.dratalia.stardragon.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.client.StarTooltipEffect;
import com.dratalia.stardragon.init.StarDragonModItems;
import com.dratalia.stardragon.integration.jei.StarConversionRecipe;
import com.dratalia.stardragon.integration.jei.StarConversionRecipeCategory;
import com.dratalia.stardragon.mixin.DefaultBackgroundMixin;
import com.dratalia.stardragon.mixin.StyleFactoryMixin;
import dev.xylonity.tooltipoverhaul.client.frame.CustomFrameData;
import dev.xylonity.tooltipoverhaul.client.layer.ITooltipLayer;
import dev.xylonity.tooltipoverhaul.client.render.TooltipContext;
import dev.xylonity.tooltipoverhaul.client.style.StyleFactory;
import dev.xylonity.tooltipoverhaul.client.style.background.DefaultBackground;
import java.lang.reflect.Method;
import java.util.List;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec2;
import net.neoforged.fml.launch.JeiStandInRuntime;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class JeiAndTooltipOverhaulTest {
    /** J46: what JEI does with the mod's @JeiPlugin once the client has joined (the launcher runs this with `jei` present). */
    @Test
    void jeiShowsTheStarConversionRecipes() {
        // Runs JEI's plugin handling over the mod's classes in the shared game; the result holds
        // categories and recipes keyed by recipe type, and slot layouts keyed by recipe.
        JeiStandInRuntime jei = JeiStandInRuntime.run(GameTestSupport.game().modClasses);
        assertEquals("Star Conversion", jei.categories.get(StarConversionRecipeCategory.RECIPE_TYPE).getTitle().getString());
        List<Object> recipes = jei.recipes.get(StarConversionRecipeCategory.RECIPE_TYPE);
        assertEquals(17, recipes.size());
        // Finds the recipe whose output is the star potato; orElseThrow fails the test if none is
        // registered.
        StarConversionRecipe potato = (StarConversionRecipe) recipes.stream()
                .filter(r -> ((StarConversionRecipe) r).output().getItem() == StarDragonModItems.STAR_POTATO.get()).findFirst().orElseThrow();
        List<JeiStandInRuntime.Slot> slots = jei.layouts.get(potato);
        assertEquals(2, slots.size());
        // Slot 0 is the input and lists raw and baked potato in that order; slot 1 is the output.
        assertEquals(RecipeIngredientRole.INPUT, slots.get(0).role());
        assertEquals(List.of(Items.POTATO, Items.BAKED_POTATO), slots.get(0).stacks().stream().map(ItemStack::getItem).toList());
        assertEquals(RecipeIngredientRole.OUTPUT, slots.get(1).role());
        assertEquals(StarDragonModItems.STAR_POTATO.get(), slots.get(1).stacks().getFirst().getItem());
        // 18 is the width of a JEI item slot, so the output slot starts at or past the input
        // slot's right edge.
        assertTrue(slots.get(0).x() + 18 <= slots.get(1).x(), "output right of the input");
    }

    /** Renders a tooltip as Tooltip Overhaul does, with the mod's two injections called where Mixin puts them. */
    private static boolean[] renderTooltip(ItemStack stack, List<ITooltipLayer> out) throws Exception {
        TooltipContext context = new TooltipContext(stack, new GuiGraphics(), new Vec2(80, 30), 4, 4);
        CustomFrameData frame = new CustomFrameData();
        // The factory's layer list becomes the return value the mod's handler receives, as Mixin
        // wraps a result at the method's return; it is created as not cancellable.
        CallbackInfoReturnable<List<ITooltipLayer>> cir = new CallbackInfoReturnable<>("create", false, new StyleFactory().create(context, frame));
        call(new StyleFactoryMixin(), "star_dragon$addStarEffect", context, frame, cir); // @At("RETURN") of create
        out.addAll(cir.getReturnValue());
        // Holds whether the default background was cancelled; if the list held several default
        // backgrounds, the last one decides.
        boolean[] backgroundReplaced = {false};
        Vec2 position = new Vec2(10, 10);
        for (ITooltipLayer layer : out) {
            if (layer instanceof DefaultBackground) {
                // Created as cancellable, since a head injection may stop render; a cancelled call
                // means the mod replaced the background, so the default layer is not rendered.
                CallbackInfo ci = new CallbackInfo("render", true);
                call(new DefaultBackgroundMixin(), "star_dragon$timeTintedBackground", context, position, ci); // @At("HEAD") of render
                backgroundReplaced[0] = ci.isCancelled();
                if (ci.isCancelled()) continue;
            }
            layer.render(context, position);
        }
        return backgroundReplaced;
    }

    private static void call(Object mixin, String name, Object... args) throws Exception {
        // Matches by name only and invokes the first match, so the handler name must be unique in
        // the mixin. The arguments must fit its parameters in order, and any exception the handler
        // throws reaches the test wrapped in InvocationTargetException.
        for (Method m : mixin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(mixin, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** J47. */
    @Test
    void tooltipOverhaulGivesStarItemsTheStarLayersAndBackground() throws Exception {
        // Called only so that the shared game is running and the mod's items exist before a stack
        // is made.
        GameTestSupport.game();
        List<ITooltipLayer> layers = new java.util.ArrayList<>();
        // Stardust gets the star background and one extra layer after the factory's own, the star
        // effect at index 1.
        assertTrue(renderTooltip(new ItemStack(StarDragonModItems.STARDUST.get()), layers)[0], "star background instead of the default");
        assertEquals(2, layers.size());
        assertInstanceOf(StarTooltipEffect.class, layers.get(1));

        layers.clear();
        // A vanilla apple keeps the default background and only the factory's single layer.
        assertFalse(renderTooltip(new ItemStack(Items.APPLE), layers)[0]);
        assertEquals(1, layers.size());
    }
}
