/*
 * Tests the constellation wheel from key press to server storage and rendering. The middle mouse
 * button opens it only for a player whose constellation_passive ability is above level 0.
 * Confirming sends SetConstellationPacket, after which the server stores the sign in the
 * CONSTELLATION attachment and sends ConstellationFlashPacket to players within 32 blocks. The
 * flash renderer is probed with a collector that counts submitted vertices, and the info panel's
 * drawn lines are compared with the registry's description for each sign. restore closes the
 * screen and resets the client attachment, the server player and the stored constellation states,
 * then ticks once so the client sees the reset.
 */
package com.dratalia.stardragon.constellation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.gui.ConstellationScreen;
import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.network.ConstellationFlashPacket;
import com.dratalia.stardragon.network.SetConstellationPacket;
import com.dratalia.stardragon.registry.ConstellationAbilityRegistry;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J4 choosing a constellation on the wheel, J6 the wheel's info panel text. */
class ConstellationWheelTest {
    private static final Identifier PASSIVE = StarDragonMod.res("constellation_passive");
    private static final String[] NAMES = {"aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra", "scorpius",
            "sagittarius", "capricornus", "aquarius", "pisces"};
    private final StandInLauncher.Game game = GameTestSupport.game();
    private final Minecraft mc = game.client;

    @AfterEach
    void restore() {
        mc.setScreen(null);
        // The null check covers the case where no client player exists.
        if (mc.player != null) mc.player.setData(ModAttachments.CONSTELLATION.get(), 0); // confirming set it on the client too
        game.onServer(() -> {
            GameTestSupport.resetPlayer();
            GameTestSupport.clearConstellationStates(GameTestSupport.player().getUUID());
        });
        game.tick(1);
    }

