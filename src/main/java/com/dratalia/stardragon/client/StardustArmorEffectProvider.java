/*
 * Presents the local player's own stardust armor aura as an entry in the Dragon Survival HUD
 * effect bar. current() reads the aura from StardustArmorClientState.self() and pairs it with the
 * ticks left at the level's present game time, returning null if there is no player, level or
 * aura. Title, icon, caster and a description of the aura's numbers come from the aura record.
 * Icons are cached per sprite path in a shared map, and ensureWhitelisted adds the ID to
 * DisplayType.ALWAYS_VISIBLE once per run.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.client.gui.DisplayType;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.StorageEntry;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.ClientEffectProvider;

import com.dratalia.stardragon.StarDragonMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * 玩家自身星辰护甲（aura）的 HUD 效果 provider，由 {@link StardustArmorProviderStorage} 提供。
 */
public record StardustArmorEffectProvider(StardustArmorClientState.Aura aura, int remaining) implements ClientEffectProvider, StorageEntry {

    public static final String ID = "star_dragon:stardust_armor";

    /**
     * Maps a sprite path to its texture Identifier; shared by all instances and never cleared, so
     * it grows with each distinct path.
     */
    private static final Map<String, Identifier> ICON_CACHE = new HashMap<>();
    private static boolean whitelisted;

    public static StardustArmorEffectProvider current() {
        Minecraft mc = Minecraft.getInstance();
        // The level is needed as well, because the remaining ticks are computed from its game
        // time.
        if (mc.player == null || mc.level == null) {
            return null;
        }
        StardustArmorClientState.Aura aura = StardustArmorClientState.self();
        if (aura == null) {
            return null;
        }
        // remaining is a snapshot taken from the level's getGameTime() value at creation. Each call
        // builds a new provider with the current value.
        return new StardustArmorEffectProvider(aura, aura.remainingTicks(mc.level.getGameTime()));
    }

    @Override
    public Identifier id() {
        return clientData().id();
    }

    @Override
    public boolean tick(Entity entity) {
        return true;
    }

    @Override
    public ClientData clientData() {
        String caster = aura.casterName();
        // A null or empty caster name gives an empty source component.
        Component source = (caster == null || caster.isEmpty()) ? Component.empty() : Component.literal(caster);
        return new ClientData(StarDragonMod.res("stardust_armor"), icon(), Component.translatable("dragon_ability.star_dragon.stardust_armor"), source);
    }

    @Override
    public Component getDescription() {
        // Example: damageReduction 0.25 shows as 25, and a regenerationInterval of 50 ticks shows
        // as 2.5 seconds; Locale.ROOT keeps the decimal separator a dot.
        return Component.translatable("dragon_ability.star_dragon.stardust_armor.aura",
                Math.round(aura.damageReduction() * 100.0F),
                Math.round(aura.absorption()),
                Math.round(aura.bonusHealth()),
                String.format(Locale.ROOT, "%.1f", aura.regenerationInterval() / 20.0F),
                String.format(Locale.ROOT, "%.1f", aura.regenerationAmount()));
    }

    @Override
    public int getDuration() {
        // Clamped to at least 1, so a total of 0 or less is reported as 1.
        return Math.max(1, aura.totalTicks());
    }

    @Override
    public int currentDuration() {
        // Frozen when current() built this record; a newer value needs a new call to current().
        return remaining;
    }

    public static void ensureWhitelisted() {
        if (whitelisted) {
            return;
        }
        // Set before the attempt, so a failure is logged once and not retried.
        whitelisted = true;
        try {
            List<String> current = DisplayType.ALWAYS_VISIBLE;
            if (current != null && !current.contains(ID)) {
                List<String> patched = new ArrayList<>(current);
                patched.add(ID);
                DisplayType.ALWAYS_VISIBLE = patched;
            }
        } catch (Throwable t) {
            StarDragonMod.LOGGER.warn("无法把星辰护甲加入 HUD 效果栏白名单，图标可能不显示", t);
        }
    }

    private Identifier icon() {
        String path = aura.iconSprite();
        if (path == null || path.isEmpty()) {
            path = "star_dragon:abilities/star/stardust_armor/stardust_armor_0";
        }
        // Example: the fallback star_dragon:abilities/star/stardust_armor/stardust_armor_0 maps to
        // star_dragon:textures/gui/sprites/abilities/star/stardust_armor/stardust_armor_0.png,
        // parsed only on the first request for that path.
        return ICON_CACHE.computeIfAbsent(path, p -> {
            Identifier sprite = Identifier.parse(p);
            return Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
        });
    }
}
