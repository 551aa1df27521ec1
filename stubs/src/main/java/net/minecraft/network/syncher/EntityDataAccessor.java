// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** One synced data slot of an entity class. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
