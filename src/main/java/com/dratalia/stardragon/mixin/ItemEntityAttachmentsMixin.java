package com.dratalia.stardragon.mixin;

import com.dratalia.stardragon.capability.IStarAttachments;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 与 {@link LivingEntityAttachmentsMixin} / {@link StarAttachmentsMixin} 相同策略：
 * 通过 Mixin 让掉落物实体也满足 {@link IStarAttachments}。
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityAttachmentsMixin implements IStarAttachments {
}