    /** A press of the middle mouse button, then the client tick that reads it. */
    private void pressConstellationKey() {
        // Registers one click on whichever key mapping is bound to the middle mouse button; the
        // following tick lets the client act on it.
        KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_MIDDLE));
        game.tick(1);
    }

    private static void key(ConstellationScreen screen, int glfwKey) {
        screen.keyPressed(new KeyEvent(glfwKey, 0, 0));
    }

    private int storedSign() {
        // Reads the sign the server has stored for the player, returning it through onServer.
        return game.onServer(() -> GameTestSupport.player().getData(ModAttachments.CONSTELLATION.get()));
    }

    @Test
    void keyOpensWheelOnlyWithPassiveAndConfirmStoresAndFlashesSign() throws InterruptedException {
        game.onServer(GameTestSupport::resetPlayer);
        pressConstellationKey();
        assertNull(mc.screen, "a human has no constellation_passive: no wheel");
        game.onServer(() -> {
            GameTestSupport.starDragon(0);
            DragonSurvival.setAbilityLevel(GameTestSupport.player(), PASSIVE, 0);
        });
        pressConstellationKey();
        assertNull(mc.screen, "constellation_passive at level 0: no wheel");

        game.onServer(() -> DragonSurvival.setAbilityLevel(GameTestSupport.player(), PASSIVE, 1));
        pressConstellationKey();
        ConstellationScreen screen = assertInstanceOf(ConstellationScreen.class, mc.screen);
        // The wheel starts at the client's sign, and three D presses advance it by three with
        // wraparound. For example, sign 10 gives (10 + 3) % 12 = 1, taurus.
        int sign = (mc.player.getData(ModAttachments.CONSTELLATION.get()) + 3) % 12; // the wheel starts at the client's sign
        for (int i = 0; i < 3; i++) key(screen, GLFW.GLFW_KEY_D);
        key(screen, GLFW.GLFW_KEY_C); // confirm: SetConstellationPacket to the server
        assertNull(mc.screen, "confirming closes the wheel");
        game.tick(1); // the server handles it on its next tick
        assertEquals(sign, storedSign());

        // The flash came back to this player (within 32 blocks of itself) and its renderer draws the sign's quad.
        List<String> drawn = new ArrayList<>();
        Thread.sleep(20); // a frame a moment later: the flash fades in from nothing over 150 ms
        // The collector runs each submitted renderer into a buffer that only counts addVertex
        // calls and records "type xN". One quad therefore shows up as x4.
        game.postGame(new SubmitCustomGeometryEvent(new PoseStack(), new SubmitNodeCollector() {
            @Override
            public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
                int[] vertices = {0};
                renderer.render(poseStack.last(), new BufferBuilder() {
                    @Override
                    public VertexConsumer addVertex(float x, float y, float z) {
                        vertices[0]++;
                        return this;
                    }
                });
                drawn.add(type + " x" + vertices[0]);
            }
        }));
        assertTrue(drawn.contains("RenderType[constellation_flash_" + NAMES[sign] + "] x4"), drawn.toString());

        // Indices 12 and -1 fall outside 0..11; the server must leave the stored sign unchanged.
        ClientPacketDistributor.sendToServer(new SetConstellationPacket(12));
        ClientPacketDistributor.sendToServer(new SetConstellationPacket(-1));
        game.tick(1);
        assertEquals(sign, storedSign(), "signs outside 0..11 are ignored");
    }

    /** The starfield stars the open screen's background draws in one frame. */
    private int stars() {
        int[] stars = {0};
        mc.screen.extractRenderState(new GuiGraphicsExtractor() {
            @Override
            public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight, int color) {
                // The overridden blit draws nothing and only counts textures whose path lies under
                // textures/gui/starfield/.
                if (texture.getPath().startsWith("textures/gui/starfield/")) stars[0]++;
            }
        }, 0, 0, 0f);
        return stars[0];
    }

    @Test
    void wheelShowsItsStarfieldAfterTheConfigHub() {
        game.onServer(() -> GameTestSupport.starDragon(0));
        // The hub is opened with no parent, because only its frame's effect on the starfield
        // matters here.
        mc.setScreen(game.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(game.container, null));
        stars(); // the hub's frame steps the shared starfield by the wall clock
        mc.setScreen(null);
        pressConstellationKey();
        assertInstanceOf(ConstellationScreen.class, mc.screen);
        int shown = 0;
        // Forty frames with a tick between each. The test passes if any frame draws at least one
        // star.
        for (int frame = 0; frame < 40; frame++, game.tick(1)) shown += stars();
        assertTrue(shown > 0, "the wheel's starfield shows");
    }

    /** Another player's confirmed sign, handled on the server as the network hands its SetConstellationPacket over. */
    @SuppressWarnings("unchecked")
    private void confirmAs(ServerPlayer sender, int sign) {
        // Looks up the handler registered for the packet's type id and casts it, so the packet can
        // be handled for a player other than the client's.
        IPayloadHandler<SetConstellationPacket> handler = (IPayloadHandler<SetConstellationPacket>)
                NetworkRegistry.payloads().get(SetConstellationPacket.TYPE.id()).serverHandler();
        game.onServer(() -> handler.handle(new SetConstellationPacket(sign), new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The work runs at once, so the handler's effects are complete when onServer
                // returns.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public Player player() {
                // The handler treats this player as the sender.
                return sender;
            }
        }));
    }

    @Test
    void anotherPlayersSignFlashesOnlyWithin32Blocks() {
        ServerPlayer other = game.onServer(() -> {
            GameTestSupport.resetPlayer(); // the client's player at (0.5, 64, 0.5)
            // A second player with a random UUID, placed 31 blocks east of the client's player
            // (31.5 - 0.5).
            ServerPlayer p = new ServerPlayer(game.server, game.server.overworld(), new GameProfile(UUID.randomUUID(), "Stargazer"));
            p.snapTo(31.5, 64, 0.5);
            game.server.getPlayerList().placeNewPlayer(p);
            return p;
        });
        try {
            confirmAs(other, 4);
            assertEquals(4, (int) game.onServer(() -> other.getData(ModAttachments.CONSTELLATION.get())));
            assertTrue(NetworkRegistry.clientReceived().contains(new ConstellationFlashPacket(other.getId(), 4)), "31 blocks away: flashed");
            // Now 33 blocks away, beyond the 32-block flash range.
            game.onServer(() -> other.snapTo(33.5, 64, 0.5));
            confirmAs(other, 7);
            assertEquals(7, (int) game.onServer(() -> other.getData(ModAttachments.CONSTELLATION.get())));
            assertFalse(NetworkRegistry.clientReceived().contains(new ConstellationFlashPacket(other.getId(), 7)), "33 blocks away: none");
        } finally {
            // Removes the extra player and clears its constellation states even when an assertion
            // fails.
            game.onServer(() -> game.server.getPlayerList().remove(other));
            GameTestSupport.clearConstellationStates(other.getUUID());
        }
    }

    /** The description lines the open wheel's panel draws once it settled (a few frames: it fades to a new sign). */
    private List<String> render(int frames) {
        List<String> lines = new ArrayList<>();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, FormattedCharSequence line, int x, int y, int color) {
                // Whitespace is stripped, so wrapping and spacing differences do not affect the
                // comparison.
                lines.add(line.toString().replaceAll("\\s", ""));
            }
        };
        for (int frame = 0; frame < frames; frame++) {
            // Only the last frame's lines are kept; the earlier frames let the panel's fade to the
            // new sign finish.
            lines.clear();
            mc.screen.extractRenderState(graphics, 0, 0, 0f);
        }
        return lines;
    }

    /** Reads the whole panel text, scrolling the panel down a notch at a time, and checks it. */
    private String assertPanelShows(String expected) {
        // A LinkedHashSet keeps lines in the order first seen and drops those seen again where
        // scrolled views overlap.
        Set<String> seen = new LinkedHashSet<>(render(5));
        // Stops as soon as the joined text matches, or after 30 notches; the final assertEquals
        // reports any mismatch.
        for (int notch = 0; notch < 30 && !String.join("", seen).equals(expected); notch++) {
            // The scroll is aimed at the panel, and the screen must report that it handled it.
            assertTrue(mc.screen.mouseScrolled(mc.screen.width / 2.0, 60, 0, -1));
            seen.addAll(render(12));
        }
        assertEquals(expected, String.join("", seen));
        return expected;
    }

    private static String joined(List<? extends Component> lines) {
        StringBuilder text = new StringBuilder();
        lines.forEach(line -> text.append(line.getString()));
        // Strips whitespace the same way render does, so the expected and drawn text compare.
        return text.toString().replaceAll("\\s", "");
    }

    @Test
    void infoPanelShowsEachSignAtAbilityLevelOrStaticText() {
        game.onServer(() -> GameTestSupport.starDragon(0));
        game.tick(1);
        pressConstellationKey();
        ConstellationScreen screen = assertInstanceOf(ConstellationScreen.class, mc.screen);
        int start = mc.player.getData(ModAttachments.CONSTELLATION.get());
        for (int i = 0; i < 12; i++) {
            // Starts from the sign the wheel opens at and advances with D each pass, so all 12
            // signs are checked once.
            int sign = (start + i) % 12;
            String drawn = assertPanelShows(joined(ConstellationAbilityRegistry.INSTANCE.getDescriptionFor(mc.player, sign)));
            // A translation key left in the text would mean an untranslated line.
            assertTrue(!drawn.contains("ability.star_dragon"), drawn); // every key translated
            // Sign 5 (virgo in NAMES) must include this phrase; spaces are removed to match the
            // stripped text.
            if (sign == 5) assertTrue(drawn.contains("three times within 10 s marks it for 5 s".replace(" ", "")), drawn);
            key(screen, GLFW.GLFW_KEY_D);
        }

        mc.setScreen(null);
        game.onServer(GameTestSupport::resetPlayer);
        game.tick(1);
        // After the reset the player has no ability, and the null-player description is expected
        // to give the fixed text for sign 5.
        mc.setScreen(new ConstellationScreen(5)); // no ability: the fixed text
        String drawn = assertPanelShows(joined(ConstellationAbilityRegistry.INSTANCE.getDescriptionFor(null, 5)));
        assertTrue(drawn.contains("three times within 10 s marks it for 5 s".replace(" ", "")), drawn);
    }
}
