// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.common.compat.attachments;

// Only the return type of Storage.type() (the mod's storages return null).
public interface AttachmentType<T> {
}
