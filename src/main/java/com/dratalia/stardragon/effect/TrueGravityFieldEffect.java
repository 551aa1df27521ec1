/*
 * Runs a two-step gravity ability on the server: an Attract action pulls nearby living entities
 * into a ring orbiting the caster while a charge counter rises, and a Launch action, or the end of
 * the channel, flings them along the caster's view with force scaled by that charge. Per-player
 * state lives in the static ACTIVE_STATES map and is advanced by a server-tick listener that
 * Attract registers. Launching tags each entity in its persistent data and adds it to the static
 * launchedEntities set. A second listener watches those entities for block collisions and queues a
 * delayed explosion credited to the caster. Each listener unregisters itself once its map or set
 * empties and is registered again on next use.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.ChanneledActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 真正重力场效果处理器（真龙 + 星宿）
 * 支持两种动作类型：
 *   - type: "Attract" (吸取): 将范围内实体吸附到玩家周围环绕，同时开始蓄力计时
 *   - type: "Launch"  (释放): 根据蓄力时间释放所有吸附实体，移动速度按蓄力时间缩放，碰撞后爆炸
 *
 * 效果在服务端执行。
 * Attract 和 Launch 是两个独立的能力动作。
 * 使用全局 ServerTickEvent 调度所有吸取状态。
 */
