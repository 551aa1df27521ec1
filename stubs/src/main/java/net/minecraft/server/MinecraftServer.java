// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/** An integrated server: the overworld, nether and end, the players, tick rate, clock and scoreboard. */
public class MinecraftServer {
    /**
     * Only these three levels exist in this stub; a real server also creates a level for each
     * dimension its data packs define.
     */
    private static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    private static final ResourceKey<Level> NETHER = dimension("the_nether");
    private static final ResourceKey<Level> END = dimension("the_end");

    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ServerClockManager clockManager = new ServerClockManager(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Scoreboard scoreboard = new Scoreboard();
    private int tickCount;
    private final Map<Identifier, List<ItemStack>> blockDrops = new java.util.concurrent.ConcurrentHashMap<>();

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        Bootstrap.bootStrap();
        addVanillaData(registryAccess);
        for (ResourceKey<Level> dimension : List.of(OVERWORLD, NETHER, END)) {
            levels.put(dimension, new ServerLevel(this, dimension, registryAccess));
        }
    }

    /** The entries of the vanilla data pack that the mod relies on: the overworld clock and vanilla damage types. */
    private static void addVanillaData(RegistryAccess registryAccess) {
        // Only these seven entries are added, each only if not yet present; Minecraft's server
        // loads every such entry from the vanilla data pack.
        addIfAbsent(registryAccess.lookupOrThrow(Registries.WORLD_CLOCK), WorldClocks.OVERWORLD, new WorldClock());
        Registry<DamageType> damageTypes = registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE);
        addIfAbsent(damageTypes, DamageTypes.MAGIC, new DamageType("magic", 0.0F));
        addIfAbsent(damageTypes, DamageTypes.INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F));
        addIfAbsent(damageTypes, DamageTypes.EXPLOSION, new DamageType("explosion", 0.1F));
        addIfAbsent(damageTypes, DamageTypes.PLAYER_EXPLOSION, new DamageType("explosion.player", 0.1F));
        addIfAbsent(damageTypes, DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F));
        addIfAbsent(damageTypes, DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F));
    }

    private static <T> void addIfAbsent(Registry<T> registry, ResourceKey<T> key, T value) {
        if (registry.get(key).isEmpty()) Registry.register(registry, key, value);
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    /** One server tick: the payloads its client sent, ServerTickEvent.Pre, every level and its entities, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NetworkRegistry.handleServerBound();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        boolean frozen = tickRateManager.isFrozen();
        for (ServerLevel level : levels.values()) {
            level.tick(frozen);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public int getTickCount() {
        return tickCount;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** What each block's loot table (data/<ns>/loot_table/blocks/<block>.json) drops, by block id. */
    public Map<Identifier, List<ItemStack>> blockDrops() {
        return blockDrops;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }
}
