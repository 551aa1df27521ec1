/*
 * Entry point of the star_dragon mod. The constructor stops loading unless Dragon Survival is
 * present, then registers the deferred registries and configs, the mod-bus listeners, and the
 * game-bus handler classes, and maps constellation indices to description providers. Client-only
 * classes are registered only on the physical client. The instance itself listens on the game bus
 * for several things: server ticks, which bracket the time effects and drain the delayed work
 * queue; block breaks, which feed an advancement trigger; an advancement that fires an easter egg
 * once; and logins, respawns and dimension changes, which push the constellation and server config
 * to the client. The static workQueue is the one piece of shared state: queueServerWork fills it,
 * tick drains it, and server stop clears it.
 */
package com.dratalia.stardragon;

import by.dragonsurvivalteam.dragonsurvival.registry.DSBlockEntities;
import com.dratalia.stardragon.block.StarcubessBlockEntity;
import com.dratalia.stardragon.client.ClientModEvents;
import com.dratalia.stardragon.client.StarDragonKeyMappings;
import com.dratalia.stardragon.condition.BlockDestructionCondition;
import com.dratalia.stardragon.condition.StarlightNightCondition;
import com.dratalia.stardragon.condition.TargetHasGlowingCondition;
import com.dratalia.stardragon.condition.TimeAbilityMutexCondition;
import com.dratalia.stardragon.condition.TimeModeCondition;
import com.dratalia.stardragon.effect.AquariusEffect;
import com.dratalia.stardragon.effect.AriesEffect;
import com.dratalia.stardragon.effect.CancerEffect;
import com.dratalia.stardragon.effect.CapricornusEffect;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.dratalia.stardragon.effect.GeminiEffect;
import com.dratalia.stardragon.effect.LeoEffect;
import com.dratalia.stardragon.effect.LibraEffect;
import com.dratalia.stardragon.effect.PiscesEffect;
import com.dratalia.stardragon.effect.SagittariusEffect;
import com.dratalia.stardragon.effect.ScorpiusEffect;
import com.dratalia.stardragon.effect.TaurusEffect;
import com.dratalia.stardragon.effect.TimeEffect;
import com.dratalia.stardragon.effect.VirgoEffect;
import com.dratalia.stardragon.entity.GeminiPhantomEntity;
import com.dratalia.stardragon.entity.StarlightEntity;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.init.ModEntities;
import com.dratalia.stardragon.init.ModNetwork;
import com.dratalia.stardragon.init.ModParticles;
import com.dratalia.stardragon.init.ModSounds;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.init.StarDragonModItems;
import com.dratalia.stardragon.init.StarDragonModMobEffects;
import com.dratalia.stardragon.init.StarDragonModTabs;
import com.dratalia.stardragon.logic.AquariusEventHandler;
import com.dratalia.stardragon.logic.AriesEventHandler;
import com.dratalia.stardragon.logic.CancerEventHandler;
import com.dratalia.stardragon.logic.CapricornusEventHandler;
import com.dratalia.stardragon.logic.GeminiEventHandler;
import com.dratalia.stardragon.logic.GravityDomainPersistence;
import com.dratalia.stardragon.logic.LeoEventHandler;
import com.dratalia.stardragon.logic.LibraEventHandler;
import com.dratalia.stardragon.logic.PiscesEventHandler;
import com.dratalia.stardragon.logic.SagittariusEventHandler;
import com.dratalia.stardragon.logic.ScorpiusEventHandler;
import com.dratalia.stardragon.logic.StardustArmorHandler;
import com.dratalia.stardragon.logic.TaurusEventHandler;
import com.dratalia.stardragon.logic.VirgoEventHandler;
import com.dratalia.stardragon.network.EasterEggTriggerPacket;
import com.dratalia.stardragon.network.ServerConfigSyncPacket;
import com.dratalia.stardragon.network.SyncConstellationPacket;
import com.dratalia.stardragon.registry.ConstellationAbilityRegistry;
import com.dratalia.stardragon.trigger.BlockBrokenTrigger;
import com.dratalia.stardragon.util.ProtectionChecker;
import com.dratalia.stardragon.util.StarlightDimensionRules;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.util.thread.SidedThreadGroups;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("star_dragon")
public class StarDragonMod {
    public static final String MODID = "star_dragon";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /**
     * Pending delayed actions, each paired with its remaining tick count, which tick decrements in
     * place. The queue is static, so it outlives any single server instance.
     */
    private static final Collection<Tuple<Runnable, Integer>> workQueue = new ConcurrentLinkedQueue<>();

