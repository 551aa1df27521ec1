/*
 * Attaches one StarAttachmentsCapability to every entity and carries a player's attachments across
 * a clone. When a server player dies, the store is saved into DEATH_SNAPSHOTS under the player's
 * UUID. The clone handler then loads that snapshot into the new player's store, or copies from the
 * original entity when no snapshot exists or the clone is not a death.
 */
package com.dratalia.stardragon.capability;

import com.dratalia.stardragon.StarDragonMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 为所有实体挂载星辰附加容器并维护其生命周期。
 *
 * <p>策略：
 * <ul>
 * <li>{@link AttachCapabilitiesEvent}：新实体一律挂载空的容器；死亡重生的玩家在
 *     {@link #onClone} 中由监听器把旧容器内容拷入新容器。</li>
 * <li>{@link LivingDeathEvent}：死亡时把容器 NBTTag 缓存到 {@link #DEATH_SNAPSHOTS}。</li>
 * <li>{@link PlayerEvent.Clone}（{@code wasDeath=true}）：服务端重生时把缓存内容装入新容器；
 *     无缓存时从旧实体直接拷贝。</li>
 * <li>磁盘存档由 {@link StarAttachmentsCapability} 的 NBTTag 往返负责。</li>
 * </ul></p>
 */
@Mod.EventBusSubscriber(modid = "star_dragon")
public final class StarAttachmentsEvents {

    private static final ResourceLocation KEY = StarDragonMod.res("attachments");

    /** death-respawn 缓存：死亡玩家 UUID → 死亡时的容器快照。 */
    private static final Map<UUID, CompoundTag> DEATH_SNAPSHOTS = new HashMap<>();

    private StarAttachmentsEvents() {
    }

    @SubscribeEvent
    public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Skips entities that already have a provider under KEY, so the capability is never added
        // twice.
        if (event.getCapabilities().containsKey(KEY)) return;
        event.addCapability(KEY, new StarAttachmentsCapability());
    }

    /** 死亡瞬间保存玩家容器内容。 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getCapability(StarAttachmentsCapability.CAPABILITY).resolve()
                    .ifPresent(store -> DEATH_SNAPSHOTS.put(player.m_20148_(), store.save()));
        }
    }

    /** 克隆时把容器内容搬到新能力：死亡优先用快照，否则从旧实体拷贝。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClone(PlayerEvent.Clone event) {
        // Runs at HIGHEST priority, so Clone listeners at lower priority already see the moved
        // data.
        LazyOptional<AttachmentStore> newStoreOpt = event.getEntity()
                .getCapability(StarAttachmentsCapability.CAPABILITY);
        AttachmentStore newStore = newStoreOpt.resolve().orElse(null);
        if (newStore == null) return;
        // A snapshot holds only entries that have a serializer, so on this path values of types
        // without one are dropped, while the fallback copy below also carries those.
        if (event.isWasDeath()) {
            CompoundTag snapshot = DEATH_SNAPSHOTS.remove(event.getOriginal().m_20148_());
            if (snapshot != null) {
                newStore.load(snapshot);
                return;
            }
        }
        // 保守回退：从旧实体直接拷
        AttachmentStore oldStore = event.getOriginal()
                .getCapability(StarAttachmentsCapability.CAPABILITY).resolve().orElse(null);
        // The copy shares the value objects with the original player's store instead of
        // duplicating them.
        if (oldStore != null && oldStore != newStore) {
            newStore.copyFrom(oldStore);
        }
    }
}
