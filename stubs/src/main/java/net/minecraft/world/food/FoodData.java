// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level 0..20 and saturation, which never exceeds the food level. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public void eat(FoodProperties food) {
        foodLevel = Math.clamp(foodLevel + food.nutrition(), 0, 20);
        saturationLevel = Math.clamp(saturationLevel + food.saturation(), 0, foodLevel);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.clamp(foodLevel, 0, 20);
        this.saturationLevel = Math.min(saturationLevel, this.foodLevel);
    }
}
