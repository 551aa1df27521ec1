// Stand-in for JEI's runtime (not served here): what JEI does with the mod's @JeiPlugin when JEI is present.
package net.neoforged.fml.launch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

// Registers each plugin's categories, then its recipes; lays out and draws every recipe once, as JEI's screen would.
public final class JeiStandInRuntime {
    public record Slot(RecipeIngredientRole role, int x, List<ItemStack> stacks) {
    }

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<IRecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    // The slots each recipe's category laid out, by recipe.
    public final Map<Object, List<Slot>> layouts = new LinkedHashMap<>();

    public static JeiStandInRuntime run(List<Class<?>> modClasses) {
        JeiStandInRuntime jei = new JeiStandInRuntime();
        for (Class<?> c : modClasses) {
            if (c.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(c)) {
                try {
                    jei.plugins.add((IModPlugin) c.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create JEI plugin " + c.getName(), e);
                }
            }
        }
        IGuiHelper guiHelper = new IGuiHelper() {
            @Override
            public mezz.jei.api.gui.drawable.IDrawable createDrawable(net.minecraft.resources.Identifier texture, int u, int v, int width, int height) {
                // Drawables from this helper draw nothing, unlike JEI's, which draw the given
                // texture region or item stack.
                return (graphics, x, y) -> {
                };
            }

            @Override
            public mezz.jei.api.gui.drawable.IDrawable createDrawableItemStack(ItemStack stack) {
                return (graphics, x, y) -> {
                };
            }
        };
        IJeiHelpers helpers = () -> guiHelper;
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) {
                    if (jei.categories.putIfAbsent(category.getRecipeType(), category) != null) {
                        throw new IllegalStateException("Duplicate JEI category " + category.getRecipeType().getUid());
                    }
                }
            }

            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        };
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
                if (!jei.categories.containsKey(type)) throw new IllegalStateException("No JEI category for " + type.getUid());
                jei.recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
            }
        };
        jei.plugins.forEach(p -> p.registerCategories(categoryRegistration));
        jei.plugins.forEach(p -> p.registerRecipes(recipeRegistration));
        // Each registered recipe is laid out and drawn once, at 0,0, as soon as registration ends;
        // JEI lays out and draws a recipe only when its screen shows it.
        jei.recipes.forEach((type, list) -> list.forEach(recipe -> jei.layout(jei.categories.get(type), recipe)));
        return jei;
    }

    @SuppressWarnings("unchecked")
    private <T> void layout(IRecipeCategory<T> category, Object recipe) {
        List<Slot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            Slot slot = new Slot(role, x, new ArrayList<>());
            slots.add(slot);
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
                    slot.stacks().addAll(stacks);
                    return this;
                }
            };
        };
        category.setRecipe(builder, (T) recipe, new IFocusGroup() {
        });
        category.draw((T) recipe, new IRecipeSlotsView() {
        }, new GuiGraphicsExtractor(), 0, 0);
        layouts.put(recipe, slots);
    }
}
