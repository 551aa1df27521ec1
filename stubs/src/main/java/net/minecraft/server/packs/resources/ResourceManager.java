// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The top (last loaded) resource at the id. */
    Optional<Resource> getResource(Identifier id);

    /** Every pack's copy of the resource, bottom pack first. */
    List<Resource> getResourceStack(Identifier id);
}