    public StarDragonMod(IEventBus modEventBus, ModContainer modContainer) {
        // This check comes before any registration, and a missing Dragon Survival aborts mod
        // construction with a RuntimeException. Later code references Dragon Survival's
        // block-entity registry directly.
        if (!ModList.get().isLoaded("dragonsurvival")) {
            throw new RuntimeException("Dragon Survival mod is required but not found!");
        }
        StarDragonModBlocks.REGISTRY.register(modEventBus);
        
        StarDragonModItems.REGISTRY.register(modEventBus);
        
        ModAttachments.REGISTRY.register(modEventBus);
        ModParticles.REGISTRY.register(modEventBus);
        ModEntities.REGISTRY.register(modEventBus);
        ModSounds.REGISTRY.register(modEventBus);
        TimeAbilityMutexCondition.REGISTRY.register(modEventBus);
        StarlightNightCondition.REGISTRY.register(modEventBus);
        BlockDestructionCondition.REGISTRY.register(modEventBus);
        TargetHasGlowingCondition.REGISTRY.register(modEventBus);
        TimeModeCondition.REGISTRY.register(modEventBus);
        
        // The register for the starcubess block-entity type is built here rather than in an init
        // class, and StarcubessBlockEntity.TYPE is assigned its holder. That field is therefore
        // unset until this constructor has run.
        DeferredRegister<BlockEntityType<?>> beReg = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
        // The supplier runs only when the block-entity-type registry is populated, which follows
        // block registration, so STARCUBESS.get() resolves at that point. The type accepts only
        // that one block.
        StarcubessBlockEntity.TYPE = beReg.register("starcubess",
                () -> new BlockEntityType<>(StarcubessBlockEntity::new,
                        new Block[]{(Block) StarDragonModBlocks.STARCUBESS.get()}));
        beReg.register(modEventBus);
        
        StarDragonModTabs.REGISTRY.register(modEventBus);
        StarDragonModMobEffects.REGISTRY.register(modEventBus);
        
        // The client spec covers per-player settings. The server spec is the one whose first load
        // can trigger the migrations in onConfigLoaded.
        modContainer.registerConfig(ModConfig.Type.CLIENT, StarDragonClientConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, StarDragonConfig.SPEC);
        
        // Each of these listeners is bound to the mod bus, where lifecycle, registration and
        // config events fire.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerEntityAttributes);
        modEventBus.addListener(this::onConfigLoaded);
        modEventBus.addListener(this::registerPayloads);
        modEventBus.addListener(this::registerTriggerTypes);
        modEventBus.addListener(this::addSourceOfMagicBlock);

        // Handler classes are registered as classes, so only their static @SubscribeEvent methods
        // receive game-bus events.
        NeoForge.EVENT_BUS.register(AriesEventHandler.class);
        NeoForge.EVENT_BUS.register(TaurusEventHandler.class);
        NeoForge.EVENT_BUS.register(GeminiEventHandler.class);
        NeoForge.EVENT_BUS.register(CancerEventHandler.class);
        NeoForge.EVENT_BUS.register(LeoEventHandler.class);
        NeoForge.EVENT_BUS.register(VirgoEventHandler.class);
        NeoForge.EVENT_BUS.register(LibraEventHandler.class);
        NeoForge.EVENT_BUS.register(ScorpiusEventHandler.class);
        NeoForge.EVENT_BUS.register(SagittariusEventHandler.class);
        NeoForge.EVENT_BUS.register(CapricornusEventHandler.class);
        NeoForge.EVENT_BUS.register(AquariusEventHandler.class);
        NeoForge.EVENT_BUS.register(PiscesEventHandler.class);
        NeoForge.EVENT_BUS.register(StardustArmorHandler.class);
        NeoForge.EVENT_BUS.register(GravityDomainPersistence.class);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        // Registering the instance lets the non-static @SubscribeEvent methods below receive
        // game-bus events.
        NeoForge.EVENT_BUS.register(this);

        initConstellationRegistry();
        
        // ClientModEvents and StarDragonKeyMappings are touched only on the physical client, so a
        // dedicated server never loads them.
        if (FMLEnvironment.getDist().isClient()) {
            modEventBus.register(ClientModEvents.class);
            modEventBus.register(StarDragonKeyMappings.class);
        }
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda to the main thread after parallel setup, but this one only
        // logs.
        event.enqueueWork(() -> {
            LOGGER.info("Star Dragon mod common setup complete");
        });
    }

