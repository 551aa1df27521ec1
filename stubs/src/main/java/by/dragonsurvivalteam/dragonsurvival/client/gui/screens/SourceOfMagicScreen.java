// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.client.gui.screens;

import by.dragonsurvivalteam.dragonsurvival.server.containers.SourceOfMagicContainer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The source of magic screen; its background texture is DS's own for DS's blocks (the mod swaps it for its block). */
public class SourceOfMagicScreen extends Screen {
    private final SourceOfMagicContainer menu;

    public SourceOfMagicScreen(SourceOfMagicContainer menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public SourceOfMagicContainer getMenu() {
        return menu;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // DS assigns its own texture only for its three blocks, none of which exist in the stand-in.
        Identifier resource = null;
    }
}
