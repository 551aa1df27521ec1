/*
 * Drives the mod's config screens with the same mouse, key and character events a player produces,
 * then checks the in-memory config, the TOML files on disk and the translation keys of chat
 * replies. openHub opens the registered factory's screen over a bare parent screen. settle waits
 * out a curtain transition and returns the screen it leads to, whose widgets are read through
 * private fields found by reflection ("rows", "widgets", "to", "skillSliders"). Server changes
 * travel as packets, so each click or typed value is followed by a game tick before assertions.
 * Before each test both config files' text is kept and chat is cleared. Afterwards the screen is
 * closed, the player is deopped, and both files are written back and reloaded.
 */
package com.dratalia.stardragon.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonClientConfig.EffectQuality;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionMode;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionSkillSetting;
import com.dratalia.stardragon.client.gui.BlockDestructionConfigScreen;
import com.dratalia.stardragon.client.gui.ClientConfigScreen;
import com.dratalia.stardragon.client.gui.CurtainTransition;
import com.dratalia.stardragon.client.gui.ServerConfigScreen;
import com.dratalia.stardragon.client.gui.StarInputBox;
import com.dratalia.stardragon.network.ServerConfigPacket;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.players.NameAndId;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J36 and J37: the config screens the mod list opens, driven by clicks and keys as a player would. */
class ConfigScreensTest {
    private final StandInLauncher.Game game = GameTestSupport.game();
    private final Minecraft mc = game.client;
    private final NameAndId me = new NameAndId(GameTestSupport.player().getGameProfile());
    /**
     * The parent handed to the config factory; the Done click is checked against this exact
     * instance.
     */
    private final Screen modList = new Screen(Component.literal("Mods")) {
    };
    private String serverFile;
    private String clientFile;

    private Path path(ModConfig.Type type) {
        return game.container.getConfigs().stream().filter(c -> c.getType() == type).findFirst().orElseThrow().getFullPath();
    }

    private Config saved(ModConfig.Type type) throws Exception {
        // Parses the file on disk, so the assertions see what was written rather than the
        // in-memory values.
        return new TomlParser().parse(Files.readString(path(type)));
    }

    private double savedNumber(String key) throws Exception {
        // Read as Number and widened to double, so a whole number such as cubesRange 10 compares
        // as 10.0 and a decimal such as 0.45 compares directly.
        return saved(ModConfig.Type.SERVER).<Number>get(key).doubleValue();
    }

    @BeforeEach
    void remember() throws Exception {
        serverFile = Files.readString(path(ModConfig.Type.SERVER));
        clientFile = Files.readString(path(ModConfig.Type.CLIENT));
        // Clearing chat makes chat() list only the replies produced by the current test.
        mc.gui.getChat().getMessages().clear();
    }

    @AfterEach
    void restore() throws Exception {
        mc.setScreen(null);
        game.onServer(() -> game.server.getPlayerList().deop(me));
        Files.writeString(path(ModConfig.Type.SERVER), serverFile);
        Files.writeString(path(ModConfig.Type.CLIENT), clientFile);
        // Reloading after the file writes brings the in-memory values back in line with the
        // restored files.
        StandInLauncher.loadConfigs(game, ModConfig.Type.SERVER);
        StandInLauncher.loadConfigs(game, ModConfig.Type.CLIENT);
    }

    /** The mod list's Config button: the screen the registered factory makes, opened over the mod list. */
    private Screen openHub() {
        mc.setScreen(modList);
        // modList is made the current screen first, and the factory then receives it as the parent
        // the hub returns to.
        mc.setScreen(game.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(game.container, modList));
        game.tick(2); // the op-status request reaches the server, the reply comes back
        return mc.screen;
    }

