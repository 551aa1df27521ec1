package com.dratalia.stardragon.item;

import com.dratalia.stardragon.init.StarDragonModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * Shared base of the star foods, the star bowls, star milk and the star dragon treat. Whoever
 * finishes eating or drinking one gets Starlight Replenish, which holds their star power at full
 * (StarlightCalculator) and shows its countdown on the starlight HUD.
 *
 * <p>The items are registered with default properties, so each subclass passes its vanilla
 * counterpart's food values (and stack size or rarity where they differ) and this class sets the
 * food.
 */
public class StarFoodItem extends Item {
    /**
     * Starlight Replenish lasts 15 seconds per point of nutrition. For example, a star apple
     * (nutrition 4) gives 60 s and a star beef (nutrition 8) gives 120 s.
     */
    public static final int REPLENISH_TICKS_PER_NUTRITION = 15 * 20;

    private final int replenishTicks;

    /**
     * An uncommon food with the given nutrition and saturation modifier, the same numbers as the
     * vanilla food it stands for.
     */
    protected StarFoodItem(Properties properties, int nutrition, float saturationModifier) {
        this(properties.rarity(Rarity.UNCOMMON), new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build());
    }

    /**
     * Sets the food; the effect time follows its nutrition.
     */
    protected StarFoodItem(Properties properties, FoodProperties food) {
        this(properties.food(food), food.nutrition() * REPLENISH_TICKS_PER_NUTRITION);
    }

    /**
     * For properties that already make the item consumable (star milk), with the effect time
     * given directly.
     */
    protected StarFoodItem(Properties properties, int replenishTicks) {
        super(properties);
        this.replenishTicks = replenishTicks;
    }

    public int getReplenishTicks() {
        return replenishTicks;
    }

    /**
     * The effect is given after the vanilla consumption, so a consume effect that clears status
     * effects (star milk) does not remove it. A longer running Starlight Replenish is kept, as
     * addEffect keeps the longer of two instances of the same level.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (!level.isClientSide()) {
            entity.addEffect(new MobEffectInstance(StarDragonModMobEffects.STARLIGHT_REPLENISH, replenishTicks));
        }
        return result;
    }
}
