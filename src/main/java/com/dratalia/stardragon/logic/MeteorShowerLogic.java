/*
 * Turns a meteor shower into a list of meteors, each with a sky start point, a ground hit point
 * and a hit tick, then deals area damage and plays effects at a hit point. generateImpactPoints
 * places a sky plane 120 blocks above the center along dir, picks random points on a disc in it,
 * and steps each point along dir until it reaches a solid block. It times each fall at 2.5 blocks
 * per tick and packs the result into SyncMeteorShowerPacket.ImpactPoint records. applyImpactDamage
 * and playImpactEffects each act on one given position and share no state, so the caller decides
 * when each one runs.
 */
package com.dratalia.stardragon.logic;

import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;
import com.dratalia.stardragon.util.AbilityDamageHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 流星共享核心逻辑类
 * 提供纯静态方法，无状态
 */
public class MeteorShowerLogic {

    /** 天空平面相对撞击中心的高度偏移 */
    private static final double SKY_OFFSET = 120.0;

    /**
     * 生成流星撞击点列表
     * 从天空按支配方向分布撞击点，计算正确的命中帧
     */
    public static List<SyncMeteorShowerPacket.ImpactPoint> generateImpactPoints(
            ServerLevel level,
            Vec3 center,
            double skyRadius,
            int totalCount,
            Vec3 dir,
            int maxDelay
    ) {
        // The list is sized to totalCount up front; a totalCount of zero yields an empty list, and
        // a negative one makes the constructor throw.
        List<SyncMeteorShowerPacket.ImpactPoint> impacts = new ArrayList<>(totalCount);

        // 天空平面中心：沿支配方向倒推到 SKY_OFFSET 高度
        Vec3 skyCenter = center.subtract(dir.scale(SKY_OFFSET / Math.abs(dir.y)));

        // 构建支配方向的正交基（用于计算天空平面上的随机点）
        Vec3 planeRight = Math.abs(dir.y) > 0.99
                ? new Vec3(1, 0, 0).cross(dir).normalize()
                : new Vec3(0, 1, 0).cross(dir).normalize();
        // planeRight and planeUp are unit vectors, perpendicular to dir and to each other, and
        // span the sky plane. When dir is nearly vertical, X is crossed instead of Y, because Y
        // crossed with a near-parallel dir would be close to zero.
        Vec3 planeUp = dir.cross(planeRight).normalize();

        // Each meteor is built on its own, with fresh random values for its angle, radius and
        // delay.
        for (int i = 0; i < totalCount; i++) {
            // 在天空平面上随机分布（圆形区域）
            double angle = Math.random() * 2 * Math.PI;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area rather than bunching them at the center. For example, a random value of 0.25
            // gives half the radius.
            double dist = skyRadius * Math.sqrt(Math.random());
            // Start point = skyCenter + dist·(cos(angle)·planeRight + sin(angle)·planeUp), written
            // out per axis.
            double sx = skyCenter.x + planeRight.x * Math.cos(angle) * dist + planeUp.x * Math.sin(angle) * dist;
            double sy = skyCenter.y + planeRight.y * Math.cos(angle) * dist + planeUp.y * Math.sin(angle) * dist;
            double sz = skyCenter.z + planeRight.z * Math.cos(angle) * dist + planeUp.z * Math.sin(angle) * dist;

            // 沿方向射线追踪，找到地面撞击点
            double ix = sx, iy = sy, iz = sz;
            // The march takes 0.5-unit steps up to 200 units along dir, which is 400 samples. If
            // no solid block is met, the hit point stays at the last sample, 199.5 units along
            // dir.
            double step = 0.5;
            double maxDist = 200.0;
            for (double d = 0; d < maxDist; d += step) {
                ix = sx + dir.x * d;
                iy = sy + dir.y * d;
                iz = sz + dir.z * d;
                // Any block state that is not air ends the march, so fluids and plants count as a
                // hit.
                BlockState state = level.getBlockState(BlockPos.containing(ix, iy, iz));
                if (!state.isAir()) {
                    // Only y is snapped to the top of the hit block; x and z keep the sample
                    // position.
                    iy = Math.floor(iy) + 1; // 略高于撞击方块，用于视觉对齐
                    break;
                }
            }

            // 计算飞行时间（天空到撞击点距离 / 速度 → tick）
            double travelDist = Math.sqrt((ix - sx) * (ix - sx) + (iy - sy) * (iy - sy) + (iz - sz) * (iz - sz));
            // Travel time is the straight-line length divided by 2.5 blocks per tick. For example,
            // 150 blocks gives 60 ticks, and any fall shorter than 12.5 blocks is raised to the
            // 5-tick minimum.
            double speed = 2.5; // 块/tick
            int travelTicks = Math.max(5, (int)(travelDist / speed));

            // impactTick = 飞行时间 + 额外随机延迟（让撞击更有层次感）
            int impactTick = travelTicks + (int)(Math.random() * Math.max(1, maxDelay - travelTicks));

            // impactTick is travelTicks plus floor(random·max(1, maxDelay − travelTicks)). With
            // travel 60 and maxDelay 100 it falls in 60..99. When maxDelay ≤ travelTicks + 1 no
            // delay is added, so the tick can exceed maxDelay.
            impacts.add(new SyncMeteorShowerPacket.ImpactPoint(sx, sy, sz, ix, iy, iz, impactTick));
        }
        // There is one entry per meteor, in the order generated.
        return impacts;
    }

    /**
     * 对撞击点应用伤害和 AOE 效果
     */
    public static void applyImpactDamage(
            ServerLevel level,
            ServerPlayer caster,
            double impactX, double impactY, double impactZ,
            float damage,
            float blastRadius,
            String damageType,
            boolean useClaw
    ) {
        // AABB：水平 ±blastRadius，垂直 -3 格 → +8 格
        double r = blastRadius;
        // The box is square in x/z, so its corners reach r·√2 from the impact. Vertically it spans
        // 3 below to 8 above.
        AABB area = new AABB(
                impactX - r, impactY - 3, impactZ - r,
                impactX + r, impactY + 8, impactZ + r);
        // Damage is worked out once per impact, so every entity caught in the box takes the same
        // amount.
        AbilityDamageHelper.DamageResult result = AbilityDamageHelper.calculate(caster, damage, useClaw);
        // The finally block makes sure swapFinish runs with the swapped flag from calculate, even
        // if hurting an entity throws.
        try {
            // Only living entities that are still alive are hit, and the caster is always left
            // out. Other players in the box are included.
            for (LivingEntity e : level.getEntitiesOfClass(
                    LivingEntity.class, area,
                    en -> en != caster && en.isAlive())) {
                // A new damage source of damageType, tied to the caster, is built for each entity
                // hit.
                e.hurtServer(level, AbilityDamageHelper.createSource(level, caster, damageType), result.damage());
            }
        } finally {
            AbilityDamageHelper.swapFinish(caster, result.swapped());
        }
    }

    /**
     * 播放撞击声效和粒子效果
     */
    public static void playImpactEffects(ServerLevel level, double x, double y, double z) {
        // A null player sends the sound to everyone nearby, including the caster. Volume 10 widens
        // how far it can be heard, and the pitch varies between 0.6 and 0.8.
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.AMBIENT, 10.0f, 0.6f + level.getRandom().nextFloat() * 0.2f);
        // Three explosion particles are spawned 0.3 above the point, with a tiny spread and speed.
        level.sendParticles(ModParticles.METEOR_EXPLOSION.get(), x, y + 0.3, z, 3, 0.05, 0.05, 0.05, 0.01);
    }
}
