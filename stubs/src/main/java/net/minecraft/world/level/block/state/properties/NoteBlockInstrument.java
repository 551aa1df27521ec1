// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum NoteBlockInstrument {
    BASEDRUM, DRAGON
}
