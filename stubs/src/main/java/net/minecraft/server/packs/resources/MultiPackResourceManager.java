// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Resources read from the class path: every jar or folder that has {directory}/{namespace}/{path} is a pack. */
public class MultiPackResourceManager implements ResourceManager {
    private final String directory;
    private final ClassLoader classLoader;

    public MultiPackResourceManager(String directory, ClassLoader classLoader) {
        this.directory = directory;
        this.classLoader = classLoader;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        String name = directory + "/" + id.getNamespace() + "/" + id.getPath();
        try {
            List<Resource> stack = new ArrayList<>();
            for (URL url : Collections.list(classLoader.getResources(name))) {
                stack.add(new Resource(url::openStream));
            }
            return stack;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
