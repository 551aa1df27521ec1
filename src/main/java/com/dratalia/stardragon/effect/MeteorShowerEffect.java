/*
 * Runs a server-side meteor shower ability: apply works out every impact point up front, stores
 * them in a per-caster task, and a shared server tick listener advances each active task until it
 * ends. Each task counts ticks, lands the impacts whose delay equals the current tick, passes
 * damage and effects to MeteorShowerLogic, and shakes the screens of players tracking the caster.
 * Visual sync goes by distance: a player entering a task's range gets the full packet once,
 * stamped with the elapsed tick, and then a light progress packet every 20 ticks. The static task
 * map and registration flag are shared by all casters, so the listener is registered on first use
 * and unregistered once no task remains.
 */
package com.dratalia.stardragon.effect;

import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dratalia.stardragon.logic.MeteorShowerLogic;
import com.dratalia.stardragon.network.ScreenShakePacket;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;
import com.dratalia.stardragon.network.SyncMeteorShowerProgressPacket;
import com.dratalia.stardragon.util.VisualSyncRange;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 终结技：流星暴雨。持续性范围攻击。
 * <p>
 * 按距离同步（只有附近的 viewer 才同步初始包）。
 * 初始包只发一次（含完整陨落点列表 + 持续时间），
 * 轻量进度心跳每 1 秒一次让中途加入的 viewer 能对齐节奏。
 */
