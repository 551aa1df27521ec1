/*
 * Adds client-side status entries to the list returned by ClientEffectProvider.getProviders. One
 * entry is for a gravity domain that contains the local player, and one is for the player's own
 * stardust armor aura. Each entry is a small record that turns the tracked domain or aura into
 * display data, a description, total and remaining ticks, and an icon texture. The incoming list
 * is never changed in place; it is returned as is when there is no local player or nothing to add.
 */
package com.dratalia.stardragon.mixin;

import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.GravityDomainTracker;
import com.dratalia.stardragon.client.StardustArmorClientState;
import com.dratalia.stardragon.entity.GravityDomainEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ClientEffectProvider.class, remap = false)
public interface ClientEffectProviderMixin {

    /**
     * With require = 0 the game still loads if the target method is not found, and no entries are
     * added in that case.
     */
    @ModifyReturnValue(method = "getProviders", at = @At("RETURN"), remap = false, require = 0)
    private static List<ClientEffectProvider> starDragon$addCustomEffects(List<ClientEffectProvider> providers) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return providers;

        // Copied only when something is added; otherwise the original list is returned
        List<ClientEffectProvider> result = null;

        var domain = GravityDomainTracker.domainContaining(player);
        if (domain != null) {
            result = new ArrayList<>(providers);
            result.add(new GravityDomainEffectProvider(domain));
        }

        var aura = StardustArmorClientState.self();
        if (aura != null) {
            // Remaining ticks are computed once here from the current game time, so the provider
            // shows the value from when the list was built.
            var now = player.level().getGameTime();
            if (result == null) {
                result = new ArrayList<>(providers);
            }
            result.add(new StardustArmorEffectProvider(aura, aura.remainingTicks(now)));
        }

        return result != null ? result : providers;
    }

    record GravityDomainEffectProvider(GravityDomainEntity domain) implements ClientEffectProvider {
        /**
         * Reported as the total duration in place of the domain's real length, while
         * currentDuration still follows the domain's remaining ticks.
         */
        private static final int NO_BLINK_DURATION = 100000;

        @Override
        public ClientData clientData() {
            var casterName = domain.getCasterName();
            Component source = casterName.isEmpty() ? Component.empty() : Component.literal(casterName);
            return new ClientData(
                StarDragonMod.res("gravity_domain"),
                icon(),
                Component.translatable("dragon_ability.star_dragon.gravitational_field"),
                source
            );
        }

        @Override
        public Component getDescription() {
            return domain.getDescriptionComponent();
        }

        @Override
        public int getDuration() {
            return NO_BLINK_DURATION;
        }

        @Override
        public int currentDuration() {
            return domain.getRemainingTicks();
        }

        /**
         * Turns a sprite id into its texture file; the default becomes
         * star_dragon:textures/gui/sprites/abilities/star/gravitational_field/gravitational_field_0.png.
         */
        private net.minecraft.resources.Identifier icon() {
            String spritePath = domain.getIconSprite();
            if (spritePath.isEmpty()) {
                spritePath = "star_dragon:abilities/star/gravitational_field/gravitational_field_0";
            }
            var sprite = Identifier.parse(spritePath);
            return Identifier.fromNamespaceAndPath(
                sprite.getNamespace(),
                "textures/gui/sprites/" + sprite.getPath() + ".png"
            );
        }
    }

    record StardustArmorEffectProvider(StardustArmorClientState.Aura aura, int remaining) implements ClientEffectProvider {
        // Resolved texture Identifiers per sprite path
        private static final Map<String, net.minecraft.resources.Identifier> ICON_CACHE = new HashMap<>();

        @Override
        public ClientData clientData() {
            // Unlike the gravity domain entry, a null caster name is also treated as absent.
            var caster = aura.casterName();
            Component source = caster == null || caster.isEmpty()
                ? Component.empty()
                : Component.literal(caster);
            return new ClientData(
                StarDragonMod.res("stardust_armor"),
                icon(),
                Component.translatable("dragon_ability.star_dragon.stardust_armor"),
                source
            );
        }

        @Override
        public Component getDescription() {
            // Shows damageReduction as a whole percent and the regeneration interval in seconds,
            // so 0.25 shows 25 and 40 ticks shows 2.0; Locale.ROOT keeps the dot as the decimal
            // separator.
            return Component.translatable(
                "dragon_ability.star_dragon.stardust_armor.aura",
                Math.round(aura.damageReduction() * 100f),
                Math.round(aura.absorption()),
                Math.round(aura.bonusHealth()),
                String.format(Locale.ROOT, "%.1f", aura.regenerationInterval() / 20f),
                String.format(Locale.ROOT, "%.1f", aura.regenerationAmount())
            );
        }

        @Override
        public int getDuration() {
            // At least 1, so a zero or negative total never reaches the display.
            return Math.max(1, aura.totalTicks());
        }

        @Override
        public int currentDuration() {
            return remaining;
        }

        private net.minecraft.resources.Identifier icon() {
            String spritePath = aura.iconSprite();
            if (spritePath == null || spritePath.isEmpty()) {
                spritePath = "star_dragon:abilities/star/stardust_armor/stardust_armor_0";
            }
            // Uses the same path conversion as the gravity icon; the static map is never cleared
            // and holds one entry per distinct sprite path.
            return ICON_CACHE.computeIfAbsent(spritePath, path -> {
                var sprite = Identifier.parse(path);
                return Identifier.fromNamespaceAndPath(
                    sprite.getNamespace(),
                    "textures/gui/sprites/" + sprite.getPath() + ".png"
                );
            });
        }
    }
}
