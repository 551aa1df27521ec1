// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

// Posted on the mod bus; builds the ordered list of HUD layers (first drawn first).
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Layer(Identifier id, GuiLayer layer) {
    }

    private final List<Layer> layers;

    // Starts from the layers already known (vanilla and other mods), in drawing order.
    public RegisterGuiLayersEvent(List<Layer> layers) {
        this.layers = new ArrayList<>(layers);
    }

    // Draws the layer right after the given one (at the top when that one is unknown).
    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        int index = indexOf(other);
        layers.add(index < 0 ? layers.size() : index + 1, new Layer(id, layer));
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        layers.addFirst(new Layer(id, layer));
    }

    public List<Layer> getLayers() {
        return layers;
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) return i;
        }
        return -1;
    }
}
