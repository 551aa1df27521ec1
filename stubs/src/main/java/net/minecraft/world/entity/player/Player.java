// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Player extends LivingEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(Player.class);
    private static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC)
            .sized(0.6F, 1.8F).build(null);

    private final GameProfile gameProfile;
    private final FoodData foodData = new FoodData();
    public int experienceLevel;

    protected Player(Level level, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    @Override
    protected AttributeSupplier.Builder createDefaultAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    /** A melee hit: posts AttackEntityEvent, then deals the attack damage attribute as player damage. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (level().isClientSide()) return;
        // Unlike Minecraft, which scales the hit by attack cooldown and adds critical and
        // enchantment damage, this stub deals the bare attribute value.
        target.hurtServer((ServerLevel) level(), damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public boolean hasInfiniteMaterials() {
        // Always false here; in Minecraft this is true for players with creative-mode abilities.
        return false;
    }

    public void sendSystemMessage(Component message) {
        // Only logs the text, whereas Minecraft delivers a server player's message to their chat.
        LOGGER.info("[chat to {}] {}", gameProfile.name(), message.getString());
    }

    public void sendOverlayMessage(Component message) {
        LOGGER.info("[overlay to {}] {}", gameProfile.name(), message.getString());
    }

    /** Players stay in the level after death; only their removal takes them out. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }
}
