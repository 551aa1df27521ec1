// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    // The loader runs queued work on the main thread after the event.
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
