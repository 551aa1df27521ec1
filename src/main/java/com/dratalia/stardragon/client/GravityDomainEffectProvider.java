/*
 * Presents the gravity domain that currently contains the local player as an entry in the Dragon
 * Survival HUD effect bar. current() asks GravityDomainTracker for that domain and wraps it in a
 * fresh record on every call, returning null when there is no player or no domain. Title, icon,
 * caster and remaining time are read from the wrapped entity each time they are requested, while
 * ensureWhitelisted adds the entry's ID to DisplayType.ALWAYS_VISIBLE once per run through a
 * shared static flag.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.client.gui.DisplayType;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.StorageEntry;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.entity.GravityDomainEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

public record GravityDomainEffectProvider(GravityDomainEntity domain) implements ClientEffectProvider, StorageEntry {
    private static final int NO_BLINK_DURATION = 100000;
    public static final String ID = "star_dragon:gravity_domain";
    /**
     * Shared by all instances; set on the first ensureWhitelisted call and never cleared.
     */
    private static boolean whitelisted;

    public static GravityDomainEffectProvider current() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        GravityDomainEntity domain = GravityDomainTracker.domainContaining(player);
        return domain == null ? null : new GravityDomainEffectProvider(domain);
    }

    @Override
    public Identifier id() {
        // Builds a whole ClientData just to read its id, which is
        // StarDragonMod.res("gravity_domain").
        return clientData().id();
    }

    @Override
    public boolean tick(Entity entity) {
        // Always true; the record holds only the domain reference and keeps no per-tick state of
        // its own.
        return true;
    }

    public static void ensureWhitelisted() {
        if (whitelisted) {
            return;
        }

        // Set before the attempt, so a failing attempt is logged once and not repeated.
        whitelisted = true;

        try {
            List<String> current = DisplayType.ALWAYS_VISIBLE;

            if (current != null && !current.contains(ID)) {
                // The list is copied and the field reassigned, so the previous list object itself
                // is never modified.
                List<String> patched = new ArrayList<>(current);

                patched.add(ID);
                DisplayType.ALWAYS_VISIBLE = patched;
            }
        } catch (Throwable t) {
            StarDragonMod.LOGGER.warn("无法把引力场加入 HUD 效果栏白名单，图标可能不显示", t);
        }
    }

    @Override
    public ClientData clientData() {
        return new ClientData(StarDragonMod.res("gravity_domain"), icon(), Component.translatable("dragon_ability.star_dragon.gravitational_field"), source());
    }

    @Override
    public Component getDescription() {
        return domain.getDescriptionComponent();
    }

    @Override
    public int getDuration() {
        // A fixed 100000 ticks is reported as the total no matter how long the domain actually
        // lasts; only currentDuration follows the entity.
        return NO_BLINK_DURATION;
    }

    @Override
    public int currentDuration() {
        return domain.getRemainingTicks();
    }

    private Component source() {
        // getCasterName must not return null, as isEmpty is called on it directly; an empty name
        // yields an empty source component.
        String casterName = domain.getCasterName();
        return casterName.isEmpty() ? Component.empty() : Component.literal(casterName);
    }

    private Identifier icon() {
        String path = domain.getIconSprite();
        if (path.isEmpty()) {
            path = "star_dragon:abilities/star/gravitational_field/gravitational_field_0";
        }
        
        // Example: the fallback
        // star_dragon:abilities/star/gravitational_field/gravitational_field_0 becomes
        // star_dragon:textures/gui/sprites/abilities/star/gravitational_field/gravitational_field_0.png.
        Identifier sprite = Identifier.parse(path);
        return Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
    }
}
