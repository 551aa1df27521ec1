// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.registry.attachments;

import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncCast;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import java.util.LinkedHashMap;
import java.util.Map;
import by.dragonsurvivalteam.dragonsurvival.registry.DSData;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/** A player's abilities, mana and current cast (DS keeps it as a player attachment). */
public class MagicData {
    private final Map<ResourceKey<DragonAbility>, DragonAbilityInstance> abilities = new LinkedHashMap<>();
    private @Nullable ResourceKey<DragonAbility> casting;
    private float currentMana;
    /** Ticks left until the current cast completes (what the client's cast bar shows). */
    private int castTimer;
    /** Ticks since the current cast started. */
    private int tickTimer;

    /** DS saves abilities (with their levels) and mana with the player: they come back at login. */
    public static final IAttachmentSerializer<MagicData> SERIALIZER = new IAttachmentSerializer<>() {
        @Override
        public MagicData read(IAttachmentHolder holder, ValueInput input) {
            MagicData data = new MagicData();
            for (String entry : input.getStringOr("abilities", "").split(",")) {
                if (entry.isEmpty()) continue;
                String[] idLevel = entry.split("=");
                DSData.ability(ResourceKey.create(DragonAbility.REGISTRY, Identifier.parse(idLevel[0]))).ifPresent(ability ->
                        data.abilities.put(ability.key(), new DragonAbilityInstance(ability, Integer.parseInt(idLevel[1]))));
            }
            data.currentMana = input.getFloatOr("mana", 0);
            return data;
        }

        @Override
        public boolean write(MagicData data, ValueOutput output) {
            if (data.abilities.isEmpty()) return false;
            StringBuilder abilities = new StringBuilder();
            data.abilities.forEach((key, instance) -> abilities.append(abilities.isEmpty() ? "" : ",").append(key.identifier()).append('=').append(instance.level()));
            output.putString("abilities", abilities.toString());
            output.putFloat("mana", data.currentMana);
            return true;
        }
    };

    public static MagicData getData(Player player) {
        return player.getData(DSDataAttachments.MAGIC.get());
    }

    public Map<ResourceKey<DragonAbility>, DragonAbilityInstance> getAbilities() {
        return abilities;
    }

    public @Nullable DragonAbilityInstance getAbility(ResourceKey<DragonAbility> key) {
        return abilities.get(key);
    }

    public @Nullable DragonAbilityInstance getCurrentlyCasting() {
        return casting == null ? null : abilities.get(casting);
    }

    public boolean isCasting() {
        return getCurrentlyCasting() != null;
    }

    public int getClientCastTimer() {
        return castTimer;
    }

    public float getCurrentMana() {
        return currentMana;
    }

    public void setCurrentMana(float mana) {
        currentMana = Math.max(0, mana);
    }

    /** Rebuilds the abilities from the species (level 1 without an upgrade, else 0 until the upgrade rules set it). */
    public void refresh(Player player, @Nullable Holder<DragonSpecies> species) {
        abilities.values().forEach(instance -> instance.setActive(false, player));
        abilities.clear();
        casting = null;
        if (species != null) {
            species.value().abilities().stream().forEach(holder -> abilities.put(holder.unwrapKey().orElseThrow(),
                    new DragonAbilityInstance(holder, holder.value().upgrade().isPresent() ? 0 : 1)));
        }
        currentMana = ManaHandler.getMaxMana(player);
    }

    /** Starts casting an active ability; false if it is unknown, passive, unusable, on cooldown, too expensive or another cast runs. */
    public boolean beginCasting(Player player, ResourceKey<DragonAbility> key) {
        DragonAbilityInstance instance = abilities.get(key);
        if (instance == null || instance.isPassive() || !instance.canBeCast() || isCasting()
                || !ManaHandler.hasEnoughMana(player, instance.value().activation().getInitialManaCost(instance.level()))) {
            return false;
        }
        instance.setActive(true, player);
        casting = key;
        castTimer = instance.castTime();
        tickTimer = 0;
        return true;
    }

    /** Key release (or a forced stop) of the current cast. */
    public void stopCasting(Player player) {
        DragonAbilityInstance instance = getCurrentlyCasting();
        if (instance != null) {
            instance.stop(player);
        }
        casting = null;
        castTimer = 0;
        tickTimer = 0;
    }

    /** Once per player tick (both sides), for dragons that are not spectators. */
    public void tickAbilities(Player player) {
        for (DragonAbilityInstance instance : abilities.values()) {
            instance.value().upgrade().ifPresent(upgrade -> {
                if (upgrade.upgradeType().getPath().equals("experience_levels")) {
                    int level = 0;
                    for (int next = 1; next <= upgrade.maximumLevel(); next++) {
                        int candidate = next;
                        int required = upgrade.levelRequirement().map(value -> (int) value.calculate(candidate)).orElse(0);
                        if (player.experienceLevel < required) break;
                        level = next;
                    }
                    instance.setLevel(level);
                }
            });
            instance.tickCooldown();
            if (!instance.isPassive() || instance.isConstantPassive()) {
                instance.tick(player);
            }
        }
        DragonAbilityInstance current = getCurrentlyCasting();
        if (current != null && !current.isActive()) {
            if (player instanceof ServerPlayer serverPlayer) {
                // The cast ended by itself (completed, out of mana, blocked): the client stops too.
                PacketDistributor.sendToPlayer(serverPlayer, new SyncCast(casting.identifier(), false));
            }
            casting = null;
        }
        if (isCasting()) {
            tickTimer++;
            castTimer = Math.max(0, current.castTime() - current.getCurrentTick());
        } else {
            castTimer = 0;
            tickTimer = 0;
            ManaHandler.regenerate(player);
        }
    }
}
