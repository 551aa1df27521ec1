// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, Path fullPath) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fullPath = fullPath;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public Path getFullPath() {
        return fullPath;
    }
}
