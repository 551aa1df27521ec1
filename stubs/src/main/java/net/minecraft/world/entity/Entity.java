// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

public class Entity implements IAttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean invulnerable;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    /** The hurt cooldown's ticks; the stand-in's damage has no cooldown. */
    public int invulnerableTime;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public double xo;
    public double yo;
    public double zo;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox(position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Only the last position, the tick count and block effects happen here; Minecraft's tick runs
     * baseTick, which also handles fire, fluids and portals.
     */
    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        tickCount++;
        applyEffectsFromBlocks();
    }

    /** Each block the entity's box is inside acts on it (a source of magic, ...), as the game does after moving. */
    protected void applyEffectsFromBlocks() {
        AABB box = getBoundingBox().inflate(-1.0E-5);
        InsideBlockEffectApplier applier = new InsideBlockEffectApplier() {
        };
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) state.entityInside(level, pos, this, applier, true);
                }
            }
        }
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    // A client copy takes the id and UUID of the server's entity.
    public void setId(int id) {
        this.id = id;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public Component getName() {
        // A custom name is not consulted here; Minecraft returns the custom name first when one is
        // set, else the type's description.
        return Component.translatable(type.getDescriptionId());
    }

    public RandomSource getRandom() {
        return random;
    }

    // Position and motion

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public Vec3 position() {
        return position;
    }

    /** The position between the last tick's and the current one. */
    public Vec3 getPosition(float partialTicks) {
        return new Vec3(xo + (getX() - xo) * partialTicks, yo + (getY() - yo) * partialTicks, zo + (getZ() - zo) * partialTicks);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox(position);
    }

    /** Places the entity without a movement in between (the old position becomes the new one too). */
    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 motion) {
        this.deltaMovement = deltaMovement.add(motion);
    }

    /**
     * Moves by the motion, stopped by blocks (every non-air block is a full cube), one axis at a
     * time (y, x, z); notes the collisions and whether it landed, and drops the blocked motion.
     */
    public void move(MoverType type, Vec3 motion) {
        // Minecraft tests each block's real collision shape and nearby solid entities, and lets
        // the entity step up low ledges; none of that happens here.
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        AABB box = getBoundingBox();
        double dy = clipAxis(box, 1, motion.y);
        box = new AABB(box.minX, box.minY + dy, box.minZ, box.maxX, box.maxY + dy, box.maxZ);
        double dx = clipAxis(box, 0, motion.x);
        box = new AABB(box.minX + dx, box.minY, box.minZ, box.maxX + dx, box.maxY, box.maxZ);
        double dz = clipAxis(box, 2, motion.z);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        horizontalCollision = dx != motion.x || dz != motion.z;
        verticalCollision = dy != motion.y;
        onGround = verticalCollision && motion.y < 0.0;
        if (horizontalCollision || verticalCollision) {
            setDeltaMovement(dx != motion.x ? 0.0 : deltaMovement.x, dy != motion.y ? 0.0 : deltaMovement.y,
                    dz != motion.z ? 0.0 : deltaMovement.z);
        }
    }

    /** How far the box may go along one axis (0 x, 1 y, 2 z) before touching a block. */
    private double clipAxis(AABB box, int axis, double distance) {
        if (distance == 0.0) return 0.0;
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] lo = min.clone();
        double[] hi = max.clone();
        if (distance > 0.0) hi[axis] += distance; else lo[axis] += distance;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(lo[0]); x <= (int) Math.floor(hi[0] - 1.0E-7); x++) {
            for (int y = (int) Math.floor(lo[1]); y <= (int) Math.floor(hi[1] - 1.0E-7); y++) {
                for (int z = (int) Math.floor(lo[2]); z <= (int) Math.floor(hi[2] - 1.0E-7); z++) {
                    if (level.getBlockState(cursor.set(x, y, z)).isAir()) continue;
                    int c = axis == 0 ? x : axis == 1 ? y : z;
                    if (distance > 0.0 && c >= max[axis] - 1.0E-7) distance = Math.min(distance, c - max[axis]);
                    if (distance < 0.0 && c + 1 <= min[axis] + 1.0E-7) distance = Math.max(distance, c + 1 - min[axis]);
                }
            }
        }
        return distance;
    }

    /** Moves to the transition's place, changing level if it names another one. */
    public boolean teleport(TeleportTransition transition) {
        // Crossing levels moves this same object; Minecraft instead copies a non-player entity
        // into a new one in the target level and removes the old.
        snapTo(transition.position().x, transition.position().y, transition.position().z);
        setDeltaMovement(transition.deltaMovement());
        setYRot(transition.yRot());
        setXRot(transition.xRot());
        if (transition.newLevel() != level) {
            level.removeEntity(this);
            this.level = transition.newLevel();
            level.addFreshEntity(this);
        }
        transition.postTeleportTransition().onTransition(this);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTicks) {
        // Rotation is not interpolated: partialTicks is ignored, whereas Minecraft blends the last
        // and current rotation by it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** The block the entity looks at within the distance (fluids are not seen here). */
    public HitResult pick(double distance, float partialTicks, boolean includeFluids) {
        // The eye position is not interpolated either, unlike Minecraft, which uses the
        // partial-tick eye position.
        Vec3 eye = getEyePosition();
        Vec3 end = eye.add(getViewVector(partialTicks).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, this));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // Size

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        // The fixed ratio is Minecraft's default eye height; types and poses that set their own
        // eye height do not change it here.
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public AABB getBoundingBox() {
        return bb;
    }

    private AABB makeBoundingBox(Vec3 pos) {
        double half = getBbWidth() / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + getBbHeight(), pos.z + half);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Life cycle

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) level.removeEntity(this);
        }
    }

    public boolean shouldBeSaved() {
        return !isRemoved();
    }

    // Interaction

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvisible() {
        // Always false; Minecraft reads the entity's invisible flag, which the invisibility effect
        // sets.
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /** Pushes this entity a little away from the other one. */
    public void push(Entity entity) {
        // Only this entity is pushed; Minecraft's push between two entities also moves the other
        // one the opposite way.
        double dx = getX() - entity.getX();
        double dz = getZ() - entity.getZ();
        double dist = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
        push(dx / dist * 0.05, 0.0, dz / dist * 0.05);
    }

    public void push(double x, double y, double z) {
        addDeltaMovement(new Vec3(x, y, z));
    }

    public boolean canCollideWith(Entity entity) {
        return entity.canBeCollidedWith(this);
    }

    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    public boolean is(Entity other) {
        return this == other;
    }

    /** True when both are on the same scoreboard team. */
    public boolean isAlliedTo(Entity other) {
        // Off a ServerLevel this gives false; Minecraft reads teams from the level's scoreboard on
        // client and server alike.
        if (!(level instanceof ServerLevel serverLevel)) return false;
        PlayerTeam team = serverLevel.getScoreboard().getPlayersTeam(getScoreboardName());
        return team != null && team == serverLevel.getScoreboard().getPlayersTeam(other.getScoreboardName());
    }

    // Stored data

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Override
    public Map<AttachmentType<?>, Object> attachmentMap() {
        return attachments;
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