    /** Lets a curtain transition finish (it runs on the wall clock) and returns the screen it leads to. */
    private Screen settle() throws Exception {
        // Twenty ticks with 50 ms sleeps give the wall-clock transition about a second to run.
        for (int i = 0; i < 20; i++) {
            game.tick(1);
            Thread.sleep(50);
        }
        // One frame is rendered after the wait; then the open screen's private field "to", the
        // target screen, is read and returned.
        mc.screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0f);
        return (Screen) field(mc.screen, "to");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so inherited private fields
        // are found; the most derived declaration of the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name);
    }

    /** The widgets of a list screen's rows, top to bottom. */
    private static List<AbstractWidget> rowWidgets(Screen screen) throws Exception {
        List<AbstractWidget> widgets = new ArrayList<>();
        // Flattens each row's widgets in order, so a widget's index depends on how many widgets
        // every earlier row has.
        for (Object row : (List<?>) field(screen, "rows")) {
            for (Object w : (List<?>) field(row, "widgets")) widgets.add((AbstractWidget) w);
        }
        return widgets;
    }

    /** Scrolls the open screen until the widget lies in the list's visible band. */
    private void reveal(AbstractWidget w) {
        // Scrolls down one notch at a time, up to 40 times, until the widget's top is within half
        // the screen height plus 40. If it is still lower after 40 notches, the caller clicks
        // anyway.
        for (int i = 0; i < 40 && w.getY() > mc.screen.height / 2 + 40; i++) mc.screen.mouseScrolled(200, 120, 0, -1);
    }

    private void click(double x, double y) {
        // Left button (0) press followed by a release at the same point, so widgets that act on
        // either event respond.
        mc.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        mc.screen.mouseReleased(new MouseButtonEvent(x, y, 0));
    }

    /** Clicks cell i of an n-cell segmented row 240 px wide. */
    private void clickCell(AbstractWidget slider, int i, int n) {
        reveal(slider);
        // Cells are separated by 2 px gaps. For example, with n = 3 each cell is (240 - 4) / 3 =
        // 78 px, so cell 2's centre is x + 2 * 80 + 39 = x + 199, clicked 20 px below the widget's
        // top.
        int cell = (240 - (n - 1) * 2) / n;
        click(slider.getX() + i * (cell + 2) + cell / 2.0, slider.getY() + 20);
    }

    private void key(int key) {
        mc.screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    /** Clicks the box, empties it, types the text and presses Enter; the server handles it at the next tick. */
    private void type(StarInputBox box, String text) {
        reveal(box);
        click(box.getX() + 5, box.getY() + 5);
        key(GLFW.GLFW_KEY_END);
        // End followed by eight Backspaces clears at most eight characters, which is enough for
        // the short values typed here.
        for (int i = 0; i < 8; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        text.chars().forEach(c -> mc.screen.charTyped(new CharacterEvent(c, 0)));
        key(GLFW.GLFW_KEY_ENTER);
        // The Enter press sends a packet that the server only handles on this tick.
        game.tick(1);
    }

    private List<String> chat() {
        // Each chat line is cast to MutableComponent and mapped to its translation key, so tests
        // compare keys and not translated text.
        return mc.gui.getChat().getMessages().stream().map(m -> ((MutableComponent) m).key()).toList();
    }

    @Test
    void hubKeepsServerSettingsLockedForANonOp() throws Exception {
        Screen hub = openHub();
        // The hub's children in order are the client button, the server button and Done.
        AbstractWidget serverButton = hub.children().get(1);
        assertFalse(serverButton.active, "non-op: locked after the reply");
        assertEquals("gui.star_dragon.config.server_settings_locked", ((MutableComponent) serverButton.getMessage()).key());

        // A non-op's change request is refused with a message, and nothing is applied or saved.
        int range = StarDragonConfig.STARLIGHT_CUBES_RANGE.get();
        // The packet is sent directly, because the locked button cannot be clicked to send it.
        ClientPacketDistributor.sendToServer(new ServerConfigPacket("cubesRange", "9"));
        game.tick(1);
        assertEquals(List.of("gui.star_dragon.config.need_op_permission"), chat());
        assertEquals(range, StarDragonConfig.STARLIGHT_CUBES_RANGE.get());
        assertEquals(serverFile, Files.readString(path(ModConfig.Type.SERVER)));

        click(hub.children().get(2).getX() + 5, hub.children().get(2).getY() + 5); // Done
        assertTrue(mc.screen == modList);
    }

    @Test
    void opChangesServerSettingsAndTheServerSavesThem() throws Exception {
        StarDragonConfig.resetToDefaults(); // from the defaults (the file comes back after)
        game.onServer(() -> game.server.getPlayerList().op(me));
        AbstractWidget serverButton = openHub().children().get(1);
        assertTrue(serverButton.active, "op: unlocked after the reply");
        click(serverButton.getX() + 10, serverButton.getY() + 10);
        Screen screen = assertInstanceOf(ServerConfigScreen.class, settle());
        List<AbstractWidget> w = rowWidgets(screen);
        // rows: block mode, ore drops, details, time mode, then slider/box/reset per number row
        AbstractWidget blockMode = w.get(0);
        AbstractWidget timeMode = w.get(3);
        StarInputBox rain = (StarInputBox) w.get(5);
        AbstractWidget rangeSlider = w.get(13);

        // Block mode has three cells, of which index 2 is Off; in the time mode row index 1 is
        // Tick. A single tick handles both packets, which yields two change notifications.
        clickCell(blockMode, 2, 3); // off
        clickCell(timeMode, 1, 3); // tick
        game.tick(1);
        assertEquals(BlockDestructionMode.OFF, StarDragonConfig.BLOCK_DESTRUCTION_MODE.get());
        assertEquals("OFF", saved(ModConfig.Type.SERVER).get("general.blockDestructionMode"));
        assertEquals("TICK", saved(ModConfig.Type.SERVER).get("general.timeAbilityMode"));
        assertEquals(2, chat().stream().filter("gui.star_dragon.config.change_notification"::equals).count());

        type(rain, "0.3");
        assertEquals(0.3, savedNumber("starlight.weatherRainFactor"), 1e-9);
        // A percent sign divides by 100, so 45% is saved as 0.45.
        type(rain, "45%");
        assertEquals(0.45, savedNumber("starlight.weatherRainFactor"), 1e-9);
        type(rain, "7"); // out of range: clamped
        assertEquals(1.0, savedNumber("starlight.weatherRainFactor"), 1e-9);
        assertEquals("1", rain.getValue());
        // The reply count is kept so the invalid entries below can be shown to send nothing.
        int replies = chat().size();
        type(rain, "");
        assertEquals("1", rain.getValue(), "empty: the old value back");
        type(rain, "abc");
        assertEquals("1", rain.getValue(), "not a number: the old value back");
        assertEquals(replies, chat().size(), "nothing sent for invalid input");

        // A press on the 1..32 range slider and its release send the value it lands on.
        reveal(rangeSlider);
        // With a 4 px inset and a 144 px track covering the 31 steps of 1..32, nine steps in lands
        // on 10.
        double x = rangeSlider.getX() + 4 + 144 * 9 / 31.0;
        mc.screen.mouseClicked(new MouseButtonEvent(x, rangeSlider.getY() + 20, 0), false);
        game.tick(1);
        // Still 6, the default from resetToDefaults, because the press alone sends nothing.
        assertEquals(6, savedNumber("starlight.cubesRange"), "no packet before the release");
        mc.screen.mouseReleased(new MouseButtonEvent(x, rangeSlider.getY() + 20, 0));
        game.tick(1);
        assertEquals(10, savedNumber("starlight.cubesRange"));

        // The details button leads to the per-skill screen, where a click sets a skill's mode; without FTB Chunks an
        // FTB_FORBID skill is labelled as it acts, Off.
        StarDragonConfig.setSkillBlockDestruction("black_hole", BlockDestructionSkillSetting.FTB_FORBID);
        AbstractWidget details = w.get(2);
        // Scrolls 40 notches back up so the details button is on screen; its position is read
        // after the scroll.
        mc.screen.mouseScrolled(200, 120, 0, 40);
        click(details.getX() + 10, details.getY() + 5);
        Screen skills = settle();
        assertInstanceOf(BlockDestructionConfigScreen.class, skills);
        @SuppressWarnings("unchecked")
        List<AbstractWidget> skillRows = (List<AbstractWidget>) field(skills, "skillSliders");
        // Skill rows follow the order of BLOCK_DESTRUCTION_SKILLS, so indexOf finds a skill's row.
        assertEquals("Black Hole: Off", skillRows.get(StarDragonConfig.BLOCK_DESTRUCTION_SKILLS.indexOf("black_hole")).getMessage().getString());
        // Skill rows have four cells, and index 3 is Off.
        clickCell(skillRows.get(StarDragonConfig.BLOCK_DESTRUCTION_SKILLS.indexOf("star_laser")), 3, 4); // off
        game.tick(1);
        assertEquals(BlockDestructionSkillSetting.OFF, StarDragonConfig.getSkillSetting("star_laser"));
        assertEquals("OFF", saved(ModConfig.Type.SERVER).get("skills.starLaserBlockDestruction"));
        assertEquals("gui.star_dragon.config.change_notification", chat().getLast());

        // Back on the server screen, Reset restores every default there and on the server.
        key(GLFW.GLFW_KEY_ESCAPE);
        // Escape leaves the skills screen through another transition, and settle returns the
        // server screen.
        screen = settle();
        // On the server screen, child 0 is Reset.
        click(screen.children().get(0).getX() + 5, screen.children().get(0).getY() + 5);
        game.tick(1);
        // The expected defaults are PARTIAL_PROTECTION, GLOBAL, 0.7, 6 and TIME, matching the
        // state the test started from.
        assertEquals("PARTIAL_PROTECTION", saved(ModConfig.Type.SERVER).get("general.blockDestructionMode"));
        assertEquals("GLOBAL", saved(ModConfig.Type.SERVER).get("skills.starLaserBlockDestruction"));
        assertEquals(0.7, savedNumber("starlight.weatherRainFactor"), 1e-9);
        assertEquals(6, savedNumber("starlight.cubesRange"));
        assertEquals(StarDragonConfig.TimeAbilityMode.TIME, StarDragonConfig.TIME_ABILITY_MODE.get());
    }

    @Test
    void clientQualityClickSavesTheClientFileAndResetRestoresDefaults() throws Exception {
        StarDragonClientConfig.resetToDefaults();
        Screen hub = openHub();
        // Child 0 of the hub opens the client settings.
        click(hub.children().get(0).getX() + 10, hub.children().get(0).getY() + 10);
        Screen screen = settle();
        assertInstanceOf(ClientConfigScreen.class, screen);
        List<AbstractWidget> rows = rowWidgets(screen);
        // Row 0 is laser quality (three cells, Low at index 2) and row 8 is the starfield overlay
        // toggle (two cells, Off at index 1). The client file is checked without a tick, since no
        // packet is involved.
        clickCell(rows.get(0), 2, 3); // laser: low
        clickCell(rows.get(8), 1, 2); // casting starfield: off
        assertEquals(EffectQuality.LOW, StarDragonClientConfig.LASER_QUALITY.get());
        assertEquals("LOW", saved(ModConfig.Type.CLIENT).get("performance.laserQuality"));
        assertEquals(false, saved(ModConfig.Type.CLIENT).get("performance.castingStarfieldOverlay"));

        // Reset on the client screen also writes the client file at once, with HIGH quality and
        // the overlay on.
        click(screen.children().get(0).getX() + 5, screen.children().get(0).getY() + 5); // Reset
        assertEquals(EffectQuality.HIGH, StarDragonClientConfig.LASER_QUALITY.get());
        assertEquals("HIGH", saved(ModConfig.Type.CLIENT).get("performance.laserQuality"));
        assertEquals(true, saved(ModConfig.Type.CLIENT).get("performance.castingStarfieldOverlay"));
    }
}
