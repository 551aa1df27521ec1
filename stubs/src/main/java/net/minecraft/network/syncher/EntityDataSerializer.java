// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

/** The kind of value a synced entity data slot holds (client and server share the values here). */
public final class EntityDataSerializer<T> {
}
