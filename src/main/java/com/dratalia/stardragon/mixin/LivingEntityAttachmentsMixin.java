package com.dratalia.stardragon.mixin;

import com.dratalia.stardragon.capability.IStarAttachments;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 让 {@link LivingEntity} 声明实现 {@link IStarAttachments}。
 * 实际实现由 {@link StarAttachmentsMixin} 注入到 Entity 上。
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityAttachmentsMixin implements IStarAttachments {
}
