// Stand-in for NeoForge's loader and the game's start (not served here): does for this mod what they do, no more.
package net.neoforged.fml.launch;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.client.gui.hud.DragonPenaltyHUD;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.PenaltySupply;
import com.google.gson.JsonElement;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import com.mojang.serialization.JsonOps;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.criterion.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.util.thread.SidedThreadGroups;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInLauncher");
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    // What a start is given: the mods present besides the ones on the class path, the side, the run folder.
    public static final class Options {
        public final Set<String> presentMods = new LinkedHashSet<>(List.of("minecraft", "neoforge", "dragonsurvival"));
        public Dist dist = Dist.CLIENT;
        public Path runDir = Path.of("run");
        public String modPackage = "com.dratalia.stardragon";
        public boolean startGame = true;
        public String playerName = "Dev";
        // The Dragon Survival species the player takes after joining (null: stays human).
        public Identifier species;

        public Options without(String modId) {
            presentMods.remove(modId);
            return this;
        }

        public Options with(String modId) {
            presentMods.add(modId);
            return this;
        }
    }

    // Raised when a mod can't be loaded; the message carries the mod's own error first.
    public static final class ModLoadingException extends RuntimeException {
        public ModLoadingException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // What a start left running, for tests to drive.
    public static final class Game {
        public final Options options;
        public final String modId;
        public final IEventBus modBus;
        public final ModContainer container;
        // Every mod bus, in loading order (Dragon Survival's before this mod's).
        public final List<IEventBus> modBuses = new ArrayList<>();
        public Object modInstance;
        public final List<Class<?>> modClasses;
        public final List<Class<?>> subscribers = new ArrayList<>();
        public final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        public final Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabContents = new LinkedHashMap<>();
        public Map<String, String> language = Map.of();
        public RegisterKeyMappingsEvent keyMappings;
        public RegisterParticleProvidersEvent particleProviders;
        public EntityRenderersEvent.RegisterRenderers renderers;
        public RegisterGuiLayersEvent guiLayers;
        // The renderers built from the registered factories, as the client does when its resources load.
        public final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();
        public final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new LinkedHashMap<>();
        public RegisterRenderPipelinesEvent renderPipelines;
        public MinecraftServer server;
        public ServerPlayer serverPlayer;
        public Minecraft client;
        // Set when JEI is among the present mods, once the client has joined.
        public JeiStandInRuntime jei;
        private ExecutorService serverThread;
        // Client copies of the server entities in the player's level, by entity id.
        private final Map<Integer, Entity> tracked = new LinkedHashMap<>();

        Game(Options options, String modId, IEventBus modBus, ModContainer container, List<Class<?>> modClasses) {
            this.options = options;
            this.modId = modId;
            this.modBus = modBus;
            this.container = container;
            this.modClasses = modClasses;
        }

        // Posts a loading event on every mod bus, as the loader does.
        public <T extends Event & IModBusEvent> T postModBus(T event) {
            for (IEventBus bus : modBuses) bus.post(event);
            return event;
        }

        public <T extends Event> T postGame(T event) {
            return NeoForge.EVENT_BUS.post(event);
        }

        // Runs the task on the server thread and waits for it.
        public <T> T onServer(Callable<T> task) {
            if (serverThread == null) throw new IllegalStateException("No server running");
            if (Thread.currentThread().getThreadGroup() == SidedThreadGroups.SERVER) {
                try {
                    return task.call();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                return serverThread.submit(task).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new IllegalStateException(e.getCause());
            }
        }

        public void onServer(Runnable task) {
            onServer(() -> {
                task.run();
                return null;
            });
        }

        // Game ticks: a server tick on the server thread, then a client tick on this one.
        public void tick(int ticks) {
            // Server and client take turns here, one after the other within each tick; in the game
            // they run on their own threads without waiting for each other.
            for (int i = 0; i < ticks; i++) {
                if (server != null) onServer(server::tickServer);
                if (server != null && client != null) onServer(this::trackEntities);
                if (client != null) {
                    postGame(new ClientTickEvent.Pre());
                    client.tick();
                    postGame(new ClientTickEvent.Post());
                }
            }
        }

        // What the server sends the client each tick: its level's time, weather and blocks, and its entities, which appear
        // in the client's level as copies (same id and UUID) with the server's position, rotation, motion, age and synced
        // data, and go when the server's go. The client's player follows its server player.
        public void trackEntities() {
            if (client.level == null || serverPlayer == null) return;
            boolean respawned = false;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p != serverPlayer && p.getUUID().equals(serverPlayer.getUUID())) {
                    serverPlayer = p; // the server made a new player (respawn): the client makes a new one too
                    NetworkRegistry.connectClient(p, () -> client.player);
                    respawned = true;
                }
            }
            ServerLevel level = serverPlayer.level();
            if (respawned || client.level.dimension() != level.dimension()) {
                tracked.values().forEach(client.level::removeEntity);
                tracked.clear();
                joinLevel(level);
            }
            client.level.setGameTime(level.getGameTime());
            client.level.setDayTime(level.getDayTime());
            client.level.setRainLevel(level.getRainLevel(1f));
            client.level.setThunderLevel(level.getThunderLevel(1f));
            // The whole level's blocks are copied every tick, where the game sends the client only
            // the chunks near the player and then the changes to them.
            client.level.copyBlocks(level);
            copyState(serverPlayer, client.player);
            Set<Integer> seen = new LinkedHashSet<>();
            // Every entity of the level is copied however far it is from the player, unlike the
            // game, which tracks an entity only within its type's tracking range.
            for (Entity entity : level.getAllEntities()) {
                if (entity == serverPlayer || entity.isRemoved()) continue;
                Entity copy = tracked.get(entity.getId());
                if (copy == null) {
                    copy = entity.getType().create(client.level, EntitySpawnReason.MOB_SUMMONED);
                    if (copy == null) continue;
                    copy.setId(entity.getId());
                    copy.setUUID(entity.getUUID());
                    tracked.put(entity.getId(), copy);
                    client.level.addFreshEntity(copy);
                }
                copyState(entity, copy);
                seen.add(entity.getId());
            }
            tracked.entrySet().removeIf(e -> {
                if (seen.contains(e.getKey())) return false;
                client.level.removeEntity(e.getValue());
                return true;
            });
        }

        private static void copyState(Entity from, Entity to) {
            to.xo = from.xo;
            to.yo = from.yo;
            to.zo = from.zo;
            to.setPos(from.getX(), from.getY(), from.getZ());
            to.setYRot(from.getYRot());
            to.setXRot(from.getXRot());
            to.setDeltaMovement(from.getDeltaMovement());
            to.tickCount = from.tickCount;
            to.getEntityData().assignValues(from.getEntityData());
            if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
                b.yBodyRot = a.yBodyRot;
            }
        }

        // The client's level for the server level, with the client's player in it (same id and UUID as the server's).
        void joinLevel(ServerLevel level) {
            ClientLevel clientLevel = new ClientLevel(level.dimension(), level.registryAccess());
            LocalPlayer player = new LocalPlayer(clientLevel, serverPlayer.getGameProfile(), new ClientPacketListener());
            player.setId(serverPlayer.getId());
            if (client.player != null) {
                player.attachmentMap().putAll(client.player.attachmentMap());
            }
            copyState(serverPlayer, player);
            clientLevel.addFreshEntity(player);
            client.level = clientLevel;
            client.player = player;
        }

        // A player breaking a block, as the server's game mode does: BreakBlockEvent first; unless a listener cancels
        // it the block goes and drops by its loot table. Returns whether the block was broken.
        public boolean playerDestroyBlock(ServerPlayer player, BlockPos pos) {
            return onServer(() -> {
                ServerLevel level = player.level();
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || postGame(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
                // The block drops its loot whatever the player's tool or game mode; in the game a
                // player in creative mode gets no drops, and a block that needs the right tool
                // drops nothing without it.
                return level.destroyBlock(pos, true, player, 512);
            });
        }

        // A player placing the block item in its hand at the position, as the server's game mode does: the block goes
        // there (setPlacedBy follows), then EntityPlaceEvent; a cancelled placement is undone, else the hand's stack
        // shrinks by one.
        public boolean playerPlaceBlock(ServerPlayer player, InteractionHand hand, BlockPos pos) {
            return onServer(() -> {
                ServerLevel level = player.level();
                ItemStack stack = player.getItemInHand(hand);
                if (!(stack.getItem() instanceof BlockItem item) || !level.getBlockState(pos).isAir()) return false;
                // The block's default state is placed, where the game asks the block for its state
                // from the placement context (facing, waterlogging and the like).
                BlockState state = item.getBlock().defaultBlockState();
                if (!level.setBlock(pos, state, 3)) return false;
                state.getBlock().setPlacedBy(level, pos, state, player, stack);
                if (postGame(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    return false;
                }
                // The stack shrinks by one in every game mode; the game leaves it as it is for a
                // player in creative mode.
                player.setItemInHand(hand, stack.copyWithCount(stack.getCount() - 1));
                return true;
            });
        }

        // The player quits to the title screen and joins again: the server saves and removes its player, the client
        // drops its level and player (LoggingOut), then logs in as a new server player restored from what was saved.
        public ServerPlayer relog() {
            ServerPlayer old = serverPlayer;
            onServer(() -> server.getPlayerList().remove(old));
            postGame(new ClientPlayerNetworkEvent.LoggingOut());
            client.player = null;
            client.level = null;
            tracked.clear();
            return onServer(() -> login(new ServerPlayer(server, server.overworld(), old.getGameProfile())));
        }

        // Call on the server thread: the client's level and player for the new server player, then the server's login.
        ServerPlayer login(ServerPlayer player) {
            serverPlayer = player;
            joinLevel(player.level());
            NetworkRegistry.connectClient(player, () -> client.player);
            server.getPlayerList().placeNewPlayer(player);
            copyState(player, client.player);
            return player;
        }

        // The client leaves, the server stops: what quitting the game does.
        public void stop() {
            if (client != null && client.player != null) {
                postGame(new ClientPlayerNetworkEvent.LoggingOut());
                client.player = null;
                client.level = null;
            }
            if (server != null) {
                MinecraftServer s = server;
                onServer(() -> {
                    if (serverPlayer != null && s.getPlayerList().getPlayers().contains(serverPlayer)) {
                        s.getPlayerList().remove(serverPlayer);
                    }
                    NetworkRegistry.disconnectClient();
                    postGame(new ServerStoppingEvent(s));
                    postGame(new ServerStoppedEvent(s));
                    ServerLifecycleHooks.setCurrentServer(null);
                });
                serverThread.shutdown();
                serverThread = null;
                server = null;
                serverPlayer = null;
            }
        }
    }

    private static Game current;

    private StandInLauncher() {
    }

    // The game booted with the default options, booted on first use: the registries fill once per JVM.
    public static synchronized Game shared() {
        if (current == null) {
            boot(new Options());
        }
        return current;
    }

    // A failed start leaves the previous game (if any) as it was.
    public static synchronized Game boot(Options options) {
        Game previous = current;
        if (previous != null && previous.modInstance != null && options.presentMods.containsAll(previous.options.presentMods)) {
            throw new IllegalStateException("The mod is already loaded in this JVM; use StandInLauncher.shared()");
        }
        ModList previousMods = ModList.get();
        Dist previousDist = FMLEnvironment.getDist();
        try {
            return load(options);
        } catch (ModLoadingException e) {
            ModList.set(previousMods);
            FMLEnvironment.setDist(previousDist);
            current = previous;
            throw e;
        }
    }

    private static Game load(Options options) {
        Bootstrap.bootStrap();
        FMLEnvironment.setDist(options.dist);
        ModList.set(new ModList(options.presentMods));

        Config toml = readModsToml();
        List<Config> mods = toml.get("mods");
        String modId = mods.getFirst().get("modId");
        List<String> issues = new ArrayList<>(missingDependencies(toml, modId, options.presentMods));

        IEventBus modBus = BusBuilder.builder().build();
        Path configDir = options.runDir.resolve("config");
        ModContainer container = new ModContainer(modId, configDir);
        List<Class<?>> classes = scanClasses(options.modPackage);
        Game game = new Game(options, modId, modBus, container, classes);
        current = game;

        // Dragon Survival loads first (this mod orders itself after it).
        if (options.presentMods.contains(DragonSurvival.MODID)) {
            IEventBus dsBus = BusBuilder.builder().build();
            ModList.get().addContainer(new ModContainer(DragonSurvival.MODID, configDir));
            DragonSurvival.register(dsBus);
            game.modBuses.add(dsBus);
        }
        ModList.get().addContainer(container);
        game.modBuses.add(modBus);

        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst()
                .orElseThrow(() -> new ModLoadingException("No @Mod class for " + modId + " in " + options.modPackage, null));
        try {
            game.modInstance = construct(modClass, modBus, container, options.dist);
        } catch (Throwable e) {
            issues.addFirst(e.getMessage() == null ? e.toString() : e.getMessage());
            throw new ModLoadingException(String.join("; ", issues), e);
        }
        if (!issues.isEmpty()) {
            throw new ModLoadingException(String.join("; ", issues), null);
        }
        registerSubscribers(game);
        loadConfigs(game, ModConfig.Type.COMMON);
        if (options.dist.isClient()) {
            loadConfigs(game, ModConfig.Type.CLIENT);
        }

        fireRegistries(game);
        game.postModBus(new BlockEntityTypeAddBlocksEvent()); // once every registry is filled
        game.postModBus(new EntityAttributeCreationEvent(game.attributes));
        game.attributes.forEach(DefaultAttributes::put);
        game.postModBus(new RegisterPayloadHandlersEvent());
        game.postModBus(new FMLCommonSetupEvent()).runEnqueuedWork();
        buildCreativeTabs(game);
        if (options.dist.isClient()) {
            clientSetup(game);
        }
        try {
            if (options.presentMods.contains(DragonSurvival.MODID)) {
                DragonSurvival.loadData(listResources("data"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (options.startGame) {
            startServer(game);
            if (options.dist.isClient()) {
                joinClient(game);
            }
        }
        return game;
    }

    // Starts the game, lets the player join (as a dragon of the mod's own species unless --human), ticks, prints, stops.
    // Options: --ticks=N --species=ns:id --human --with=modid --without=modid --server --run-dir=DIR
    public static void main(String[] args) {
        Options options = new Options();
        int ticks = 20;
        boolean human = false;
        for (String arg : args) {
            if (arg.startsWith("--without=")) options.without(arg.substring(10));
            else if (arg.startsWith("--with=")) options.with(arg.substring(7));
            else if (arg.equals("--server")) options.dist = Dist.DEDICATED_SERVER;
            else if (arg.equals("--human")) human = true;
            else if (arg.startsWith("--run-dir=")) options.runDir = Path.of(arg.substring(10));
            else if (arg.startsWith("--ticks=")) ticks = Integer.parseInt(arg.substring(8));
            else if (arg.startsWith("--species=")) options.species = Identifier.parse(arg.substring(10));
            else throw new IllegalArgumentException("Unknown option " + arg);
        }
        if (options.species == null && !human) {
            options.startGame = false;
            Game game = boot(options);
            String speciesFolder = "data/" + game.modId + "/dragonsurvival/dragon_species/";
            options.species = listResources("data").keySet().stream()
                    .filter(path -> path.startsWith(speciesFolder) && path.endsWith(".json"))
                    .map(path -> Identifier.fromNamespaceAndPath(game.modId, path.substring(speciesFolder.length(), path.length() - 5)))
                    .findFirst().orElse(null);
            startServer(game);
            if (options.dist.isClient()) joinClient(game);
            run(game, ticks);
        } else {
            run(boot(options), ticks);
        }
    }

    private static void run(Game game, int ticks) {
        game.tick(ticks);
        System.out.println(report(game));
        game.stop();
    }

    // What the mod registered, per registry, and where the player stands.
    public static String report(Game game) {
        StringBuilder out = new StringBuilder("Loaded ").append(game.modId).append(" with ")
                .append(String.join(", ", ModList.get().getLoadedMods())).append('\n');
        String prefix = game.modId + ":";
        for (Registry<?> registry : allRegistries()) {
            long count = registry.listElements().filter(h -> h.key().identifier().getNamespace().equals(game.modId)).count();
            if (count > 0) out.append("  ").append(registry.key().identifier()).append(": ").append(count).append('\n');
        }
        long payloads = NetworkRegistry.payloads().keySet().stream().filter(id -> id.toString().startsWith(prefix)).count();
        out.append("  payloads: ").append(payloads).append('\n');
        out.append("  entity attributes: ").append(game.attributes.size()).append('\n');
        out.append("  configs: ").append(game.container.getConfigs().stream().map(c -> c.getType().name()).toList()).append('\n');
        game.tabContents.forEach((tab, items) -> out.append("  tab ").append(tab.identifier()).append(": ").append(items.size()).append(" items\n"));
        if (game.renderers != null) {
            out.append("  entity renderers: ").append(game.renderers.getEntityRenderers().size())
                    .append(", block entity renderers: ").append(game.renderers.getBlockEntityRenderers().size()).append('\n');
            out.append("  particle providers: ").append(game.particleProviders.getSpriteSets().size()).append('\n');
            out.append("  key mappings: ").append(game.keyMappings.getKeyMappings().size()).append('\n');
            out.append("  gui layers: ").append(game.guiLayers.getLayers().stream().map(l -> l.id().toString()).toList()).append('\n');
            out.append("  render pipelines: ").append(game.renderPipelines.getPipelines().size()).append('\n');
            out.append("  config screen: ").append(game.container.getCustomExtension(IConfigScreenFactory.class).isPresent()).append('\n');
            out.append("  translations: ").append(game.language.size()).append('\n');
            if (game.jei != null) {
                game.jei.recipes.forEach((type, list) -> out.append("  JEI ").append(type.getUid()).append(": ").append(list.size()).append(" recipes\n"));
            }
        }
        if (game.serverPlayer != null) {
            ServerPlayer p = game.serverPlayer;
            out.append("  player ").append(p.getGameProfile().name()).append(" in ").append(p.level().dimension().identifier())
                    .append(" at ").append(p.position()).append(", health ").append(p.getHealth()).append('/').append(p.getMaxHealth())
                    .append('\n');
            DragonStateHandler dragon = DragonStateProvider.getData(p);
            if (dragon.isDragon()) {
                out.append("    dragon ").append(dragon.species().unwrapKey().map(k -> k.identifier().toString()).orElse("?")).append(", growth ").append(dragon.getGrowth())
                        .append(", mana ").append(MagicData.getData(p).getCurrentMana()).append(", abilities ")
                        .append(MagicData.getData(p).getAbilities().entrySet().stream()
                                .map(e -> e.getKey().identifier().getPath() + "@" + e.getValue().level()).toList()).append('\n');
            } else {
                out.append("    human\n");
            }
            AttachmentType<?> constellation = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(Identifier.fromNamespaceAndPath(game.modId, "constellation"));
            Identifier starPoints = Identifier.fromNamespaceAndPath(game.modId, "star_points");
            PenaltySupply supply = p.getData(DSDataAttachments.PENALTY_SUPPLY.get());
            out.append("    constellation ").append(constellation == null ? "-" : p.getData(constellation))
                    .append(", star power ").append(supply.getMaxSupply(starPoints) <= 0 ? "-"
                            : Math.round(supply.getPercentage(starPoints) * 100) + "% (" + supply.getSupply(starPoints) + "/" + supply.getMaxSupply(starPoints) + ")")
                    .append('\n');
            p.attachmentMap().forEach((type, value) -> {
                Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
                if (id != null && id.getNamespace().equals(game.modId)) {
                    out.append("    ").append(id).append(" = ").append(value).append('\n');
                }
            });
        }
        return out.toString();
    }

    // --- mods.toml and dependencies ---

    static Config readModsToml() {
        URL url = Thread.currentThread().getContextClassLoader().getResource(MODS_TOML);
        if (url == null) {
            throw new ModLoadingException(MODS_TOML + " not found on the class path", null);
        }
        try (InputStream in = url.openStream()) {
            return new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<String> missingDependencies(Config toml, String modId, Set<String> present) {
        List<String> missing = new ArrayList<>();
        List<Config> deps = toml.get(List.of("dependencies", modId));
        if (deps == null) return missing;
        for (Config dep : deps) {
            // Only whether a required mod is present is checked: versionRange is not read, and
            // optional, incompatible or discouraged entries never give an issue, whereas NeoForge
            // also fails on a version out of range or an incompatible mod that is present.
            String type = dep.getOrElse("type", "required");
            String id = dep.get("modId");
            if ("required".equalsIgnoreCase(type) && !present.contains(id)) {
                missing.add("Mod " + modId + " requires " + id + ", which is not installed");
            }
        }
        return missing;
    }

    // --- the mod's classes ---

    // Every class-path resource under the folder, by its path (the first copy of each path wins).
    public static Map<String, URL> listResources(String folder) {
        Map<String, URL> found = new TreeMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            found.putIfAbsent(folder + "/" + root.relativize(p).toString().replace('\\', '/'), p.toUri().toURL());
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    try (JarFile jar = new JarFile(Path.of(connection.getJarFileURL().toURI()).toFile())) {
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (!entry.isDirectory() && entry.getName().startsWith(folder + "/")) {
                                found.putIfAbsent(entry.getName(), new URL("jar:" + connection.getJarFileURL() + "!/" + entry.getName()));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + folder + " on the class path", e);
        }
        return found;
    }

    static List<Class<?>> scanClasses(String pkg) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (String path : listResources(pkg.replace('.', '/')).keySet()) {
            if (!path.endsWith(".class") || path.endsWith("package-info.class") || path.contains("/mixin/")) continue;
            String name = path.substring(0, path.length() - 6).replace('/', '.');
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (Throwable e) {
                LOGGER.warn("Skipping class {}: {}", name, e.toString());
            }
        }
        return classes;
    }

    static Object construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) throws Throwable {
        Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
        for (Constructor<?> c : modClass.getDeclaredConstructors()) {
            if (c.getParameterCount() > ctor.getParameterCount()) ctor = c;
        }
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Unsupported @Mod constructor parameter " + types[i]);
        }
        ctor.setAccessible(true);
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // Static @SubscribeEvent methods of @EventBusSubscriber classes for this side: mod-bus events on the
    // mod bus, the rest on the game bus.
    static void registerSubscribers(Game game) {
        for (Class<?> c : game.modClasses) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(game.modId)) continue;
            if (!Arrays.asList(sub.value()).contains(game.options.dist)) continue;
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
                if (se == null) continue;
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalStateException("Bad @SubscribeEvent method " + c.getName() + "." + m.getName());
                }
                m.setAccessible(true);
                addListener(IModBusEvent.class.isAssignableFrom(m.getParameterTypes()[0]) ? game.modBus : NeoForge.EVENT_BUS, m, se);
            }
            game.subscribers.add(c);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, Method m, SubscribeEvent se) {
        Class<T> type = (Class<T>) m.getParameterTypes()[0];
        bus.addListener(se.priority(), se.receiveCanceled(), type, event -> {
            try {
                m.invoke(null, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new IllegalStateException(e.getCause());
            }
        });
    }

    // --- registration and setup events ---

    // The game's registries (blocks before items), those made with RegistryBuilder, and Dragon Survival's.
    public static List<Registry<?>> allRegistries() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.listElements().map(Holder::value).forEach(registries::add);
        Objects.requireNonNull(NeoForgeRegistries.ATTACHMENT_TYPES);
        registries.addAll(RegistryBuilder.createdRegistries());
        if (ModList.get().isLoaded(DragonSurvival.MODID)) {
            DragonSurvival.REGISTRIES.stream().filter(r -> !registries.contains(r)).forEach(registries::add); // RegistryBuilder may list them already
        }
        return registries;
    }

    static void fireRegistries(Game game) {
        for (Registry<?> registry : allRegistries()) {
            game.postModBus(new RegisterEvent(registry.key(), registry));
        }
    }

    // Each creative tab: the event for the vanilla tabs the mods add to, then each registered tab's own items.
    static void buildCreativeTabs(Game game) {
        Set<ResourceKey<CreativeModeTab>> keys = new LinkedHashSet<>(List.of(CreativeModeTabs.BUILDING_BLOCKS,
                CreativeModeTabs.NATURAL_BLOCKS, CreativeModeTabs.FOOD_AND_DRINKS, CreativeModeTabs.INGREDIENTS,
                CreativeModeTabs.TOOLS_AND_UTILITIES));
        BuiltInRegistries.CREATIVE_MODE_TAB.listElements().forEach(h -> keys.add(h.key()));
        for (ResourceKey<CreativeModeTab> key : keys) {
            BuildCreativeModeTabContentsEvent event = game.postModBus(new BuildCreativeModeTabContentsEvent(key));
            List<ItemLike> items = new ArrayList<>();
            BuiltInRegistries.CREATIVE_MODE_TAB.get(key).ifPresent(tab -> {
                tab.value().buildContents(new CreativeModeTab.ItemDisplayParameters(true));
                tab.value().getDisplayItems().forEach(stack -> items.add(stack.getItem()));
            });
            items.addAll(event.getEntries());
            game.tabContents.put(key, items);
        }
    }

    // The client's loading: key mappings, particle providers, renderers, HUD layers, render pipelines, language.
    static void clientSetup(Game game) {
        game.client = new Minecraft();
        game.client.resourceManager = new MultiPackResourceManager("assets", Thread.currentThread().getContextClassLoader());
        game.keyMappings = game.postModBus(new RegisterKeyMappingsEvent());
        game.particleProviders = game.postModBus(new RegisterParticleProvidersEvent());
        game.particleProviders.getSpriteSets().forEach((type, registration) -> registerParticle(game.client.particleEngine, type, registration));
        game.renderers = game.postModBus(new EntityRenderersEvent.RegisterRenderers());
        game.renderers.getEntityRenderers().forEach((type, provider) ->
                game.entityRenderers.put(type, provider.create(new EntityRendererProvider.Context())));
        game.renderers.getBlockEntityRenderers().forEach((type, provider) ->
                game.blockEntityRenderers.put(type, provider.create(new BlockEntityRendererProvider.Context())));
        // The list starts with Dragon Survival's penalty HUD alone, with a renderer that draws
        // nothing, and holds none of the vanilla HUD layers that the game's list holds.
        List<RegisterGuiLayersEvent.Layer> layers = new ArrayList<>();
        if (ModList.get().isLoaded(DragonSurvival.MODID)) {
            layers.add(new RegisterGuiLayersEvent.Layer(DragonPenaltyHUD.ID, (graphics, delta) -> {
            }));
        }
        game.guiLayers = game.postModBus(new RegisterGuiLayersEvent(layers));
        game.renderPipelines = game.postModBus(new RegisterRenderPipelinesEvent());
        // Only en_us is read; the game loads the selected language over en_us.
        game.language = loadLanguage("en_us");
    }

    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> void registerParticle(ParticleEngine engine, ParticleType<T> type,
            RegisterParticleProvidersEvent.SpriteParticleRegistration<?> registration) {
        SpriteSet sprites = engine.loadSprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type));
        engine.register(type, ((RegisterParticleProvidersEvent.SpriteParticleRegistration<T>) registration).create(sprites));
    }

    // --- the integrated server and the client ---

    // Starts the server on its own thread: levels, server configs, data reload listeners.
    public static void startServer(Game game) {
        game.serverThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(SidedThreadGroups.SERVER, r, "Server thread");
            t.setDaemon(true);
            return t;
        });
        game.onServer(() -> {
            MinecraftServer server = new MinecraftServer(new RegistryAccess());
            game.server = server;
            ServerLifecycleHooks.setCurrentServer(server);
            loadConfigs(game, ModConfig.Type.SERVER);
            loadDamageTypes(server, listResources("data"));
            loadJukeboxSongs(server, listResources("data"));
            game.postGame(new RegisterCommandsEvent());
            reloadServerData(game);
        });
    }

    // What /reload does (and the server's start): tags, block loot tables and advancements from the data on the class
    // path, then the listeners the mods add; the players then listen for the reloaded advancements' criteria.
    public static void reloadServerData(Game game) {
        game.onServer(() -> {
            MinecraftServer server = game.server;
            Map<String, URL> data = listResources("data");
            // Only tags, block loot tables and advancements are read again, plus the listeners the
            // mods add; /reload in the game also reloads recipes, functions, the other loot tables
            // and the rest of the data packs.
            loadTags(server, data);
            loadBlockLoot(server, data);
            loadAdvancements(server, data);
            AddServerReloadListenersEvent event = game.postGame(new AddServerReloadListenersEvent());
            ResourceManager manager = new MultiPackResourceManager("data", Thread.currentThread().getContextClassLoader());
            ProfilerFiller profiler = new ProfilerFiller() {
            };
            event.getListeners().values().forEach(listener -> listener.onResourceManagerReload(manager, profiler));
            server.getPlayerList().getPlayers().forEach(server.getAdvancements()::registerListeners);
        });
    }

    // data/<ns>/<folder>/<path>.json -> (<ns>:<path>, its JSON), for every file of that folder.
    static Map<Identifier, JsonElement> dataFiles(Map<String, URL> data, String folder) {
        Map<Identifier, JsonElement> files = new LinkedHashMap<>();
        data.forEach((path, url) -> {
            String[] parts = path.split("/", 3); // data, <ns>, <rest>
            if (parts.length < 3 || !parts[2].startsWith(folder + "/") || !path.endsWith(".json")) return;
            String name = parts[2].substring(folder.length() + 1, parts[2].length() - 5);
            try (InputStream in = url.openStream()) {
                files.put(Identifier.fromNamespaceAndPath(parts[1], name), JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return files;
    }

    // The data-pack damage types, into the server's registry (loaded with the world, not on /reload).
    // data/<ns>/jukebox_song/<path>.json: the songs discs play, into the server's registry (loaded with the world).
    static void loadJukeboxSongs(MinecraftServer server, Map<String, URL> data) {
        Registry<net.minecraft.world.item.JukeboxSong> registry = server.registryAccess().lookupOrThrow(Registries.JUKEBOX_SONG);
        dataFiles(data, "jukebox_song").forEach((id, json) -> {
            JsonObject song = json.getAsJsonObject();
            SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(song.get("sound_event").getAsString()));
            if (sound == null) throw new IllegalStateException("Jukebox song " + id + ": unknown sound event " + song.get("sound_event"));
            JsonElement description = song.get("description");
            // Of an object description only the translate key is read, and its arguments and style
            // are dropped; a sound_event given as an inline object, which the game's codec
            // accepts, fails on getAsString here.
            Component name = description.isJsonObject() ? Component.translatable(description.getAsJsonObject().get("translate").getAsString())
                    : Component.literal(description.getAsString());
            if (registry.get(id).isEmpty()) {
                Registry.register(registry, id, new net.minecraft.world.item.JukeboxSong(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), name,
                        song.get("length_in_seconds").getAsFloat(), song.get("comparator_output").getAsInt()));
            }
        });
    }

    static void loadDamageTypes(MinecraftServer server, Map<String, URL> data) {
        Registry<DamageType> registry = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        dataFiles(data, "damage_type").forEach((id, json) -> {
            if (registry.get(id).isEmpty()) {
                Registry.register(registry, id, DamageType.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(m -> new IllegalStateException("Damage type " + id + ": " + m)));
            }
        });
    }

    // data/<ns>/tags/<registry>/<path>.json: each listed entry ("id", "#tag", {"id", "required"}) joins the tag
    // <ns>:<path>. The registry folder is the registry id's path for minecraft registries, else "<ns>/<path>".
    static void loadTags(MinecraftServer server, Map<String, URL> data) {
        Map<String, Registry<?>> byFolder = new LinkedHashMap<>();
        for (Registry<?> registry : allRegistries()) {
            Identifier id = registry.key().identifier();
            byFolder.put(id.getNamespace().equals("minecraft") ? id.getPath() : id.getNamespace() + "/" + id.getPath(), registry);
        }
        byFolder.put("damage_type", server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE));
        Map<Registry<?>, Map<Identifier, JsonElement>> tagFiles = new LinkedHashMap<>();
        dataFiles(data, "tags").forEach((id, json) -> byFolder.entrySet().stream()
                .filter(e -> id.getPath().startsWith(e.getKey() + "/"))
                .max(java.util.Comparator.comparingInt(e -> e.getKey().length()))
                .ifPresentOrElse(e -> tagFiles.computeIfAbsent(e.getValue(), r -> new LinkedHashMap<>())
                                .put(Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath().substring(e.getKey().length() + 1)), json),
                        () -> LOGGER.warn("Tag file {} names no known registry", id)));
        tagFiles.forEach(StandInLauncher::bindTags);
    }

    private static <T> void bindTags(Registry<T> registry, Map<Identifier, JsonElement> files) {
        for (Identifier tag : files.keySet()) {
            for (Holder.Reference<T> holder : tagMembers(registry, files, tag, new LinkedHashSet<>())) {
                holder.bindTag(TagKey.create(registry.key(), tag));
            }
        }
    }

    private static <T> Set<Holder.Reference<T>> tagMembers(Registry<T> registry, Map<Identifier, JsonElement> files, Identifier tag, Set<Identifier> seen) {
        Set<Holder.Reference<T>> members = new LinkedHashSet<>();
        JsonElement json = files.get(tag);
        if (json == null || !seen.add(tag)) return members;
        for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (entry.startsWith("#")) {
                members.addAll(tagMembers(registry, files, Identifier.parse(entry.substring(1)), seen));
            } else {
                // An unknown entry is only logged and the rest of the tag still binds, whatever
                // its required flag; the game fails the whole tag when a required entry is
                // missing. The replace field is not read either.
                registry.get(Identifier.parse(entry)).ifPresentOrElse(members::add,
                        () -> LOGGER.warn("Tag {} of {} names unknown entry {}", tag, registry.key().identifier(), entry));
            }
        }
        return members;
    }

    // data/<ns>/loot_table/blocks/<block>.json: each pool's item entries (rolls times), with set_count applied; the
    // shipped pool and function conditions (survives_explosion, a block state property the stand-in's single-state
    // blocks never have) are not checked: a player's break survives no explosion, and conditioned functions are left out.
    static void loadBlockLoot(MinecraftServer server, Map<String, URL> data) {
        server.blockDrops().clear();
        dataFiles(data, "loot_table/blocks").forEach((id, json) -> {
            List<ItemStack> drops = new ArrayList<>();
            JsonObject table = json.getAsJsonObject();
            if (table.has("pools")) for (JsonElement poolJson : table.getAsJsonArray("pools")) {
                JsonObject pool = poolJson.getAsJsonObject();
                // Rolls given as a number range count as a single roll here, where the game rolls
                // a random number of times within the range.
                int rolls = pool.has("rolls") && pool.get("rolls").isJsonPrimitive() ? pool.get("rolls").getAsInt() : 1;
                for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                    JsonObject entry = entryJson.getAsJsonObject();
                    // Only plain item entries drop anything; entries of other types such as
                    // alternatives, tag or loot_table give nothing here, unlike the game.
                    if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
                    if (item == null) continue;
                    int count = 1;
                    if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
                        JsonObject function = f.getAsJsonObject();
                        // A set_count with a range instead of a number is skipped, so the count
                        // stays 1, where the game picks a random count within the range.
                        if ("minecraft:set_count".equals(function.get("function").getAsString()) && !function.has("conditions")
                                && function.get("count").isJsonPrimitive()) {
                            count = function.get("count").getAsInt();
                        }
                    }
                    for (int i = 0; i < rolls; i++) drops.add(new ItemStack(item, count));
                }
            }
            server.blockDrops().put(id, drops);
        });
    }

    // data/<ns>/advancement/<path>.json: each advancement, and each criterion whose trigger is registered, its
    // conditions read with the trigger's codec (others, e.g. minecraft:impossible, are granted only by code).
    static void loadAdvancements(MinecraftServer server, Map<String, URL> data) {
        dataFiles(data, "advancement").forEach((id, json) -> {
            // Only the criteria are read from the file; parent, display, rewards and requirements
            // are not.
            AdvancementHolder advancement = new AdvancementHolder(id);
            server.getAdvancements().add(advancement);
            JsonObject criteria = json.getAsJsonObject().getAsJsonObject("criteria");
            if (criteria == null) return;
            criteria.entrySet().forEach(e -> {
                JsonObject criterion = e.getValue().getAsJsonObject();
                CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(Identifier.parse(criterion.get("trigger").getAsString()));
                if (trigger instanceof SimpleCriterionTrigger<?> simple) {
                    addCriterion(server, advancement, e.getKey(), simple, criterion.has("conditions") ? criterion.get("conditions") : new JsonObject());
                }
            });
        });
    }

    private static <T extends SimpleCriterionTrigger.SimpleInstance> void addCriterion(MinecraftServer server, AdvancementHolder advancement,
            String name, SimpleCriterionTrigger<T> trigger, JsonElement conditions) {
        T instance = trigger.codec().parse(JsonOps.INSTANCE, conditions)
                .getOrThrow(m -> new IllegalStateException("Advancement " + advancement.id() + " criterion " + name + ": " + m));
        server.getAdvancements().addCriterion(advancement, name, trigger, instance);
    }

    // The client's player joins: a server player placed in the overworld, and the client's player and level.
    public static void joinClient(Game game) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + game.options.playerName).getBytes(StandardCharsets.UTF_8)),
                game.options.playerName);
        Minecraft client = game.client;
        game.onServer(() -> {
            MinecraftServer server = game.server;
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
            // The new player starts at 0.5, 64, 0.5 in the overworld rather than at the world's
            // spawn point as in the game.
            player.snapTo(0.5, 64, 0.5);
            client.gameMode = new MultiPlayerGameMode(true);
            game.login(player);
            if (game.options.species != null) {
                DragonSurvival.setSpecies(player, game.options.species);
            }
        });
        if (ModList.get().isLoaded("jei")) {
            game.jei = JeiStandInRuntime.run(game.modClasses);
        }
    }

    // --- data and assets ---

    // The entries of every assets/<namespace>/lang/<code>.json on the class path, into the client's table.
    public static Map<String, String> loadLanguage(String code) {
        Map<String, String> table = new LinkedHashMap<>();
        listResources("assets").forEach((path, url) -> {
            if (!path.endsWith("/lang/" + code + ".json")) return;
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        I18n.setLanguage(table);
        return table;
    }

    // --- configs ---

    public static void loadConfigs(Game game, ModConfig.Type type) {
        for (ModConfig config : game.container.getConfigs()) {
            if (config.getType() != type) continue;
            config.getSpec().load(config.getFullPath());
            game.modBus.post(new ModConfigEvent.Loading(config));
        }
    }
}
