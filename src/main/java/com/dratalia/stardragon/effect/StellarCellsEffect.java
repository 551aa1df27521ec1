/*
 * Ability effect that either summons orbiting stellar cell entities around a dragon player or
 * removes that player's existing cells, as chosen by the configured mode. All per-level numbers
 * are resolved from the ability level when apply runs, damage is multiplied by a scale from
 * AbilityDamageHelper, and AbilityDamageHelper.swapFinish is called with that result's swapped
 * flag once the spawn or removal work is done. The same configuration also builds the translated
 * tooltip lines through getDescription, which scales damage from the dragon ability damage
 * attribute instead.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.entity.StellarCellEntity;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 星群再现：召唤/释放星群缩小球
 */
public class StellarCellsEffect implements AbilityEntityEffect {

    /**
     * Every field is optional; the defaults give a summon mode spawning 2 cells at radius 2.0,
     * with 1 damage-over-time and 6 explosion damage, 2.0 extra explosion damage per level, orbit
     * radius 2.5 and target range 24.
     */
    public static final MapCodec<StellarCellsEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        LevelBasedValue.CODEC.optionalFieldOf("count", LevelBasedValue.constant(2.0f)).forGetter(e -> e.count),
        Codec.DOUBLE.optionalFieldOf("spawn_radius", 2.0).forGetter(e -> e.spawnRadius),
        ResourceLocation.CODEC.optionalFieldOf("entity_type").forGetter(e -> Optional.ofNullable(e.entityType)),
        Codec.STRING.optionalFieldOf("mode", "summon").forGetter(e -> e.mode),
        LevelBasedValue.CODEC.optionalFieldOf("dot_damage", LevelBasedValue.constant(1.0f)).forGetter(e -> e.dotDamage),
        LevelBasedValue.CODEC.optionalFieldOf("explosion_damage", LevelBasedValue.constant(6.0f)).forGetter(e -> e.explosionDamage),
        Codec.FLOAT.optionalFieldOf("explosion_damage_per_level", 2.0f).forGetter(e -> e.explosionDamagePerLevel),
        LevelBasedValue.CODEC.optionalFieldOf("base_orbit_radius", LevelBasedValue.constant(2.5f)).forGetter(e -> e.baseOrbitRadius),
        LevelBasedValue.CODEC.optionalFieldOf("target_range", LevelBasedValue.constant(24.0f)).forGetter(e -> e.targetRange),
        Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(e -> e.useClaw),
        Codec.STRING.optionalFieldOf("dot_damage_type", "minecraft:magic").forGetter(e -> e.dotDamageType),
        Codec.STRING.optionalFieldOf("explosion_damage_type", "minecraft:explosion").forGetter(e -> e.explosionDamageType)
    ).apply(instance, StellarCellsEffect::new));

    private final LevelBasedValue count;
    private final double spawnRadius;
    /**
     * Null when the codec field is absent, which makes apply fall back to the
     * star_dragon:stellar_cell type.
     */
    private final ResourceLocation entityType;
    /**
     * Compared case-insensitively against "decrease"; any other string, including the default,
     * selects summoning.
     */
    private final String mode;
    private final LevelBasedValue dotDamage;
    private final LevelBasedValue explosionDamage;
    private final float explosionDamagePerLevel;
    private final LevelBasedValue baseOrbitRadius;
    private final LevelBasedValue targetRange;
    private final boolean useClaw;
    private final String dotDamageType;
    private final String explosionDamageType;

    /**
     * Argument order must match the codec group order, since the codec builds instances through
     * this constructor reference.
     */
    public StellarCellsEffect(LevelBasedValue count, double spawnRadius, Optional<ResourceLocation> entityType, String mode, 
                              LevelBasedValue dotDamage, LevelBasedValue explosionDamage, float explosionDamagePerLevel, 
                              LevelBasedValue baseOrbitRadius, LevelBasedValue targetRange, boolean useClaw,
                              String dotDamageType, String explosionDamageType) {
        this.count = count;
        this.spawnRadius = spawnRadius;
        this.entityType = entityType.orElse(null);
        this.mode = mode;
        this.dotDamage = dotDamage;
        this.explosionDamage = explosionDamage;
        this.explosionDamagePerLevel = explosionDamagePerLevel;
        this.baseOrbitRadius = baseOrbitRadius;
        this.targetRange = targetRange;
        this.useClaw = useClaw;
        this.dotDamageType = dotDamageType;
        this.explosionDamageType = explosionDamageType;
    }

    /**
     * Runs only on the server; target is not read, as cells are placed around and owned by the
     * dragon itself.
     */
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability, @NotNull Entity target) {
        Level level = dragon.level();
        if (!(level instanceof ServerLevel)) return;

        // An explicit entity_type is looked up as given, otherwise the mod's own stellar cell id
        // is used.
        EntityType<?> type = entityType != null
                ? BuiltInRegistries.ENTITY_TYPE.get(entityType)
                : BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("star_dragon", "stellar_cell"));

        if (type == null) return;

        int abilityLevel = ability.level();
        // The level-based count is truncated toward zero, so a computed 2.9 becomes 2 cells.
        int finalCount = (int) this.count.calculate(abilityLevel);
        float rawDotDamage = this.dotDamage.calculate(abilityLevel);
        float rawExplosionDamage = this.explosionDamage.calculate(abilityLevel);
        float finalBaseOrbitRadius = this.baseOrbitRadius.calculate(abilityLevel);
        float finalTargetRange = this.targetRange.calculate(abilityLevel);

        // The scale result supplies the damage multiplier for both damage values and the swapped
        // flag that must later be passed to swapFinish.
        AbilityDamageHelper.ScaleResult scaleResult = AbilityDamageHelper.calculateScale(dragon, this.useClaw);
        float finalDotDamage = rawDotDamage * scaleResult.scale();
        float finalExplosionDamage = rawExplosionDamage * scaleResult.scale();

        // Removal and summoning both search a box grown 64 blocks around the dragon's block
        // position and count only cells whose owner is this dragon.
        if ("decrease".equalsIgnoreCase(mode)) {
            // Remove the oldest of the owner's cells first
            List<StellarCellEntity> cells = level.getEntitiesOfClass(StellarCellEntity.class, new AABB(dragon.blockPosition()).inflate(64.0), e -> e.getOwner() == dragon);
            // Sorting by ascending entity id puts lower ids first, so those cells are discarded
            // before newer ones.
            cells.sort(Comparator.comparingInt(Entity::getId));
            // With count 2 and only 1 matching cell, just that one is discarded; with no cells
            // nothing happens.
            int toRemove = Math.min(finalCount, cells.size());
            for (int i = 0; i < toRemove; i++) {
                cells.get(i).discard();
            }
            // In this branch swapFinish is reached only if the search and discards complete
            // normally.
            AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
        } else {
            // Summon new cells, capped at 18 per owner
            int existing = level.getEntitiesOfClass(StellarCellEntity.class, new AABB(dragon.blockPosition()).inflate(64.0), e -> e.getOwner() == dragon).size();
            // Caps the owner's nearby cells at 18: with 17 existing and count 2 only 1 spawns, and
            // with 20 existing the outer max keeps the result at 0 rather than negative.
            int toSpawn = Math.max(0, Math.min(finalCount, 18 - existing));
            // The finally block makes swapFinish run even if creating or adding a cell throws
            // partway through the loop.
            try {
                for (int i = 0; i < toSpawn; i++) {
                    Entity entity = type.create(level);
                    // If the configured type creates anything other than a StellarCellEntity, that
                    // iteration spawns nothing and the cap is not rechecked.
                    if (entity instanceof StellarCellEntity cell) {
                        // Each cell starts at a random angle on a horizontal circle of spawnRadius
                        // around the dragon, 1.5 blocks above its feet.
                        double angle = level.random.nextDouble() * Math.PI * 2;
                        double dx = Math.cos(angle) * this.spawnRadius;
                        double dz = Math.sin(angle) * this.spawnRadius;
                        cell.setPos(dragon.getX() + dx, dragon.getY() + 1.5, dragon.getZ() + dz);
                        cell.setOwner(dragon);
                        // Both damage values are already scaled for level and damage multiplier,
                        // while the per-level explosion bonus is passed through unscaled.
                        cell.setDamageConfig(finalDotDamage, finalExplosionDamage, this.explosionDamagePerLevel);
                        cell.setDamageTypes(this.dotDamageType, this.explosionDamageType);
                        cell.setBaseOrbitRadius(finalBaseOrbitRadius);
                        cell.setTargetRange(finalTargetRange);
                        level.addFreshEntity(cell);
                    }
                }
            } finally {
                AbilityDamageHelper.swapFinish(dragon, scaleResult.swapped());
            }
        }
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    /**
     * Builds the tooltip from the same level-based values as apply, but multiplies damage by the
     * dragon ability damage attribute alone, so the useClaw setting does not affect the shown
     * numbers.
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        int abilityLevel = ability.level();
        int finalCount = (int) this.count.calculate(abilityLevel);

        double scale = dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        float finalDotDamage = this.dotDamage.calculate(abilityLevel) * (float) scale;
        float finalExplosionDamage = this.explosionDamage.calculate(abilityLevel) * (float) scale;

        // Decrease mode shows only the number of cells removed, with no damage figures.
        if ("decrease".equalsIgnoreCase(mode)) {
            return List.of(Component.translatable("ability.star_dragon.stellar_cells.decrease.desc",
                Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE)));
        }

        // Damage values are shown with one decimal place, for example 6.0 explosion damage at
        // scale 1.5 displays as 9.0.
        MutableComponent mainDesc = Component.translatable("ability.star_dragon.stellar_cells.summon.desc",
            Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE),
            Component.literal(String.format("%.1f", finalDotDamage)).withStyle(ChatFormatting.BLUE),
            Component.literal(String.format("%.1f", finalExplosionDamage)).withStyle(ChatFormatting.BLUE));

        MutableComponent sneakHint = Component.translatable("ability.star_dragon.stellar_cells.sneak_hint",
            Component.literal(String.valueOf(finalCount)).withStyle(ChatFormatting.BLUE));
        // The sneak hint is styled gray and italic to set it apart from the main description line.
        sneakHint = sneakHint.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);

        return List.of(mainDesc, sneakHint);
    }
}
