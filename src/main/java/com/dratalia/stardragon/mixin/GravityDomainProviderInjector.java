/*
 * Hooks the value returned by DSDataAttachments.getStorages(Entity, Class) and runs that list
 * through GravityDomainProviderStorage.append, then through StardustArmorProviderStorage.append.
 * The second result is what the caller receives. With require set to 0, startup continues even
 * when the target method is not found, and in that case neither provider is added.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.Storage;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.dratalia.stardragon.client.GravityDomainProviderStorage;
import com.dratalia.stardragon.client.StardustArmorProviderStorage;

import java.util.List;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 向 DSDataAttachments.getStorages(Entity, Class<?>) 的返回值追加自定义提供者，
 * 并使用 require=0 避免目标不存在时启动直接崩溃。
 */
@Mixin(value = DSDataAttachments.class, remap = false)
public class GravityDomainProviderInjector {

    @ModifyReturnValue(
            method = "getStorages(Lnet/minecraft/world/entity/Entity;Ljava/lang/Class;)Ljava/util/List;",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private static List<Storage<? extends ClientEffectProvider>> starDragon$addCustomProviders(
            List<Storage<? extends ClientEffectProvider>> storages,
            Entity entity,
            Class<?> type
    ) {
        // The gravity domain step runs first and its output feeds the stardust armor step; both
        // receive the same entity and type unchanged.
        List<Storage<? extends ClientEffectProvider>> result = GravityDomainProviderStorage.append(storages, entity, type);
        return StardustArmorProviderStorage.append(result, entity, type);
    }
}
