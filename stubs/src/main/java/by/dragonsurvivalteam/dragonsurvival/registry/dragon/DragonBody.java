// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon;

/** A dragon body type; the stand-in only has the default body. */
public record DragonBody(ScalingProportions scalingProportions) {
    public static final DragonBody DEFAULT = new DragonBody(new ScalingProportions(1));

    public record ScalingProportions(double scaleMultiplier) {
    }
}
