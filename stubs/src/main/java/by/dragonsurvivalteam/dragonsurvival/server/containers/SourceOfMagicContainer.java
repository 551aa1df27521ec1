// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.server.containers;

import by.dragonsurvivalteam.dragonsurvival.server.tileentity.SourceOfMagicBlockEntity;

/** The menu of a source of magic. */
public class SourceOfMagicContainer {
    public final SourceOfMagicBlockEntity blockEntity;

    public SourceOfMagicContainer(SourceOfMagicBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }
}
