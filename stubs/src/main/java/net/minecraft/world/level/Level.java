// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;

/** A world: block states by position (air by default), block entities, entities, time and weather. */
public class Level implements BlockGetter {
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    private final boolean isClientSide;
    private final RandomSource random = RandomSource.create();

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> nonAirPerSection = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = DimensionType.forDimension(dimension.identifier().getPath());
        this.registryAccess = registryAccess;
        this.damageSources = new DamageSources(registryAccess);
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    public MinecraftServer getServer() {
        // Always null here, so getOverworldClockTime reads this level's own day time and
        // destroyBlock drops only the block's item; in Minecraft a server level returns its
        // server.
        return null;
    }

    // Time and weather

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The overworld clock's total ticks: the overworld's day time (a client knows only its own level's). */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        return server != null ? server.overworld().getDayTime() : dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    // A client level takes the server's clock.
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One tick of the world clock: game time and day time advance by one. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    /**
     * partialTick is ignored here and in getThunderLevel; Minecraft interpolates between last
     * tick's level and the current one.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && thunderLevel * rainLevel > 0.9F;
    }

    /** 0 at noon in clear weather up to 11 at night; rain and thunder darken the sky further. */
    public int getSkyDarken() {
        double frac = (dayTime / 24000.0 - 0.25) % 1.0;
        if (frac < 0) frac += 1.0;
        double sunAngle = (frac * 2.0 + (0.5 - Math.cos(frac * Math.PI) / 2.0)) / 3.0;
        double daylight = 0.5 + 2.0 * Math.clamp(Math.cos(sunAngle * Math.PI * 2.0), -0.25, 0.25);
        double rain = 1.0 - rainLevel * 5.0 / 16.0;
        double thunder = 1.0 - thunderLevel * rainLevel * 5.0 / 16.0;
        return (int) ((1.0 - daylight * rain * thunder) * 11.0);
    }

    // Blocks

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getMaxY() {
        return dimensionType.minY() + dimensionType.height() - 1;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    /**
     * Only checks build height; in Minecraft the chunk must also be loaded, so every in-height
     * position counts as loaded here.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /**
     * flags is ignored and no neighbour updates, block callbacks or client syncing happen, all of
     * which Minecraft's setBlock does as the flags direct.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long section = sectionKey(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        if (!old.isAir()) nonAirPerSection.merge(section, -1, Integer::sum);
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            nonAirPerSection.merge(section, 1, Integer::sum);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity be = entityBlock.newBlockEntity(pos.immutable(), state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(key, be);
                }
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        return true;
    }

    /** What the chunk sync does for a client level: its blocks become those of the server level it follows. */
    public void copyBlocks(Level from) {
        new ArrayList<>(blocks.keySet()).stream().filter(key -> !from.blocks.containsKey(key))
                .forEach(key -> setBlock(BlockPos.of(key), Blocks.AIR.defaultBlockState(), 3));
        from.blocks.forEach((key, state) -> setBlock(BlockPos.of(key), state, 3));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    /**
     * Sets air; with dropBlock what the block's loot table names (else the block's item) drops as item entities on the
     * server.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        // breaker and recursionLeft are ignored, and no break particles or sound are played as
        // Minecraft's destroyBlock does.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        List<ItemStack> loot = dropBlock && !isClientSide && getServer() != null
                ? getServer().blockDrops().get(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock())) : null;
        if (loot != null) {
            for (ItemStack drop : loot) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(drop.getItem(), drop.getCount())));
            }
        } else if (dropBlock && !isClientSide) {
            Item item = state.getBlock().asItem();
            if (item != Items.AIR) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** True where the dimension has a sky and no block stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight() || dimensionType.hasCeiling()) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = Math.max(pos.getY() + 1, getMinY()); y <= getMaxY(); y++) {
            if (!nonAirIn(pos.getX() >> 4, y >> 4, pos.getZ() >> 4)) {
                y = ((y >> 4) << 4) + 15;
                continue;
            }
            if (!getBlockState(cursor.set(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    /** Whether the 16x16x16 section holds any non-air block (read by chunk sections). */
    public boolean nonAirIn(int sectionX, int sectionY, int sectionZ) {
        return nonAirPerSection.getOrDefault(sectionKey(sectionX, sectionY, sectionZ), 0) > 0;
    }

    private static long sectionKey(int x, int y, int z) {
        return new BlockPos(x, y, z).asLong();
    }

    /** Walks the ray block by block and stops at the first non-air block (every block is a full cube). */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        Direction face = null;
        double t = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (t <= 1.0) {
            if (face != null && !getBlockState(cursor.set(x, y, z)).isAir()) {
                return new BlockHitResult(from.add(delta.scale(t)), face, cursor.immutable(), false);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        Direction missFace = Math.abs(delta.x) >= Math.abs(delta.y) && Math.abs(delta.x) >= Math.abs(delta.z)
                ? (delta.x > 0 ? Direction.EAST : Direction.WEST)
                : Math.abs(delta.y) >= Math.abs(delta.z) ? (delta.y > 0 ? Direction.UP : Direction.DOWN)
                : (delta.z > 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }

    /**
     * Hurts the entities (but the source) within twice the power, less with distance, and pushes them away; with a
     * block interaction, turns to air every block within the power that the calculator lets explode.
     */
    public void explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                        double x, double y, double z, float power, boolean fire, ExplosionInteraction interaction) {
        // Unlike Minecraft, fire is ignored, blocks are picked by a sphere of radius power rather
        // than by rays weakened by blast resistance, and entity damage is not scaled by how much
        // of the entity the blast can see.
        if (isClientSide) return;
        Vec3 center = new Vec3(x, y, z);
        Explosion explosion = new Explosion() { };
        ExplosionDamageCalculator calc = calculator != null ? calculator : new ExplosionDamageCalculator();
        DamageSource dmg = damageSource != null ? damageSource : damageSources.explosion(source, source);
        double reach = power * 2.0;
        for (Entity e : getEntities(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> true)) {
            double dist = e.position().distanceTo(center);
            if (dist > reach) continue;
            double impact = 1.0 - dist / reach;
            float amount = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            if (this instanceof ServerLevel serverLevel) e.hurtServer(serverLevel, dmg, amount);
            Vec3 away = e.position().subtract(center);
            if (away.lengthSqr() > 1.0E-8) e.addDeltaMovement(away.normalize().scale(impact));
        }
        if (interaction == ExplosionInteraction.NONE) return;
        int r = (int) Math.ceil(power);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos origin = BlockPos.containing(center);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    BlockState state = getBlockState(cursor);
                    if (state.isAir() || state.getDestroySpeed(this, cursor) < 0) continue;
                    if (!calc.shouldBlockExplode(explosion, this, cursor, state, power)) continue;
                    destroyBlock(cursor.immutable(), interaction != ExplosionInteraction.TNT, source, 512);
                }
            }
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, TNT
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        // Always succeeds and posts no join event; Minecraft's server level refuses an entity
        // whose UUID is already present, and NeoForge posts EntityJoinLevelEvent.
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entitiesByUuid.remove(entity.getUUID());
        if (entitiesById.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Nullable
    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    /** Every entity in the level, as a copy that may be iterated while entities come and go. */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entitiesById.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity e : List.copyOf(entitiesById.values())) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) result.add(t);
            }
        }
        return result;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e instanceof Player p) players.add(p);
        }
        return players;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        return entitiesByUuid.get(uuid) instanceof Player p ? p : null;
    }

    // Effects that only a client would show or hear

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Both playSound overloads do nothing here, while Minecraft's server level sends the sound to
     * nearby players.
     */
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }
}