public class TrueGravityFieldEffect implements AbilityEntityEffect {
    /**
     * The "type" field is required, while radius and launch_power default to 10 and 3.0 and are
     * both evaluated at the ability level. A type other than Attract or Launch (matched
     * case-insensitively) still decodes, but apply then does nothing.
     */
    public static final MapCodec<TrueGravityFieldEffect> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.fieldOf("type").forGetter(e -> e.type),
                    LevelBasedValue.CODEC.optionalFieldOf("radius", LevelBasedValue.constant(10f)).forGetter(e -> e.radius),
                    LevelBasedValue.CODEC.optionalFieldOf("launch_power", LevelBasedValue.constant(3.0f)).forGetter(e -> e.launchPower)
            ).apply(instance, TrueGravityFieldEffect::new));

    /** 正在运行吸取状态的玩家 → 状态对象 */
    private static final Map<UUID, GravityFieldState> ACTIVE_STATES = new ConcurrentHashMap<>();
    /**
     * These flags guard against registering the same listener twice; each is reset when its
     * listener unregisters, so the next Attract or launch registers it again.
     */
    private static boolean explosionListenerRegistered = false;
    private static boolean globalTickRegistered = false;

    /** NBT 标签，标记被重力场释放的实体 */
    private static final String LAUNCH_TAG = "StarDragon_GravityLaunch";
    /** NBT 标签，记录施法者 UUID 用于爆炸归属 */
    private static final String CASTER_UUID_TAG = "StarDragon_GravityCaster";

    /** 被释放的实体集合（用于碰撞检测） */
    static final Set<UUID> launchedEntities = ConcurrentHashMap.newKeySet();

    // ======== 全局 Tick 处理 ========

    private static final Object TICK_LISTENER = new Object() {
        // Fires after every server tick. The emptiness check runs after ticking, so a tick that
        // removes the last state also unregisters the listener in that same tick.
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post event) {
            tickAllActiveStates();
            if (ACTIVE_STATES.isEmpty()) {
                NeoForge.EVENT_BUS.unregister(this);
                globalTickRegistered = false;
            }
        }
    };

    /** 爆炸碰撞监听器 */
    private static final Object EXPLOSION_LISTENER = new ExplosionListener();

    /**
     * Called after every launch on both paths, the Launch action and the automatic release when
     * the channel ends.
     */
    private static void ensureExplosionListener() {
        if (!explosionListenerRegistered) {
            NeoForge.EVENT_BUS.register(EXPLOSION_LISTENER);
            explosionListenerRegistered = true;
        }
    }

    /**
     * Each entry is checked in a fixed order: a dead, removed or dimension-changed caster is
     * discarded first without launching, then a channel still in progress ticks, and otherwise the
     * entities are launched. Removal goes through the iterator so the map can be changed while it
     * is walked.
     */
    private static void tickAllActiveStates() {
        Iterator<Map.Entry<UUID, GravityFieldState>> it = ACTIVE_STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, GravityFieldState> entry = it.next();
            GravityFieldState state = entry.getValue();

            if (state.shouldCleanup()) {
                // 玩家下线等异常，清空已吸附实体
                state.cleanup();
                it.remove();
                continue;
            }

            // 检测技能是否仍在蓄力
            if (state.isStillCasting()) {
                state.tick();
            } else {
                // 能力结束（正常松手结束、被打断、冷却结束等）
                // 有吸附实体时执行释放动作
                if (state.hasAffectedEntities()) {
                    state.launchAll();
                    ensureExplosionListener();
                }
                state.cleanup();
                it.remove();
            }
        }
    }

    /**
     * Raw type string and level-based values from the codec, evaluated per call against the
     * ability's level.
     */
    private final String type;
    private final LevelBasedValue radius;
    private final LevelBasedValue launchPower;

    public TrueGravityFieldEffect(String type, LevelBasedValue radius, LevelBasedValue launchPower) {
        this.type = type;
        this.radius = radius;
        this.launchPower = launchPower;
    }

    @Override
    public void apply(ServerPlayer dragon, DragonAbilityInstance ability, Entity target) {
        // All state and entity motion are server-side, so client calls stop here.
        if (dragon.level().isClientSide()) return;

        UUID playerId = dragon.getUUID();
        double range = radius.calculate(ability.level());
        double power = launchPower.calculate(ability.level());

        if ("Attract".equalsIgnoreCase(type)) {
            // ---- 吸取阶段 ----
            GravityFieldState state = ACTIVE_STATES.get(playerId);
            // An existing state keeps its captured entities, charge, max charge and launch power;
            // only range is refreshed, so a launch_power from a later Attract call is not applied
            // to it.
            if (state == null) {
                state = new GravityFieldState(dragon, range, power, getMaxChargeTicks(ability));
                ACTIVE_STATES.put(playerId, state);
            } else {
                // 重新激活吸取：更新范围（每次激活只吸附假想球范围内的实体）
                state.range = range;
            }


            dragon.sendOverlayMessage(Component.translatable("ability.star_dragon.true_gravity_field.attract_hint"));

            dragon.level().playSound(
                    null, dragon.blockPosition(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS,
                    1.2f, 0.6f);

            // Registration comes after the state is stored, so the listener's first tick sees a
            // non-empty map and stays registered.
            if (!globalTickRegistered) {
                NeoForge.EVENT_BUS.register(TICK_LISTENER);
                globalTickRegistered = true;
            }

        } else if ("Launch".equalsIgnoreCase(type)) {
            // ---- 释放阶段 ----
            GravityFieldState state = ACTIVE_STATES.remove(playerId);
            // The state was already removed from the map above, so the tick loop cannot launch it
            // a second time. With no state (no earlier Attract, or already released when the
            // channel ended), Launch does nothing.
            if (state != null) {
                state.launchAll();
                state.cleanup();
                ensureExplosionListener();
            }
        }
    }

    /**
     * 获取技能板条蓄满时的最大 Tick 数。
     */
    private static int getMaxChargeTicks(DragonAbilityInstance ability) {
        // For a channeled ability with a max duration, that duration at the current level is the
        // full charge; for example, 60 gives 60 ticks, and 0.5 casts to 0 and is raised to 1.
        // Anything else falls back to 100 ticks.
        if (ability.value().activation() instanceof ChanneledActivation channeled
                && channeled.maxDuration().isPresent()) {
            return Math.max(1, (int) channeled.maxDuration().get().calculate(ability.level()));
        }
        return 100;
    }

    /**
     * Both values use one decimal place in blue, so a radius of 10 shows as "10.0".
     */
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        double r = radius.calculate(ability.level());
        double p = launchPower.calculate(ability.level());
        MutableComponent attractPart = Component.translatable("ability.star_dragon.true_gravity_field.desc.attract",
                Component.literal(String.format("%.1f", r)).withStyle(ChatFormatting.BLUE));
        MutableComponent launchPart = Component.translatable("ability.star_dragon.true_gravity_field.desc.launch",
                Component.literal(String.format("%.1f", p)).withStyle(ChatFormatting.BLUE));
        return List.of(attractPart, launchPart);
    }

    @Override
    public MapCodec<? extends AbilityEntityEffect> entityCodec() {
        return CODEC;
    }

    // ========================================================================
    // 内部状态类
    // ========================================================================

    /**
     * 单个玩家的重力场吸取状态。
     * 模拟假想球体 - 只处理进入范围内实体。
     */
    private static class GravityFieldState {
        private final ServerPlayer player;
        /**
         * Captured when the state is created; shouldCleanup compares it with the player's current
         * level to detect a dimension change.
         */
        private final ServerLevel serverLevel;
        private double range;
        private final double launchPower;

        /** 蓄力参数：最大蓄力tick数 与 当前累积 */
        private final int maxChargeTicks;
        /**
         * Grows by one per tick and is capped at maxChargeTicks, so once the channel is at its
         * maximum, charging longer adds no power.
         */
        private int chargeTicks = 0;

        /**
         * 被吸附的实体及其固定角度(基点)。
         * Key: 实体UUID，值: 初始角度。
         */
        private final Map<UUID, Double> affectedEntities = new HashMap<>();

        /** 全局旋转角度 */
        private double globalAngle = 0.0;

        /**
         * Radians added per tick; at 0.15 a full turn takes about 42 ticks.
         */
        private static final double ROTATION_SPEED = 0.15;

        /** 环绕半径随龙族成长值线性变化：
         * orbitRadius = INTERCEPT + SLOPE * Growth
         */
        private static final float SLOPE = 0.04310345f;
        /**
         * With growth 10, the radius is 0.04310345 × 10 + 2.0689654 ≈ 2.5 blocks.
         */
        private static final float INTERCEPT = 2.0689654f;

        public GravityFieldState(ServerPlayer player, double range, double launchPower, int maxChargeTicks) {
            this.player = player;
            this.serverLevel = (ServerLevel) player.level();
            this.range = range;
            this.launchPower = launchPower;
            this.maxChargeTicks = maxChargeTicks;
        }

        public boolean shouldCleanup() {
            return player.isRemoved() || !player.isAlive() || player.level() != serverLevel;
        }

        /**
         * 检查当前正在施放的技能是否仍包含本重力场效果。
         */
        public boolean isStillCasting() {
            MagicData magic = MagicData.getData(player);
            DragonAbilityInstance casting = magic.getCurrentlyCasting();
            if (casting == null || !casting.isApplyingEffects()) {
                return false;
            }
            for (var action : casting.value().actions()) {
                var target = action.effect().target();
                if (target.right().isPresent()) {
                    for (var effect : target.right().get().effects()) {
                        if (effect instanceof TrueGravityFieldEffect) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public boolean hasAffectedEntities() {
            return !affectedEntities.isEmpty();
        }

        /** 每 Tick 更新：角色范围内出现实体时，附着动画并渐进吸附 */
        public void tick() {
            // Order matters here: entities scanned this tick get their offset from the previous
            // globalAngle, and the increment below then starts them 0.15 rad ahead of their
            // capture angle.
            chargeTicks = Math.min(maxChargeTicks, chargeTicks + 1);
            scanAndAddEntities();
            // 1. 更新全局旋转角度
            globalAngle += ROTATION_SPEED;
            // Subtracting one full turn keeps the angle within roughly (0, 2π], so it stays
            // bounded without changing any cos/sin results.
            if (globalAngle > Math.PI * 2) {
                globalAngle -= Math.PI * 2;
            }

            Vec3 playerPos = player.position();
            // 根据玩家当前的龙族成长值 (Growth) 计算环绕半径
            float growth = getDragonGrowth();
            double orbitRadius = SLOPE * growth + INTERCEPT;
            
            // 漂浮高度偏移（稍微高出头顶或中心）
            double orbitHeight = player.getBbHeight() * 0.8 + 1.0;

            Iterator<Map.Entry<UUID, Double>> it = affectedEntities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Double> entry = it.next();
                UUID entityId = entry.getKey();
                // The lookup uses only the captured level, so an entity that has moved to another
                // dimension resolves to null and is dropped.
                Entity entity = serverLevel.getEntity(entityId);

                // 超出 range 的实体移出吸附集合
                if (entity == null || !entity.isAlive() || entity.distanceToSqr(player) > (range * range)) {
                    it.remove();
                    continue;
                }

                // 计算当前实体的最终角度
                double angle = entry.getValue() + globalAngle;
                
                // 计算目标位置 X 和 Z
                double targetX = playerPos.x + orbitRadius * Math.cos(angle);
                double targetZ = playerPos.z + orbitRadius * Math.sin(angle);
                double targetY = playerPos.y + orbitHeight;
                
                // 直接设定速度将其吸附到轨道上（平滑过渡）
                Vec3 targetPos = new Vec3(targetX, targetY, targetZ);
                Vec3 currentPos = entity.position();
                // Velocity is set to half the remaining gap each tick; for example, an entity 4
                // blocks from its slot moves at 2 blocks per tick, and the step shrinks as it
                // closes in. Setting hurtMarked makes the server send the new velocity to clients.
                Vec3 moveVec = targetPos.subtract(currentPos).scale(0.5); // 乘以 0.5 让它缓慢飞向轨道位置
                entity.setDeltaMovement(moveVec);
                entity.hurtMarked = true;
                // 环绕粒子特效
                if (serverLevel.getGameTime() % 5 == 0) {
                    serverLevel.sendParticles(ParticleTypes.ENCHANT,
                            targetX, targetY + 0.5, targetZ,
                            1, 0.1, 0.1, 0.1, 0.0);
                }
            }

            // 仅在范围边缘生成粒子标记判定范围
            if (serverLevel.getGameTime() % 10 == 0) {
                // The range ring is drawn every 10 game ticks at the current range, so a range
                // refreshed by a later Attract shows up at once.
                spawnRangeParticles(serverLevel, playerPos, range);
            }
        }

        /**
         * A caster who is not in dragon form uses growth 10, which gives an orbit radius of about
         * 2.5.
         */
        private float getDragonGrowth() {
            DragonStateHandler handler = DragonStateProvider.getData(player);
            if (handler != null && handler.isDragon()) {
                return (float) handler.getGrowth();
            }
            // 非龙形态时使用默认成长值
            return 10f;
        }

        /**
         * 扫描范围内的生物。
         * 仅将刚进入范围的实体加入吸附集合和角度记录
         */
        private void scanAndAddEntities() {
            // The box is a cube with sides of twice the range, centred on the caster's position at
            // the time of the scan.
            AABB area = new AABB(
                    player.getX() - range, player.getY() - range, player.getZ() - range,
                    player.getX() + range, player.getY() + range, player.getZ() + range);

            // This admits any living entity other than the caster, including other players, and
            // skips entities already tracked so their stored angle is kept.
            List<LivingEntity> found = serverLevel.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != player && e.isAlive() && !affectedEntities.containsKey(e.getUUID()));

            for (LivingEntity e : found) {
                Vec3 diff = e.position().subtract(player.position());
                // atan2(z, x) pairs with the cos for X and sin for Z in tick, so an entity starts
                // orbiting from the bearing at which it was caught.
                double initAngle = Math.atan2(diff.z, diff.x);
                affectedEntities.put(e.getUUID(), initAngle - globalAngle);
            }
        }

        /** 在能量范围的边缘生成粒子环，标记判定范围（保持粒子指示范围可见） */
        private void spawnRangeParticles(ServerLevel level, Vec3 center, double range) {
            // The 36 points are spaced 10 degrees apart and sit 0.2 blocks above the caster's
            // feet.
            int points = 36;
            for (int i = 0; i < points; i++) {
                double angle = 2.0 * Math.PI * i / points;
                double x = center.x + range * Math.cos(angle);
                double z = center.z + range * Math.sin(angle);
                level.sendParticles(ParticleTypes.END_ROD,
                        x, center.y + 0.2, z,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        /**
         * 释放所有已吸附的实体。
         * 将带有 LAUNCH_TAG 和 CASTER_UUID_TAG 的实体添加到碰撞检测集合，供 ExplosionListener 检测碰撞后引爆。
         */
        public void launchAll() {
            // The view vector is normally unit length; a near-zero one falls back to +Z so every
            // entity still gets a direction.
            Vec3 lookVec = player.getViewVector(1.0f);
            // 如果视线向量为零（罕见但可能），使用默认方向
            if (lookVec.lengthSqr() < 0.01) {
                lookVec = new Vec3(0, 0, 1);
            }

            UUID casterId = player.getUUID();

            // 根据蓄力比例计算实际发射力度:
            //   实际力度 = 配置力度 * 蓄力比例, 保持原有方向
            double ratio = maxChargeTicks > 0 ? Math.min(1.0, (double) chargeTicks / maxChargeTicks) : 1.0;
            double power = launchPower * ratio;
            Vec3 baseLaunch = lookVec.scale(power);
            // 叠加轻微向上速度
            Vec3 launchVec = baseLaunch.add(0, 0.5, 0);

            // Every captured entity gets the same velocity vector; entities that are missing or
            // dead are skipped and are not tracked.
            for (UUID id : affectedEntities.keySet()) {
                Entity entity = serverLevel.getEntity(id);
                if (entity != null && entity.isAlive()) {
                    entity.setDeltaMovement(launchVec);
                    entity.hurtMarked = true;

                    // 标记并加入碰撞检测集合
                    entity.getPersistentData().putBoolean(LAUNCH_TAG, true);
                    entity.getPersistentData().putString(CASTER_UUID_TAG, casterId.toString());
                    launchedEntities.add(id);
                }
            }

            if (!affectedEntities.isEmpty()) {
                serverLevel.playSound(
                        null, player.blockPosition(),
                        SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS,
                        1.5f, 1.2f);
            }
        }

        /** 清理所有被控实体 */
        public void cleanup() {
            // Only the tracking map is cleared; entities keep whatever velocity was last set.
            affectedEntities.clear();
        }
    }

    // ========================================================================
    // 爆炸监听器
    // ========================================================================

    /**
     * 监听实体tick事件，检测被释放的实体是否与方块碰撞。
     * 碰撞后延迟创建爆炸并播放爆炸音效。
     */
    private static class ExplosionListener {

        @SubscribeEvent
        public void onEntityLeave(EntityLeaveLevelEvent event) {
            // Removing an entity from the set when it leaves the level stops the set from holding
            // UUIDs that will never tick again, which would keep the listener registered forever.
            if (event.getLevel().isClientSide()) return;
            if (launchedEntities.remove(event.getEntity().getUUID())) {
                maybeUnregister();
            }
        }

        @SubscribeEvent
        public void onEntityTick(EntityTickEvent.Post event) {
            // This runs for every entity on every tick while the listener is registered, so
            // non-launched entities must return early.
            Entity entity = event.getEntity();
            if (entity.level().isClientSide()) return;

            UUID id = entity.getUUID();
            boolean isLaunched = launchedEntities.contains(id) || entity.getPersistentData().getBoolean(LAUNCH_TAG).orElse(false);

            if (!isLaunched) return;

            // 检测是否死亡或移除
            if (!entity.isAlive() || entity.isRemoved()) {
                launchedEntities.remove(id);
                entity.getPersistentData().remove(LAUNCH_TAG);
                entity.getPersistentData().remove(CASTER_UUID_TAG);
                maybeUnregister();
                return;
            }

            // 检测碰撞
            boolean collided = entity.horizontalCollision || entity.verticalCollision;

            if (collided) {
                if (entity.level() instanceof ServerLevel serverLevel) {
                    // 获取投掷者信息以执行带有归属的爆炸
                    String casterUUIDStr = entity.getPersistentData().getString(CASTER_UUID_TAG).orElse(null);
                    UUID casterUUID = casterUUIDStr != null ? UUID.fromString(casterUUIDStr) : null;
                    ServerPlayer caster = null;
                    if (casterUUID != null) {
                        caster = serverLevel.getServer().getPlayerList().getPlayer(casterUUID);
                    }

                    // The config is read once, when the collision happens; the queued task uses
                    // that captured value.
                    boolean destroyBlocks = StarDragonConfig.getBlockDestructionMode("true_gravity_field") != StarDragonConfig.BlockDestructionMode.OFF;
                    ServerPlayer finalCaster = caster;
                    Vec3 explosionPos = entity.position();
                    // 延迟 1-3 tick 后爆炸
                    int delay = 1 + serverLevel.getRandom().nextInt(3);
                    StarDragonMod.queueServerWork(delay, () -> {
                        // Skips the explosion when the server is gone before the queued work runs.
                        if (serverLevel.getServer() == null) return;
                        serverLevel.explode(
                                finalCaster, null, null,
                                explosionPos.x, explosionPos.y, explosionPos.z,
                                3.5f, false,
                                destroyBlocks ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
                    });
                }

                // 播放冲击音效
                entity.level().playSound(null,
                        entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS,
                        1.0f, 1.0f);

                // 移除跟踪
                launchedEntities.remove(id);
                entity.getPersistentData().remove(LAUNCH_TAG);
                entity.getPersistentData().remove(CASTER_UUID_TAG);
                maybeUnregister();
            }
        }

        /**
         * The listener unregisters only when no launched UUIDs remain; the flag reset lets
         * ensureExplosionListener register it again on the next launch.
         */
        private void maybeUnregister() {
            if (launchedEntities.isEmpty() && !hasPersistentLaunched()) {
                NeoForge.EVENT_BUS.unregister(EXPLOSION_LISTENER);
                explosionListenerRegistered = false;
            }
        }

        /** 始终返回 false：仅依赖 launchedEntities 集合判断 */
        private static boolean hasPersistentLaunched() {
            return false;
        }
    }
}
