// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.datagen.lang;

public class LangKey {
    public static final String ABILITY_EFFECT_DURATION = "ds.skill.effect_duration";
}
