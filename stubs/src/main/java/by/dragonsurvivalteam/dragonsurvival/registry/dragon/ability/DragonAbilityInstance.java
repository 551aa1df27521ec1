// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability;

import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.Activation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.ChanneledActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.PassiveActivation;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.activation.SimpleActivation;
import by.dragonsurvivalteam.dragonsurvival.util.DSConditions;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** A player's copy of an ability: level, enabled/active state, cooldown and the tick count of the current activation. */
public class DragonAbilityInstance {
    private final Holder<DragonAbility> ability;
    private int level;
    private boolean autoDisabled;
    private boolean active;
    private int currentTick;
    private int cooldown;

    public DragonAbilityInstance(Holder<DragonAbility> ability, int level) {
        this.ability = ability;
        this.level = level;
    }

    public Holder<DragonAbility> ability() {
        return ability;
    }

    public DragonAbility value() {
        return ability.value();
    }

    public int level() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.clamp(level, 0, value().maxLevel());
    }

    public Identifier getIcon() {
        return value().icon(level);
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return !autoDisabled;
    }

    public boolean isUsable() {
        return isEnabled() && level > 0;
    }

    public boolean isPassive() {
        return value().activation() instanceof PassiveActivation;
    }

    public boolean isConstantPassive() {
        return value().activation() instanceof PassiveActivation passive && passive.isConstant();
    }

    public boolean canBeCast() {
        return isUsable() && cooldown <= 0;
    }

    public int castTime() {
        return value().activation().getCastTime(level);
    }

    public boolean isApplyingEffects() {
        return isActive() && canBeCast() && currentTick >= castTime();
    }

    public void tickCooldown() {
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /** Starts (currentTick 0) or ends an activation; ending a constant passive removes its effects. */
    public void setActive(boolean active, Player player) {
        if (!active && this.active && isConstantPassive() && player instanceof ServerPlayer dragon) {
            value().actions().forEach(action -> action.effect().remove(dragon, this));
        }
        this.active = active;
        currentTick = 0;
    }

    /** Ends a cast: the cooldown only starts if the effects were already applying. */
    public void stop(Player player) {
        if (isApplyingEffects()) {
            cooldown = value().activation().getCooldown(level);
        }
        setActive(false, player);
    }

    public void tick(Player player) {
        if (player instanceof ServerPlayer dragon) {
            boolean blocked = value().usageBlocked().isPresent() && DSConditions.test(value().usageBlocked(), dragon, dragon);
            boolean reservedUnaffordable = isPassive() && !active && reservedCost() > ManaHandler.getMaxMana(player);
            autoDisabled = blocked || reservedUnaffordable;
        }
        if (isPassive()) {
            if (isUsable() != active) {
                setActive(isUsable(), player);
            }
        }
        if (active && canBeCast()) {
            tickActions(player);
        } else if (active && !isPassive() && !isUsable()) {
            stop(player);
        }
    }

    /** Mana reserved (taken off the max mana) while this ability is active. */
    public float reservedCost() {
        return value().activation().continuousManaCost().filter(Activation.ManaCost::reserved).map(cost -> cost.amount().calculate(level)).orElse(0f);
    }

    private void tickActions(Player player) {
        Activation activation = value().activation();
        ServerPlayer dragon = player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        int castTime = castTime();
        currentTick++;
        if (currentTick < castTime) {
            if (dragon != null) value().tickChargingActions(dragon, this, currentTick);
            return;
        }
        if (currentTick == castTime) {
            ManaHandler.consumeMana(player, activation.getInitialManaCost(level));
        }
        if (currentTick > castTime) {
            if (activation instanceof ChanneledActivation channeled && channeled.maxDuration().isPresent()
                    && currentTick - castTime > channeled.maxDuration().get().calculate(level)) {
                if (dragon != null) value().tickChannelCompletionActions(dragon, this, currentTick);
                stop(player);
                return;
            }
            var ticking = activation.continuousManaCost().filter(cost -> !cost.reserved());
            if (ticking.isPresent()) {
                float cost = ticking.get().amount().calculate(level);
                if (!ManaHandler.hasEnoughMana(player, cost)) {
                    stop(player);
                    return;
                }
                ManaHandler.consumeMana(player, cost);
            }
        }
        if (dragon != null) value().tickDefaultActions(dragon, this, currentTick);
        if (activation instanceof SimpleActivation || isPassive() && activation.getCooldown(level) > 0) {
            stop(player);
        }
    }
}