    private void onConfigLoaded(final ModConfigEvent.Loading event) {
        // Migrations run only for this mod's SERVER config, on first load and not on reload, and only
        // when the loader has just backed the file up to correct it: they read that backup. Other
        // mods' configs and the client config reach this listener too.
        if (event.getConfig().getModId().equals(MODID) && event.getConfig().getType() == ModConfig.Type.SERVER
                && StarDragonConfig.justBackedUp(event.getConfig())) {
            StarDragonConfig.migrateOldBlockDestructionConfig(event.getConfig());
            StarDragonConfig.migrateOldTimeAbilityConfig(event.getConfig());
            StarDragonConfig.migratePartialProtectionRename(event.getConfig());
        }
    }

    /**
     * Each custom living entity type needs its default attribute set supplied here before it can
     * be spawned. Both come from the entity classes' own builders.
     */
    private void registerEntityAttributes(final EntityAttributeCreationEvent event) {
        event.put(ModEntities.STELLAR_CELL.get(), StarlightEntity.createAttributes().build());
        event.put(ModEntities.GEMINI_PHANTOM.get(), GeminiPhantomEntity.createAttributes().build());
    }

    private void registerCommands(RegisterCommandsEvent event) {
    }

    /**
     * Each index from 0 to 11 gets exactly two entries, one from each of the twelve effect
     * classes. One is a static description function and the other a dynamic provider, both keyed
     * by the same integer.
     */
    private void initConstellationRegistry() {
        ConstellationAbilityRegistry.INSTANCE.register(0, AriesEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.register(1, TaurusEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(0, AriesEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(1, TaurusEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(2, GeminiEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(2, GeminiEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(3, CancerEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(3, CancerEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(4, LeoEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(4, LeoEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(5, VirgoEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(5, VirgoEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(6, LibraEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(6, LibraEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(7, ScorpiusEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(7, ScorpiusEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(8, SagittariusEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(8, SagittariusEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(9, CapricornusEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(9, CapricornusEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(10, AquariusEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(10, AquariusEffect::getDynamicDescription);
        ConstellationAbilityRegistry.INSTANCE.register(11, PiscesEffect::getStaticDescription);
        ConstellationAbilityRegistry.INSTANCE.registerDynamicProvider(11, PiscesEffect::getDynamicDescription);
    }

    private void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Payload handlers are registered under protocol version "2". A client and server
        // declaring different versions for this channel will not connect.
        ModNetwork.register(event.registrar(MODID).versioned("2"));
    }

    private void registerTriggerTypes(RegisterEvent event) {
        // RegisterEvent fires once per registry, so the key test keeps the trigger out of every
        // other registry. res makes its id star_dragon:block_broken.
        if (event.getRegistryKey() == Registries.TRIGGER_TYPE) {
            event.register(Registries.TRIGGER_TYPE, res("block_broken"), () -> BlockBrokenTrigger.INSTANCE);
        }
    }

    private void addSourceOfMagicBlock(final BlockEntityTypeAddBlocksEvent event) {
        // The star source of magic uses Dragon Survival's block entities (the root's and its parts' placeholders),
        // whose types allow only Dragon Survival's blocks.
        event.modify(DSBlockEntities.SOURCE_OF_MAGIC_TILE_ENTITY.getKey(), StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get());
        // The placeholder type gets the same block as the root tile entity, so every part of the
        // star source of magic can hold its block entity.
        event.modify(DSBlockEntities.SOURCE_OF_MAGIC_PLACEHOLDER.getKey(), StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get());
    }

    @SubscribeEvent
    public void onBlockBreak(BreakBlockEvent event) {
        // Breaks that another listener already cancelled do not count toward the trigger.
        if (event.isCanceled()) return;
        // Breaks that ProtectionChecker flags as internal checks are skipped, so they never fire
        // the advancement trigger.
        if (ProtectionChecker.isInternalBreakCheck()) return;
        // Only server-side players are passed on, because the trigger takes a ServerPlayer and the
        // block state being broken.
        if (event.getPlayer() instanceof ServerPlayer sp) {
            BlockBrokenTrigger.INSTANCE.trigger(sp, event.getState());
        }
    }

    // Runs the action after the given number of server ticks; non-positive delays run it at once.
    public static void queueServerWork(int tick, Runnable action) {
        // Calls from any thread outside the server thread group, the client thread included, are
        // logged and discarded rather than queued. The queue is drained only on the server tick.
        if (Thread.currentThread().getThreadGroup() != SidedThreadGroups.SERVER) {
            LOGGER.warn("queueServerWork called from non-server thread, dropping work");
            return;
        }
        // A tick of 0 or -5 runs the action synchronously inside the caller. A tick of 3 is stored
        // and runs on the third Post tick after this call.
        if (tick <= 0) {
            action.run();
            return;
        }
        workQueue.add(new Tuple<>(action, tick));
    }

    @SubscribeEvent
    public void tickPre(ServerTickEvent.Pre event) {
        // This is paired with the checkAndRestore calls in tick, so the day-time effect brackets
        // every server tick, freezing before it and restoring after.
        DayTimeEffect.freezeBeforeTick(event.getServer());
    }

    @SubscribeEvent
    public void tick(ServerTickEvent.Post event) {
        // Both time effects are restored before any queued work runs, so queued actions see the
        // state after restoration.
        TimeEffect.checkAndRestore(event.getServer());
        DayTimeEffect.checkAndRestore(event.getServer());
        // The count is decremented before the test, so a delay of n runs on the nth Post tick
        // after queueing. Only work queued before this tick is visited: work an action queues now
        // waits for the next tick.
        var queuedBefore = java.util.Set.copyOf(workQueue);
        // The count is mutated inside the Tuple in place. For example, an entry queued with 2
        // drops to 1 on the first Post tick and stays. On the second it drops to 0, runs, and is
        // removed.
        workQueue.removeIf(work -> {
            if (!queuedBefore.contains(work)) return false;
            work.setB(work.getB() - 1);
            if (work.getB() <= 0) {
                work.getA().run();
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The static queue would otherwise carry unrun actions into the next server started in the
        // same process. Clearing it first means no pending work runs during shutdown.
        workQueue.clear();
        // Both time effects are given the stopping server so they can settle their own state
        // before the server shuts down.
        TimeEffect.onServerStopping(event.getServer());
        DayTimeEffect.onServerStopping(event.getServer());
    }

    @SubscribeEvent
    public void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        // Only this one advancement, star_dragon:star/higher_dimension_gaze, starts the easter
        // egg. Every other earned advancement returns immediately.
        Identifier gazeId = Identifier.fromNamespaceAndPath(MODID, "star/higher_dimension_gaze");
        if (!event.getAdvancement().id().equals(gazeId)) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            // The EASTER_EGG_TRIGGERED attachment makes the packet go out at most once per player.
            // The flag is set before sending, so a repeat of this event finds it already true.
            if (player.getData(ModAttachments.EASTER_EGG_TRIGGERED.get())) return;
            player.setData(ModAttachments.EASTER_EGG_TRIGGERED.get(), true);
            // The empty array is the varargs slot for extra payloads, and no other payload is sent
            // with this one.
            PacketDistributor.sendToPlayer(player, new EasterEggTriggerPacket(), new CustomPacketPayload[0]);
            LOGGER.info("Easter egg triggered for player {}", player.getName().getString());
        }
    }

    /**
     * Builds an identifier in this mod's namespace, for example res("block_broken") gives
     * star_dragon:block_broken.
     */
    public static Identifier res(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }

    @SubscribeEvent
    public void syncConstellationOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // On respawn the client gets a new player entity, so the constellation value stored in the
        // server-side attachment is sent again.
        if (event.getEntity() instanceof ServerPlayer sp) {
            int c = sp.getData(ModAttachments.CONSTELLATION.get());
            PacketDistributor.sendToPlayer(sp, new SyncConstellationPacket(c), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public void syncServerConfigOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The client receives a freshly built snapshot of the server config from
            // ServerConfigSyncPacket.sync() on every login. This handler and
            // syncConstellationOnLogin subscribe to the same event.
            PacketDistributor.sendToPlayer(sp, ServerConfigSyncPacket.sync(), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public void syncConstellationOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The constellation integer is read from the player's attachment and sent as-is. It is
            // the same value the respawn and dimension-change handlers send.
            int c = sp.getData(ModAttachments.CONSTELLATION.get());
            PacketDistributor.sendToPlayer(sp, new SyncConstellationPacket(c), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public void syncConstellationOnChangeDim(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // A dimension change also replaces the client-side player, so the constellation is
            // re-sent here as well.
            int c = sp.getData(ModAttachments.CONSTELLATION.get());
            PacketDistributor.sendToPlayer(sp, new SyncConstellationPacket(c), new CustomPacketPayload[0]);
        }
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddServerReloadListenersEvent event) {
        // Registering the listener under StarlightDimensionRules.LOCATION makes the rules load
        // with the server's data and reload whenever server resources reload.
        event.addListener(StarlightDimensionRules.LOCATION, StarlightDimensionRules.createReloadListener());
    }
}