public class MeteorShowerEffect implements AbilityBlockEffect {
    /**
     * Only harm, radius, count and duration are required; a missing blast_radius becomes a
     * constant 10, damage_type becomes the vanilla magic damage type's identifier as a string, and
     * use_claw becomes false.
     */
    public static final MapCodec<MeteorShowerEffect> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LevelBasedValue.CODEC.fieldOf("harm").forGetter(e -> e.harm),
            LevelBasedValue.CODEC.fieldOf("radius").forGetter(e -> e.radius),
            LevelBasedValue.CODEC.fieldOf("count").forGetter(e -> e.count),
            LevelBasedValue.CODEC.fieldOf("duration").forGetter(e -> e.duration),
            LevelBasedValue.CODEC.optionalFieldOf("blast_radius", LevelBasedValue.constant(10f)).forGetter(e -> e.blastRadius),
            Codec.STRING.optionalFieldOf("damage_type", String.valueOf(net.minecraft.world.damagesource.DamageTypes.MAGIC.identifier())).forGetter(e -> e.damageType),
            Codec.BOOL.optionalFieldOf("use_claw", false).forGetter(e -> e.useClaw)
    ).apply(instance, MeteorShowerEffect::new));

    private final LevelBasedValue harm;
    private final LevelBasedValue radius;
    private final LevelBasedValue count;
    private final LevelBasedValue duration;
    private final LevelBasedValue blastRadius;
    private final String damageType;
    private final boolean useClaw;

    /**
     * Keyed by caster UUID, so each caster has at most one running shower. The map keeps insertion
     * order, so tasks tick in the order they were started.
     */
    private static final Map<UUID, MeteorShowerTask> ACTIVE_TASKS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Ticks every task once per server tick, after the tick, and drops finished ones through the
     * iterator so the map can be changed while looping. Once the map is empty the listener
     * unregisters itself and clears the flag, so idle servers pay nothing until the next apply
     * registers it again.
     */
    private static final Object TICK_LISTENER = new Object() {
        @SubscribeEvent
        public void onServerTick(ServerTickEvent.Post e) {
            Iterator<Map.Entry<UUID, MeteorShowerTask>> it = ACTIVE_TASKS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, MeteorShowerTask> entry = it.next();
                entry.getValue().tick();
                if (entry.getValue().finished) it.remove();
            }
            if (ACTIVE_TASKS.isEmpty()) {
                NeoForge.EVENT_BUS.unregister(TICK_LISTENER);
                listenerRegistered = false;
            }
        }
    };
    /**
     * Volatile so the flag written by the tick listener is seen by apply.
     */
    private static volatile boolean listenerRegistered = false;

    public MeteorShowerEffect(LevelBasedValue harm, LevelBasedValue radius, LevelBasedValue count,
                              LevelBasedValue duration, LevelBasedValue blastRadius,
                              String damageType, boolean useClaw) {
        this.harm = harm;
        this.radius = radius;
        this.count = count;
        this.duration = duration;
        this.blastRadius = blastRadius;
        this.damageType = damageType;
        this.useClaw = useClaw;
    }

    @Override
    public void apply(@NotNull ServerPlayer dragon, @NotNull DragonAbilityInstance ability,
                      @NotNull BlockPos target, @NotNull Direction direction) {
        // Tasks and packets exist only on the server; the cast on the next lines relies on this
        // check.
        if (dragon.level().isClientSide()) return;
        if (!listenerRegistered) {
            NeoForge.EVENT_BUS.register(TICK_LISTENER);
            listenerRegistered = true;
        }

        ServerLevel level = (ServerLevel) dragon.level();
        // A second cast while the caster's shower is still running is ignored, not queued.
        if (ACTIVE_TASKS.containsKey(dragon.getUUID())) return;

        // Vec3.atCenterOf gives the block's middle, so the extra 0.5 puts the center on the
        // block's top face: a target at y=64 gives center y=65.0.
        Vec3 center = Vec3.atCenterOf(target).add(0, 0.5, 0);
        Vec3 playerPos = dragon.position();
        Vec3 horizontalDir = new Vec3(center.x - playerPos.x, 0.0, center.z - playerPos.z);
        double hLen = horizontalDir.length();
        // If the caster stands straight above the target, the horizontal vector is near zero and
        // cannot be normalized, so +X is used as the fallback heading.
        if (hLen < 0.001) horizontalDir = new Vec3(1, 0, 0);
        else horizontalDir = horizontalDir.normalize();
        // The fall direction tilts 45 degrees down toward the target: a caster due west of it
        // gives horizontal (1,0,0) and meteorDirection of about (0.707,-0.707,0).
        Vec3 meteorDirection = new Vec3(horizontalDir.x, -1.0, horizontalDir.z).normalize();

        int lvl = ability.level();
        double rad = radius.calculate(lvl);
        // The casts truncate, so a count of 7.9 gives 7 meteors and a duration of 99.6 gives 99
        // ticks.
        int meteorCount = (int) count.calculate(lvl);
        int durationTicks = (int) duration.calculate(lvl);
        // The raw harm value is stored; unlike getDescription, no ability-damage attribute is
        // applied here.
        float dmg = harm.calculate(lvl);

        // 一次性算出所有陨落点（含 delayTicks），存进 task 和 packet
        List<SyncMeteorShowerPacket.ImpactPoint> impacts =
                MeteorShowerLogic.generateImpactPoints(level, center, rad, meteorCount, meteorDirection, durationTicks);

        // 初始包：含整段 impacts 与 durationTicks；progressTick=0
        SyncMeteorShowerPacket packet = new SyncMeteorShowerPacket(
                dragon.getUUID(), center, (float) rad, meteorCount, meteorDirection,
                impacts, durationTicks, 45f, 0);

        // 蓄力音效（3D 音效：距离越远音越小，方向可判断）
        level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.AMBIENT, 3.0f, 0.5f);

        // The prepared packet goes into the task; no viewer gets it until the task's first tick
        // runs syncPlayers.
        ACTIVE_TASKS.put(dragon.getUUID(), new MeteorShowerTask(
                dragon, center, impacts, dmg, blastRadius.calculate(lvl), damageType, useClaw, durationTicks, packet));
    }

    @Override
    public MapCodec<? extends AbilityBlockEffect> blockCodec() { return CODEC; }

    @Override
    public List<MutableComponent> getDescription(Player dragon, DragonAbilityInstance ability) {
        // Shown damage scales harm by the dragon's ability-damage attribute, for example harm 8
        // with attribute 1.5 shows 12.0.
        float dmg = harm.calculate(ability.level()) * (float) dragon.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        double rng = radius.calculate(ability.level());
        int cnt = (int) count.calculate(ability.level());
        // Arguments go in translation order: count, damage to one decimal, area radius and blast
        // radius as whole numbers.
        return List.of(Component.translatable(
                "ability.star_dragon.meteor_shower.desc",
                Component.literal(String.valueOf(cnt)).withStyle(ChatFormatting.GOLD),
                Component.literal(String.format("%.1f", dmg)).withStyle(ChatFormatting.RED),
                Component.literal(String.format("%.0f", rng)).withStyle(ChatFormatting.AQUA),
                Component.literal(String.format("%.0f", blastRadius.calculate(ability.level()))).withStyle(ChatFormatting.DARK_RED)
        ));
    }

    /**
     * Holds one cast's fixed impact schedule and its per-tick progress; owned by ACTIVE_TASKS and
     * driven only by the tick listener.
     */
    private static class MeteorShowerTask {
        private static final double METEOR_SHOWER_VISIBLE_MARGIN = 64.0;
        private static final double MAX_SYNC_RANGE = 576.0;
        private static final double MIN_SYNC_RANGE = 128.0;

        private final ServerPlayer caster;
        private final ServerLevel level;
        private final Vec3 center;
        private final List<SyncMeteorShowerPacket.ImpactPoint> impacts;
        private final float damage;
        private final String damageType;
        private final boolean useClaw;
        private final int durationTicks;
        private final float blastRadius;
        private final SyncMeteorShowerPacket fullPacket;
        /**
         * Players already sent the full packet; heartbeats go only to them, and leaving range
         * removes them so re-entry resends the full packet.
         */
        private final Set<java.util.UUID> syncedPlayers = new HashSet<>();

        private int tick;
        /**
         * Package-visible so the listener can read it and remove the entry.
         */
        boolean finished;

        MeteorShowerTask(ServerPlayer caster, Vec3 center,
                         List<SyncMeteorShowerPacket.ImpactPoint> impacts,
                         float damage, float blastRadius, String damageType, boolean useClaw,
                         int durationTicks, SyncMeteorShowerPacket fullPacket) {
            this.caster = caster;
            this.level = (ServerLevel) caster.level();
            this.center = center;
            this.impacts = impacts;
            this.damage = damage;
            this.blastRadius = blastRadius;
            this.damageType = damageType;
            this.useClaw = useClaw;
            this.durationTicks = durationTicks;
            this.fullPacket = fullPacket;
        }

        /**
         * Sync range is the player's view distance in blocks plus 64, clamped to 128 to 576: view
         * 96 gives 160, view 32 gives 128, view 600 gives 576.
         */
        private double syncRange(ServerPlayer p, ServerLevel level) {
            return Mth.clamp(VisualSyncRange.viewBlocks(p, level) + METEOR_SHOWER_VISIBLE_MARGIN,
                    MIN_SYNC_RANGE, MAX_SYNC_RANGE);
        }

        private void syncPlayers(ServerLevel level) {
            for (ServerPlayer p : level.players()) {
                double range = syncRange(p, level);
                // Squared distances are compared, so no square root is taken for each player each
                // tick.
                boolean inRange = p.distanceToSqr(center) <= range * range;
                if (inRange) {
                    // 只在加入监视列表时发一次初始包；之后只发进度心跳
                    if (syncedPlayers.add(p.getUUID())) {
                        // withElapsed stamps the current tick, so a player joining mid-shower
                        // starts the visuals in step with the server.
                        PacketDistributor.sendToPlayer(p, fullPacket.withElapsed(tick));
                    }
                } else {
                    syncedPlayers.remove(p.getUUID());
                }
            }
        }

        void tick() {
            if (finished) return;
            // The counter is raised before any check, so the first tick processed is 1 and delays
            // are matched against values from 1 upward.
            tick++;
            // A removed caster ends the task at once; no later impacts land and no further packets
            // go out.
            if (caster.isRemoved()) { finished = true; return; }

            syncPlayers(level);

            // 每 20 ticks 发一个进度心跳让 viewer 对齐
            if (tick % 20 == 0 && tick < durationTicks) {
                SyncMeteorShowerProgressPacket heartbeat =
                        new SyncMeteorShowerProgressPacket(caster.getUUID(), tick);
                for (ServerPlayer p : level.players()) {
                    if (syncedPlayers.contains(p.getUUID())) {
                        PacketDistributor.sendToPlayer(p, heartbeat);
                    }
                }
            }

            // 单一 ambient 音效：每 10 ticks 一次环境噪，3D 效果（远近不同）
            if (tick % 10 == 0 && tick > 0 && tick < durationTicks) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.BREEZE_WIND_CHARGE_BURST, SoundSource.AMBIENT,
                        5.0f, 0.3f + level.getRandom().nextFloat() * 0.4f);
            }

            // 落点：查表命中
            int landedThisTick = 0;
            // Every impact is scanned each tick; several may share a delay and land in the same
            // tick, and that count drives the shake strength below.
            for (SyncMeteorShowerPacket.ImpactPoint ip : impacts) {
                if (ip.delayTicks() == tick) {
                    MeteorShowerLogic.applyImpactDamage(level, caster,
                            ip.ix(), ip.iy(), ip.iz(),
                            damage, blastRadius, damageType, useClaw);
                    MeteorShowerLogic.playImpactEffects(level, ip.ix(), ip.iy(), ip.iz());
                    landedThisTick++;
                }
            }

            // 每 3 ticks 至多发 1 个屏幕震动包（仅当本 tick 有落点时）
            // 强度随本 tick 落点数量决定，最多不超过 0.6
            if (tick % 3 == 0 && landedThisTick > 0 && caster.level() == level) {
                // Each impact adds 0.05, capped at 0.6: 3 impacts give 0.15, and 12 or more give
                // 0.6.
                float intensity = Math.min(0.6f, landedThisTick * 0.05f);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                        new ScreenShakePacket(intensity, 1.5f, 3));
            }

            // The task runs 20 ticks past the duration before ending, so with a duration of 100 it
            // finishes at tick 120 and the listener removes it that same tick.
            if (tick >= durationTicks + 20) {
                finished = true;
            }
        }

    }

}
