/*
 * Decides whether an entity may be targeted on an owner's behalf. The candidate must be a living,
 * present, non-spectator entity and not a StarlightEntity. It must also not be the owner, or
 * allied to or owned by the owner. Finally it must be hostile, either by type or by targeting the
 * owner.
 */
package com.dratalia.stardragon.util;

import com.dratalia.stardragon.entity.StarlightEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;

import org.jetbrains.annotations.Nullable;

public final class StarlightTargeting {

	private StarlightTargeting() {
	}

	public static boolean isValidTarget(@Nullable LivingEntity owner, @Nullable Entity candidate) {
		if (!(candidate instanceof LivingEntity living))
			return false;
		if (!living.isAlive() || living.isRemoved() || living.isSpectator())
			return false;
		if (living instanceof StarlightEntity)
			return false;
		// The owner is compared by UUID. With a null owner, this check and the friendly check are
		// skipped, so only Enemy or MONSTER-category entities qualify.
		if (owner != null && living.getUUID().equals(owner.getUUID()))
			return false;
		if (owner != null && isFriendly(owner, living))
			return false;
		return isHostileTowards(owner, living);
	}

	private static boolean isFriendly(LivingEntity owner, LivingEntity candidate) {
		if (candidate.isAlliedTo(owner))
			return true;
		// Ownership is compared by reference to the given owner instance.
		if (candidate instanceof OwnableEntity ownable && ownable.getOwner() == owner)
			return true;
		return false;
	}

	private static boolean isHostileTowards(@Nullable LivingEntity owner, LivingEntity candidate) {
		if (candidate instanceof Enemy)
			return true;
		if (candidate.getType().getCategory() == MobCategory.MONSTER)
			return true;
		// A neutral mob counts only while its current target is the owner, and only after it has
		// passed the friendly check.
		if (owner != null && candidate instanceof Mob mob && mob.getTarget() == owner)
			return true;
		return false;
	}
}
