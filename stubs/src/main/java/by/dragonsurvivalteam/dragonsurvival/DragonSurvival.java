// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncAbilityLevel;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncAddPenaltySupply;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncBreathParticles;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncCast;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncDragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.network.magic.SyncPenaltySupplyAmount;
import by.dragonsurvivalteam.dragonsurvival.network.syncing.SyncMana;
import by.dragonsurvivalteam.dragonsurvival.registry.DSData;
import by.dragonsurvivalteam.dragonsurvival.registry.DSBlockEntities;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MovementData;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.PenaltySupply;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.DragonSpecies;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbility;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.AbilityEntityEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.entity_effects.BreathParticlesEffect;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.penalty.DragonPenalty;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The host side of Dragon Survival for the launcher and tests: bootstrap, data loading, making a player a dragon,
 * casting, and the player tick that runs abilities and penalties.
 */
public final class DragonSurvival {
    public static final String MODID = "dragonsurvival";
    /** The codec registries DS creates; the launcher fires RegisterEvent once for each. */
    public static final List<Registry<?>> REGISTRIES = List.of(AbilityEntityEffect.REGISTRY, AbilityBlockEffect.REGISTRY);

    private DragonSurvival() {
    }

    /**
     * What DS's mod constructor does: its own ability effects, block entity types and payloads (on its mod bus) and its
     * player tick.
     */
    public static void register(IEventBus modBus) {
        // Registers only block entity types, one ability effect, seven client payloads and the
        // player tick. Dragon Survival's own mod constructor also registers its blocks, items and
        // much else, and this stub sets up none of those.
        DSBlockEntities.REGISTRY.register(modBus);
        modBus.addListener(RegisterEvent.class, DragonSurvival::registerEffects);
        modBus.addListener(RegisterPayloadHandlersEvent.class, DragonSurvival::registerPayloads);
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, DragonSurvival::onPlayerTick);
    }

    private static void registerEffects(RegisterEvent event) {
        // Only the breath_particles entity effect is registered, and nothing goes into the block
        // effect registry even though REGISTRIES lists it. Dragon Survival itself registers many
        // entity and block effect types.
        if (event.getRegistry() == AbilityEntityEffect.REGISTRY) {
            event.register(AbilityEntityEffect.REGISTRY_KEY, Identifier.fromNamespaceAndPath(MODID, "breath_particles"), () -> BreathParticlesEffect.CODEC);
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(MODID)
                .playToClient(SyncMana.TYPE, SyncMana.STREAM_CODEC, SyncMana::handleClient)
                .playToClient(SyncPenaltySupplyAmount.TYPE, SyncPenaltySupplyAmount.STREAM_CODEC, SyncPenaltySupplyAmount::handleClient)
                .playToClient(SyncAddPenaltySupply.TYPE, SyncAddPenaltySupply.STREAM_CODEC, SyncAddPenaltySupply::handleClient)
                .playToClient(SyncDragonSpecies.TYPE, SyncDragonSpecies.STREAM_CODEC, SyncDragonSpecies::handleClient)
                .playToClient(SyncAbilityLevel.TYPE, SyncAbilityLevel.STREAM_CODEC, SyncAbilityLevel::handleClient)
                .playToClient(SyncCast.TYPE, SyncCast.STREAM_CODEC, SyncCast::handleClient)
                .playToClient(SyncBreathParticles.TYPE, SyncBreathParticles.STREAM_CODEC, SyncBreathParticles::handleClient);
    }

    /** Loads abilities, penalties and species from resources by path, e.g. StandInLauncher.listResources("data"). */
    public static void loadData(Map<String, URL> resources) throws IOException {
        DSData.load(resources);
    }

    /**
     * Makes the player a dragon of the species (null: human) and rebuilds its abilities from the species.
     * A server player's client follows (as do levels and casts below).
     */
    public static void setSpecies(Player player, @Nullable Identifier speciesId) {
        Holder<DragonSpecies> species = null;
        if (speciesId != null) {
            species = DSData.species(ResourceKey.create(DragonSpecies.REGISTRY, speciesId))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown dragon species " + speciesId));
        }
        DragonStateProvider.getData(player).setSpecies(species);
        MagicData.getData(player).refresh(player, species);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new SyncDragonSpecies(speciesId));
        }
    }

    public static DragonAbilityInstance ability(Player player, Identifier abilityId) {
        DragonAbilityInstance instance = MagicData.getData(player).getAbility(ResourceKey.create(DragonAbility.REGISTRY, abilityId));
        if (instance == null) throw new IllegalArgumentException("Player has no ability " + abilityId);
        return instance;
    }

    public static void setAbilityLevel(Player player, Identifier abilityId, int level) {
        ability(player, abilityId).setLevel(level);
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new SyncAbilityLevel(abilityId, level));
        }
    }

    /** Starts casting an active ability (what pressing its key does); false if it cannot be cast now. */
    public static boolean beginCast(Player player, Identifier abilityId) {
        boolean began = MagicData.getData(player).beginCasting(player, ResourceKey.create(DragonAbility.REGISTRY, abilityId));
        if (began && player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new SyncCast(abilityId, true));
        }
        return began;
    }

    /** Stops the current cast (what releasing the key does). */
    public static void stopCast(Player player) {
        DragonAbilityInstance casting = MagicData.getData(player).getCurrentlyCasting();
        MagicData.getData(player).stopCasting(player);
        if (casting != null && player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new SyncCast(casting.ability().unwrapKey().orElseThrow().identifier(), false));
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        DragonStateHandler handler = DragonStateProvider.getData(player);
        if (!handler.isDragon() || player.isSpectator()) {
            return;
        }
        MovementData.getData(player).bodyYaw = player.yBodyRot;
        MagicData.getData(player).tickAbilities(player);
        if (player instanceof ServerPlayer dragon && !dragon.hasInfiniteMaterials() && dragon.tickCount > 1) {
            PenaltySupply supply = dragon.getData(DSDataAttachments.PENALTY_SUPPLY.get());
            for (Holder<DragonPenalty> penalty : handler.species().value().penalties().holders()) {
                penalty.value().apply(dragon, supply);
            }
        }
    }
}
