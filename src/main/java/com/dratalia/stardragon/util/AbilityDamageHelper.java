/*
 * Computes ability damage from the player's attributes and resolves the damage source named in
 * ability config. calculate and calculateScale can temporarily equip the claw inventory's dragon
 * sword so its modifiers count. Both return a swapped flag that the caller must later pass to
 * swapFinish to restore the inventory. createSource turns a configured damage type id into a
 * DamageSource with the player as attacker, falling back to a player-caused explosion. Each
 * unresolvable id string is warned about at most once.
 */
package com.dratalia.stardragon.util;

import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ClawToolHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.DSAttributes;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.ClawInventoryData;

import com.dratalia.stardragon.StarDragonMod;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 能力伤害辅助：按龙能力伤害属性计算伤害，可选地临时把龙爪栏的剑换上以计入武器加成，
 * 并解析配置中的伤害类型。
 */
public class AbilityDamageHelper {

    private AbilityDamageHelper() {}

    /** 计算能力伤害；useClawInventory 时临时换上龙爪剑，调用方之后须调用 swapFinish() 换回。 */
    public static DamageResult calculate(ServerPlayer sender, float baseDamage, boolean useClawInventory) {
        // The attack damage is read before any swap, so the difference taken later isolates the
        // sword's bonus.
        double baseAttack = sender.getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean clawSwapped = false;

        if (useClawInventory) {
            ItemStack dragonSword = ClawToolHandler.getDragonSword(sender);
            // A null or empty sword skips the swap entirely. The contribution then stays 0 and the
            // flag stays false.
            if (dragonSword != null && !dragonSword.isEmpty()) {
                ClawInventoryData clawData = ClawInventoryData.getData(sender);
                if (clawData != null) {
                    clawData.swapStart(sender, dragonSword, ClawInventoryData.Slot.SWORD.ordinal());
                    clawSwapped = true;
                }
            }
        }

        // The ability scale is read after the swap, so any modifier the sword adds to it is
        // included.
        float abilityScale = (float) sender.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);

        float swordContribution = 0.0f;
        if (clawSwapped) {
            double clawAttack = sender.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // The sword bonus is the attack damage after the swap minus the attack damage before
            // it.
            swordContribution = (float) (clawAttack - baseAttack);
        }

        // Example: base 10 with a scale of 1.5, and attack damage of 4 before the swap and 9
        // after. This gives 10 × 1.5 + 5 = 20. Without a swap the result would be 15.
        float totalDamage = baseDamage * abilityScale + swordContribution;
        // When swapped is true, the sword stays equipped until the caller runs swapFinish with
        // this flag.
        return new DamageResult(totalDamage, clawSwapped);
    }

    @SuppressWarnings("null")
    public static DamageSource createSource(ServerLevel level, ServerPlayer sender, String damageTypeKey) {
        // A null or blank key goes straight to the explosion fallback without logging.
        if (damageTypeKey != null && !damageTypeKey.isBlank()) {
            DamageSource configured = resolveById(level, sender, damageTypeKey);
            if (configured != null) return configured;
        }
        // 未配置或无法解析时，回退为玩家造成的爆炸伤害
        return level.damageSources().explosion(sender, sender);
    }

    /**
     * 按 id 解析伤害类型，以下情况返回 null：
     *  - id 不合法（会记录警告）
     *  - 注册表中不存在该伤害类型（会记录警告）
     *  - id 为爆炸类伤害，交由默认的爆炸来源处理
     */
    @Nullable
    private static DamageSource resolveById(ServerLevel level, ServerPlayer sender, String damageTypeKey) {
        // tryParse returns null for a malformed id instead of throwing. That case is warned about
        // and falls back.
        Identifier id = Identifier.tryParse(damageTypeKey);
        if (id == null) {
            warnUnresolved(damageTypeKey);
            return null;
        }
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, id);
        // Both explosion ids return null on purpose, so createSource builds its own explosion
        // source from sender.
        if (key.equals(DamageTypes.EXPLOSION) || key.equals(DamageTypes.PLAYER_EXPLOSION)) {
            // explosion ids use the default explosion source
            return null;
        }
        var registryAccess = level.registryAccess();
        var damageTypeRegistry = registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE);
        // The registry is checked for the key first, so getOrThrow below cannot fail for an
        // unregistered type.
        if (damageTypeRegistry.listElements().anyMatch(h -> h.key().equals(key))) {
            // The single-entity constructor makes the sender both the direct and the causing
            // entity.
            return new DamageSource(damageTypeRegistry.getOrThrow(key), sender);
        }
        // parseable id but no matching DamageType registered — strict reject
        warnUnresolved(damageTypeKey);
        return null;
    }

    /** public result returned by calculate(); swapped flag must be passed so callsite can swapFinish. */
    public record DamageResult(float damage, boolean swapped) {}

    private static void warnUnresolved(String damageTypeKey) {
        // add returns false for a string already in the set, so each distinct bad id is logged
        // once for the process lifetime.
        if (WARNED_TYPES.add(damageTypeKey)) {
            StarDragonMod.LOGGER.warn(
                "Unknown damage_type '{}' in an ability config; falling back to a player explosion. "
                    + "Check the id against the minecraft:damage_type registry.",
                damageTypeKey);
        }
    }

    private static final Set<String> WARNED_TYPES = ConcurrentHashMap.newKeySet();

    /** Swaps the claw inventory back if calculate() or calculateScale() swapped it. */
    public static void swapFinish(Player sender, boolean swapped) {
        // A false flag does nothing, so the flag from either result can be passed through
        // unchanged.
        if (!swapped) return;
        ClawInventoryData clawData = ClawInventoryData.getData(sender);
        if (clawData != null) clawData.swapFinish(sender);
    }

    /**
     * 只读取龙能力伤害倍率；useClawInventory 时先换上龙爪剑再读取，调用方之后须调用 swapFinish() 换回。
     */
    public static ScaleResult calculateScale(ServerPlayer sender, boolean useClawInventory) {
        // The scale is read first so that it still holds the pre-swap value when no swap happens.
        float abilityScale = (float) sender.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
        boolean swapped = false;
        if (useClawInventory) {
            ItemStack dragonSword = ClawToolHandler.getDragonSword(sender);
            if (dragonSword != null && !dragonSword.isEmpty()) {
                ClawInventoryData clawData = ClawInventoryData.getData(sender);
                if (clawData != null) {
                    clawData.swapStart(sender, dragonSword, ClawInventoryData.Slot.SWORD.ordinal());
                    swapped = true;
                    // The scale is re-read after the swap to pick up the sword's modifiers. Unlike
                    // calculate, no attack damage bonus is added here.
                    abilityScale = (float) sender.getAttributeValue(DSAttributes.DRAGON_ABILITY_DAMAGE);
                }
            }
        }
        return new ScaleResult(abilityScale, swapped);
    }

    /** public result returned by calculateScale(). */
    public record ScaleResult(float scale, boolean swapped) {}
}
