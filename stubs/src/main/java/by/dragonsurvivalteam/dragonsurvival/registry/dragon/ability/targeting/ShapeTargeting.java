// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.targeting;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.BreathParticlesEffect;
import by.dragonsurvivalteam.dragonsurvival.util.DSConditions;
import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The targeting types dragonsurvival:self / area (radius) / looking_at (range) / disc (radius, height) /
 * dragon_breath (range_multiplier, held in size).
 */
public record ShapeTargeting(Shape shape, Either<BlockTargeting, EntityTargeting> target, LevelBasedValue size, LevelBasedValue height) implements AbilityTargeting {
    public enum Shape {
        SELF, AREA, LOOKING_AT, DISC, DRAGON_BREATH
    }

    @Override
    public void apply(ServerPlayer dragon, DragonAbilityInstance ability) {
        target.ifLeft(blocks -> applyToBlocks(dragon, ability, blocks)).ifRight(entities -> applyToEntities(dragon, ability, entities));
    }

    @Override
    public void remove(ServerPlayer dragon, DragonAbilityInstance ability) {
        if (shape == Shape.SELF) {
            target.ifRight(entities -> entities.effects().forEach(effect -> effect.remove(dragon, ability, dragon, false)));
        }
    }

    private void applyToEntities(ServerPlayer dragon, DragonAbilityInstance ability, EntityTargeting targeting) {
        if (shape == Shape.SELF) {
            if (DSConditions.test(targeting.targetConditions(), dragon, dragon)) {
                targeting.effects().forEach(effect -> effect.apply(dragon, ability, dragon));
            } else if (ability.isConstantPassive()) {
                targeting.effects().forEach(effect -> effect.remove(dragon, ability, dragon, true));
            }
            return;
        }
        // Breath particles come out once per firing, whatever the breath hits.
        targeting.effects().stream().filter(BreathParticlesEffect.class::isInstance).forEach(effect -> effect.apply(dragon, ability, dragon));
        for (Entity entity : entities(dragon, ability)) {
            if (targeting.targetingMode().isEntityRelevant(dragon, entity, targeting.isHarmful())
                    && DSConditions.test(targeting.targetConditions(), dragon, entity)) {
                for (AbilityEntityEffect effect : targeting.effects()) {
                    if (!(effect instanceof BreathParticlesEffect)) {
                        effect.apply(dragon, ability, entity);
                    }
                }
                if (shape == Shape.LOOKING_AT) {
                    return;
                }
            }
        }
    }

    /** Candidates of the shape; for looking_at sorted by distance so the first relevant one is the hit. */
    private List<Entity> entities(ServerPlayer dragon, DragonAbilityInstance ability) {
        int level = ability.level();
        double size = this.size.calculate(level);
        Vec3 eye = dragon.getEyePosition();
        Vec3 look = dragon.getLookAngle();
        return switch (shape) {
            case AREA -> dragon.level().getEntities((Entity) null, new AABB(dragon.getX() - size, dragon.getY() - size, dragon.getZ() - size,
                    dragon.getX() + size, dragon.getY() + size, dragon.getZ() + size), Entity::isAlive);
            case DISC -> {
                double height = this.height.calculate(level);
                AABB box = new AABB(dragon.getX() - size, dragon.getY(), dragon.getZ() - size, dragon.getX() + size, dragon.getY() + height, dragon.getZ() + size);
                yield dragon.level().getEntities((Entity) null, box, e -> e.isAlive()
                        && horizontalDistanceSqr(e.position(), dragon.position()) <= size * size);
            }
            case LOOKING_AT, DRAGON_BREATH -> {
                double range = shape == Shape.LOOKING_AT ? size : breathRange(dragon, size);
                double radius = shape == Shape.LOOKING_AT ? 0 : 1;
                Vec3 end = eye.add(look.scale(range));
                AABB box = new AABB(Math.min(eye.x, end.x), Math.min(eye.y, end.y), Math.min(eye.z, end.z),
                        Math.max(eye.x, end.x), Math.max(eye.y, end.y), Math.max(eye.z, end.z)).inflate(radius + 1);
                List<Entity> hits = new ArrayList<>(dragon.level().getEntities(dragon, box, e -> e.isAlive()
                        && e.getBoundingBox().inflate(radius + 0.3).clip(eye, end).isPresent()));
                hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
                yield hits;
            }
            case SELF -> List.of(dragon);
        };
    }

    private void applyToBlocks(ServerPlayer dragon, DragonAbilityInstance ability, BlockTargeting targeting) {
        int level = ability.level();
        double size = this.size.calculate(level);
        Direction direction = null;
        List<BlockPos> positions = new ArrayList<>();
        switch (shape) {
            case SELF -> positions.add(dragon.blockPosition());
            case AREA -> cube(dragon.blockPosition(), (int) Math.ceil(size), (int) Math.ceil(size), positions, null);
            case DISC -> cube(dragon.blockPosition(), (int) Math.ceil(size), (int) Math.ceil(height.calculate(level)), positions, size);
            case LOOKING_AT -> {
                HitResult hit = dragon.pick(size, 1f, false);
                if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                    positions.add(blockHit.getBlockPos());
                    direction = blockHit.getDirection();
                }
            }
            case DRAGON_BREATH -> {
                Vec3 eye = dragon.getEyePosition();
                Vec3 look = dragon.getLookAngle();
                double range = breathRange(dragon, size);
                for (double step = 1; step <= range; step++) {
                    BlockPos pos = BlockPos.containing(eye.add(look.scale(step)));
                    if (!positions.contains(pos)) {
                        positions.add(pos);
                    }
                }
                direction = Direction.getApproximateNearest(look.x, look.y, look.z).getOpposite();
            }
        }
        for (BlockPos pos : positions) {
            if (DSConditions.testBlock(targeting.targetConditions(), dragon, pos)) {
                for (AbilityBlockEffect effect : targeting.effects()) {
                    effect.apply(dragon, ability, pos, direction);
                }
            }
        }
    }

    /** Blocks from the centre's layer: a cube of the given half-size (area) or a disc of the given radius (disc, upwards). */
    private static void cube(BlockPos center, int half, int height, List<BlockPos> out, Double discRadius) {
        int minY = discRadius == null ? -height : 0;
        int maxY = discRadius == null ? height : Math.max(0, height - 1);
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (discRadius != null && x * x + z * z > discRadius * discRadius) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    out.add(center.offset(x, y, z));
                }
            }
        }
    }

    private static double breathRange(ServerPlayer dragon, double rangeMultiplier) {
        return rangeMultiplier * Math.max(1, dragon.getBbWidth() * 4);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }
}
