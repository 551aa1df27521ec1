// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.sounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows the sound events each namespace declares in assets/<namespace>/sounds.json on the class path, with the sounds
 * whose files are there.
 * Playing resolves the instance's sound; no audio is produced.
 */
public class SoundManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundManager.class);
    private final Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
    private final Set<String> loadedNamespaces = new HashSet<>();

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        if (loadedNamespaces.add(id.getNamespace())) {
            load(id.getNamespace());
        }
        return events.get(id);
    }

    public void play(SoundInstance sound) {
        sound.resolve(this);
    }

    /** Stops the sound with this id (null: every sound) in the source (null: every source). */
    public void stop(Identifier id, SoundSource source) {
    }

    private void load(String namespace) {
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in == null) {
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                List<Sound> sounds = new ArrayList<>();
                JsonObject def = entry.getValue().getAsJsonObject();
                if (def.has("sounds")) {
                    for (JsonElement element : def.getAsJsonArray("sounds")) {
                        if (element.isJsonObject()) {
                            JsonObject obj = element.getAsJsonObject();
                            int weight = obj.has("weight") ? obj.get("weight").getAsInt() : 1;
                            sounds.add(new Sound(Identifier.parse(obj.get("name").getAsString()), weight));
                        } else {
                            sounds.add(new Sound(Identifier.parse(element.getAsString()), 1));
                        }
                    }
                }
                // A sound whose file is missing is left out, with a warning.
                sounds.removeIf(sound -> {
                    String file = "assets/" + sound.location().getNamespace() + "/sounds/" + sound.location().getPath() + ".ogg";
                    if (SoundManager.class.getClassLoader().getResource(file) != null) return false;
                    LOGGER.warn("Sound file {} of event {} is missing", file, entry.getKey());
                    return true;
                });
                events.put(Identifier.fromNamespaceAndPath(namespace, entry.getKey()), new WeighedSoundEvents(sounds));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad sounds.json of " + namespace, e);
        }
    }
}
