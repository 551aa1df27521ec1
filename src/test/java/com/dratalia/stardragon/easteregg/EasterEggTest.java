/*
 * Checks the one-time story screen that earning the higher-dimension gaze advancement opens on the
 * client. The test first saves the player's triggered flag and whether the criterion was already
 * held, then clears both and awards the criterion. It then walks the screen: it waits for the
 * first paragraph to run on by itself, picks choices with key taps, checks that an ending ignores
 * skip taps, and checks that earning the advancement again opens nothing. A finally block puts the
 * screen, the criterion and the flag back as they were, so the shared player is left unchanged for
 * other tests.
 */
package com.dratalia.stardragon.easteregg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.client.gui.EasterEggScreen;
import com.dratalia.stardragon.init.ModAttachments;
import java.lang.reflect.Field;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J40 (and issue 9 item 2): the advancement opens the story once; it advances, branches and ends on an ending. */
class EasterEggTest {
    private final StandInLauncher.Game game = GameTestSupport.game();
    private final Minecraft mc = game.client;

    /**
     * The screen keeps its paragraph index in a private field, so it is read by reflection; a
     * renamed field fails the test with NoSuchFieldException.
     */
    private static int paragraph(Screen screen) throws Exception {
        Field f = EasterEggScreen.class.getDeclaredField("currentParagraphIndex");
        f.setAccessible(true);
        return f.getInt(screen);
    }

    /**
     * Sends a press and then a release of the same key, with scancode and modifiers zero, to the
     * open screen; it throws if no screen is open.
     */
    private void press(int key) {
        mc.screen.keyPressed(new KeyEvent(key, 0, 0));
        mc.screen.keyReleased(new KeyEvent(key, 0, 0));
    }

    /** A C tap finishes the typing; once drawn, the choices answer to the number keys. */
    private void choose(int number) {
        press(GLFW.GLFW_KEY_C);
        game.tick(1);
        // One render-state pass, with the mouse at 0, 0 and a zero partial tick, draws the choices
        // before the digit key is sent.
        mc.screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0f);
        // GLFW digit key codes run in order from GLFW_KEY_0, so adding the choice number gives
        // that digit's key; for example, 2 gives the 2 key.
        press(GLFW.GLFW_KEY_0 + number);
    }

    @Test
    void gazeOpensTheStoryOnceAndAnEndingEndsIt() throws Exception {
        ServerPlayer player = GameTestSupport.player();
        AdvancementHolder gaze = game.server.getAdvancements().get(Identifier.parse("star_dragon:star/higher_dimension_gaze"));
        String criterion = "break_starcubess";
        boolean triggered = player.getData(ModAttachments.EASTER_EGG_TRIGGERED.get());
        // revoke returns whether the criterion was held, and the finally block uses this to award
        // it back only in that case.
        boolean earned = game.onServer(() -> player.getAdvancements().revoke(gaze, criterion));
        try {
            game.onServer(() -> {
                // Clearing the flag first lets this award open the story even if the player has
                // seen it before.
                player.setData(ModAttachments.EASTER_EGG_TRIGGERED.get(), false);
                player.getAdvancements().award(gaze, criterion);
            });
            Screen story = assertInstanceOf(EasterEggScreen.class, mc.screen);
            assertEquals(0, paragraph(story));

            // Capped at 300 ticks, so a paragraph that never advances fails the assertion below
            // instead of hanging the test.
            for (int i = 0; i < 300 && paragraph(story) == 0; i++) game.tick(1);
            assertEquals(1, paragraph(story), "p0 runs on to p1 by itself");
            choose(2);
            assertEquals(17, paragraph(story), "the second choice of p1 leads to p17");
            // Three more choices, first, first and second, lead from paragraph 17 to the ending at
            // paragraph 25.
            choose(1);
            choose(1);
            choose(2);
            assertEquals(25, paragraph(story));
            // 400 ticks with a C tap on each would finish and skip an ordinary paragraph, yet the
            // index must stay at 25.
            for (int i = 0; i < 400; i++) {
                game.tick(1);
                press(GLFW.GLFW_KEY_C); // an ending can't be skipped
            }
            assertEquals(25, paragraph(story), "the story ends on its ending");

            mc.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
            assertNull(mc.screen);
            // Revoking and awarding again earns the criterion anew; the triggered flag is left as
            // the first award left it, so no screen may open.
            game.onServer(() -> {
                player.getAdvancements().revoke(gaze, criterion);
                player.getAdvancements().award(gaze, criterion);
            });
            assertNull(mc.screen, "earned again: no second story");
        } finally {
            // Runs even after a failed assertion: it closes any screen, revokes the criterion,
            // awards it back only if it was held at the start, and restores the saved flag.
            mc.setScreen(null);
            game.onServer(() -> {
                player.getAdvancements().revoke(gaze, criterion);
                if (earned) player.getAdvancements().award(gaze, criterion);
                player.setData(ModAttachments.EASTER_EGG_TRIGGERED.get(), triggered);
            });
        }
    }
}
