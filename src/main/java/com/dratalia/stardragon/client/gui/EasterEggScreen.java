/*
 * Fades in a dark background, scatters fading blue rectangles near the screen edges and reveals
 * the configured paragraphs one character at a time, with random dit/dah beeps, briefly garbled
 * new letters and a cursor. tick advances the rectangles and the TypewriterState, moves to the
 * paragraph's next index (or the following one) once typing and its pause end, and applies skip or
 * close requests raised by C key releases. Each render lays out the text and, when a finished
 * paragraph offers choices, rebuilds choiceButtons, which the key and mouse handlers hit-test to
 * pick the next paragraph.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.client.UniqueSoundInstance;
import com.dratalia.stardragon.easteregg.EasterEggConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Easter egg screen with typewriter text reveal.
 *
 * Features:
 * <ul>
 *   <li>Glitch rectangles scattered at screen edges with random fade in/out.</li>
 *   <li>Supports multiple chained paragraphs and multiple-choice branches.</li>
 *   <li>Assets are scoped to the {@code star_dragon} namespace.</li>
 * </ul>
 */
@SuppressWarnings("null")
public class EasterEggScreen extends Screen {

  private static final int RECTANGLE_COUNT = 35;
  /**
   * Fraction of the screen width or height, measured from an edge, where rectangles are placed;
   * INNER_ZONE is the deeper band used with probability INNER_CHANCE.
   */
  private static final float EDGE_ZONE = 0.12F;
  private static final float INNER_ZONE = 0.18F;
  private static final float INNER_CHANCE = 0.08F;

  /**
   * Releasing C after holding it at least this long closes the screen instead of skipping.
   */
  private static final long LONG_PRESS_MS = 1000;
  private static final int BG_COLOR = 0xFF0A0E1A;

  private final EasterEggConfig config;
  private final List<GlitchRectangle> rectangles;
  private int currentParagraphIndex;
  private TypewriterState typewriter;
  private final Random random;

  /**
   * -1 means C is not held; set on the first press and cleared on release.
   */
  private long cKeyPressTime = -1;
  /**
   * Both flags are set by keyReleased and consumed at the next tick.
   */
  private boolean skipRequested = false;
  private boolean longSkipRequested = false;
  /**
   * Counts up to FADE_IN_TICKS and drives the background alpha.
   */
  private int screenTicks = 0;
  private static final int FADE_IN_TICKS = 40;

  /**
   * revealedChars as of the previous tick, used to detect newly revealed characters for beeps.
   */
  private int lastRevealedChars = 0;
  private static final net.minecraft.resources.Identifier MORSE_DIT =
      net.minecraft.resources.Identifier.fromNamespaceAndPath("star_dragon", "morse_dit");
  private static final net.minecraft.resources.Identifier MORSE_DAH =
      net.minecraft.resources.Identifier.fromNamespaceAndPath("star_dragon", "morse_dah");

  /**
   * Buttons as laid out in the last render; a non-empty list means a choice is on screen, which
   * enables number keys and blocks skipping.
   */
  private List<ChoiceButton> choiceButtons = List.of();
  private record ChoiceButton(int x, int y, int width, int height,
      EasterEggConfig.Choice choice) {}

  public EasterEggScreen(EasterEggConfig config) {
    super(Component.literal("Easter Egg"));
    this.config = config;
    this.rectangles = new ArrayList<>();
    this.random = new Random();
  }

  /**
   * Ticks left before another beep may play.
   */
  private int beepGap = 0;

  /**
   * Repeat init calls, such as on a resize, keep the existing rectangles and typewriter instead of
   * adding more.
   */
  private boolean initialized = false;

  @Override
  protected void init() {
    if (initialized) return;
    initialized = true;

    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    // Music and record sounds are stopped before the challenge toast sound plays.
    mc.getSoundManager().stop(null, net.minecraft.sounds.SoundSource.MUSIC);
    mc.getSoundManager().stop(null, net.minecraft.sounds.SoundSource.RECORDS);
mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.5F, 1.0F));

    for (int i = 0; i < RECTANGLE_COUNT; i++) {
      GlitchRectangle rect = new GlitchRectangle();
      // Each rectangle starts at a random age within its lifetime, so they do not all fade in
      // together.
      rect.randomize(true);
      this.rectangles.add(rect);
    }

    // With no paragraphs the typewriter stays null and only the background and rectangles are
    // drawn.
    if (!config.paragraphs().isEmpty()) {
      resetTypewriter(0);
    }
  }

  /**
   * An index past the end is ignored and the current state kept. Otherwise the text is used as a
   * translation key when one exists, else shown literally, and beep tracking and buttons are
   * reset.
   */
  private void resetTypewriter(int index) {
    if (index < config.paragraphs().size()) {
      EasterEggConfig.Paragraph para = config.paragraphs().get(index);
      String resolvedText = net.minecraft.client.resources.language.I18n.exists(para.text())
          ? net.minecraft.client.resources.language.I18n.get(para.text(), para.text())
          : para.text();
      this.typewriter = new TypewriterState(para, resolvedText);
      this.currentParagraphIndex = index;
      this.lastRevealedChars = 0;
      this.beepGap = 0;
      this.choiceButtons = List.of();
    }
  }

  @Override
  public void tick() {
    if (this.screenTicks < FADE_IN_TICKS) this.screenTicks++;
    for (GlitchRectangle rect : this.rectangles) rect.tick();
    if (this.typewriter != null) {
      this.typewriter.tick();

      // Morse code beeps synced with each new character
      if (!typewriter.isTypingComplete() && typewriter.revealedChars > lastRevealedChars) {
        if (beepGap <= 0) {
          boolean isDit = random.nextBoolean();
          net.minecraft.resources.Identifier sound = isDit ? MORSE_DIT : MORSE_DAH;
          net.minecraft.client.sounds.SoundManager soundManager = net.minecraft.client.Minecraft.getInstance().getSoundManager();
          UniqueSoundInstance si = new UniqueSoundInstance(
              sound, net.minecraft.sounds.SoundSource.MASTER, 0.5F, 1.0F, soundManager);
          // Playback is skipped when the sound instance has no resolved sound.
          if (si.getSound() != null) soundManager.play(si);
          beepGap = isDit ? 2 : 5;
        }
      }
      // The gap also counts down on the tick that set it: a dit set to 2 becomes 1, blocks one
      // tick, then reaches 0, so a dit blocks one tick and a dah four.
      if (beepGap > 0) beepGap--;
      lastRevealedChars = typewriter.revealedChars;

      // Auto-advance only happens without choices. A null next means the following index; an
      // out-of-range target, such as after the last paragraph, leaves the final paragraph shown.
      if (typewriter.isDone() && typewriter.paragraph.choices().isEmpty()) {
        Integer nextField = typewriter.paragraph.next();
        int next = nextField != null ? nextField : currentParagraphIndex + 1;
        if (next >= 0 && next < config.paragraphs().size()) {
          resetTypewriter(next);
        }
      }
    }

    if (this.skipRequested) {
      this.skipRequested = false;
      skipCurrentParagraph();
    }
    if (this.longSkipRequested) {
      this.longSkipRequested = false;
      onClose();
    }
  }
  @Override
  public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
      float partialTick) {
    int w = this.width;
    int h = this.height;
    // Example: screenTicks 20 and partialTick 0.5 give 20.5 / 40 = 0.5125, so bgAlpha is 130.
    float fadeAlpha = Math.min(1.0F, (this.screenTicks + partialTick) / FADE_IN_TICKS);
    int bgAlpha = (int) (fadeAlpha * 255);
    guiGraphics.fill(0, 0, w, h, (bgAlpha << 24) | 0x0A0E1A);

    for (GlitchRectangle rect : this.rectangles) rect.render(guiGraphics, w, h);

    if (this.typewriter != null) {
      String revealed = this.typewriter.getRevealedText();
      String colorHex = this.typewriter.paragraph.color();
      int color = parseHexColor(colorHex);
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
      // Leaves a 30-pixel margin on each side for wrapped text.
      int maxWidth = w - 60;
      List<FormattedCharSequence> lines = mc.font.split(Component.literal(revealed), maxWidth);
      int lineHeight = mc.font.lineHeight + 2;
      int totalHeight = lines.size() * lineHeight;
      // Centres the text block vertically.
      int startY = (h - totalHeight) / 2;

      if (typewriter.isTypingComplete() && !typewriter.paragraph.choices().isEmpty()) {
        int n = typewriter.paragraph.choices().size();
        // Height of the hint gap, hint line, spacing and buttons; with two choices and lineHeight
        // 11 this is 15 + 11 + 10 + 64 + 10 = 110. startY moves up so they fit but not above 10,
        // unless centring already placed it higher.
        int buttonsH = 15 + lineHeight + 10 + n * (24 + 8) + 10;
        startY = Math.min(startY, Math.max(10, h - totalHeight - buttonsH));
      }

      for (int i = 0; i < lines.size(); i++) {
        FormattedCharSequence line = lines.get(i);
        int lineW = mc.font.width(line);
        int lineX = (w - lineW) / 2;
        // Drop shadow one pixel right and down in translucent black.
        guiGraphics.text(mc.font, line, lineX + 1, startY + i * lineHeight + 1, 0x44000000);
        guiGraphics.text(mc.font, line, lineX, startY + i * lineHeight, color);
      }

      // The cursor is solid while typing and blinks in 500 ms halves once typing is complete.
      if (!lines.isEmpty()
          && (!this.typewriter.isTypingComplete() || (System.currentTimeMillis() / 500) % 2 == 0)) {
        FormattedCharSequence lastLine = lines.get(lines.size() - 1);
        int lastLineW = mc.font.width(lastLine);
        // Places the cursor just after the end of the centred last line.
        int cursorX = (w - lastLineW) / 2 + lastLineW;
        int cursorY = startY + (lines.size() - 1) * lineHeight;
        guiGraphics.text(mc.font, "\u258A", cursorX, cursorY, color | 0xFF000000);
      } else if (lines.isEmpty() && !this.typewriter.isTypingComplete()) {
        guiGraphics.text(mc.font, "\u258A", w / 2, startY, color | 0xFF000000);
      }

      String hint;
      // Checks run in order: choices first, then the last paragraph, then skippable paragraphs, so
      // the skip hint shows only after typing completes.
      if (this.typewriter.isTypingComplete() && !this.typewriter.paragraph.choices().isEmpty()) {
        hint = net.minecraft.client.resources.language.I18n.get("star_dragon.easter_egg.hint.choose", "Press 1/2 or click to choose | ESC to close");
      } else if (this.currentParagraphIndex >= config.paragraphs().size() - 1
          && this.typewriter.isTypingComplete()) {
        hint = net.minecraft.client.resources.language.I18n.get("star_dragon.easter_egg.hint.close", "Press ESC to close");
      } else if (this.typewriter.isTypingComplete() && typewriter.paragraph.allowSkip()) {
        hint = net.minecraft.client.resources.language.I18n.get("star_dragon.easter_egg.hint.skip", "Press C to skip | Hold C to close | ESC to close");
      } else {
        hint = net.minecraft.client.resources.language.I18n.get("star_dragon.easter_egg.hint.hold_close", "Hold C to close | ESC to close");
      }
      int hintW = mc.font.width(hint);
      // Buttons start a line plus 10 pixels below the hint, matching the estimate used for
      // buttonsH.
      int hintY = startY + totalHeight + 15;
      guiGraphics.text(mc.font, hint, (w - hintW) / 2, hintY, 0x55FFFFFF);

      if (this.typewriter.isTypingComplete() && !this.typewriter.paragraph.choices().isEmpty()) {
        renderChoiceButtons(guiGraphics, mouseX, mouseY, w, hintY + mc.font.lineHeight + 10);
      }
    }
  }
  @Override
  public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
    int keyCode = event.key();
    // Number keys for multiple-choice selection
    if (!choiceButtons.isEmpty()) {
      int idx = -1;
      // GLFW key codes: 49 to 51 are top-row 1 to 3 and 321 to 323 keypad 1 to 3; indexes beyond
      // the button count fall through.
      if (keyCode == 49 || keyCode == 321) idx = 0;
      else if (keyCode == 50 || keyCode == 322) idx = 1;
      else if (keyCode == 51 || keyCode == 323) idx = 2;
      if (idx >= 0 && idx < choiceButtons.size()) {
        selectChoice(choiceButtons.get(idx).choice);
        return true;
      }
    }
    // 67 is GLFW C. Repeated presses while held are ignored because cKeyPressTime is no longer -1.
    if (keyCode == 67 && cKeyPressTime == -1) {
      cKeyPressTime = System.currentTimeMillis();
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public boolean keyReleased(net.minecraft.client.input.KeyEvent event) {
    int keyCode = event.key();
    if (keyCode == 67 && cKeyPressTime > 0) {
      long held = System.currentTimeMillis() - cKeyPressTime;
      cKeyPressTime = -1;
      // Example: a release 1200 ms after the press requests close; 300 ms requests a skip.
      if (held >= LONG_PRESS_MS) longSkipRequested = true; else skipRequested = true;
      return true;
    }
    return super.keyReleased(event);
  }
  /**
   * Does nothing when the paragraph disallows skipping or a choice is showing. The first skip
   * finishes typing; a skip after that goes to the following index without reading the paragraph's
   * next field.
   */
  private void skipCurrentParagraph() {
    if (typewriter == null) return;
    if (!typewriter.paragraph.allowSkip()) return;
    if (!choiceButtons.isEmpty()) return;

    if (!typewriter.isTypingComplete()) {
      typewriter.skipTyping();
    } else {
      int next = currentParagraphIndex + 1;
      if (next < config.paragraphs().size()) {
        resetTypewriter(next);
      }
    }
  }
  @Override
  public void onClose() {
    super.onClose();
  }

  @Override
  public boolean isPauseScreen() {
    return true;
  }

  @Override
  public boolean shouldCloseOnEsc() {
    return true;
  }

  private void renderChoiceButtons(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY,
      int screenW, int startY) {
    List<EasterEggConfig.Choice> choices = typewriter.paragraph.choices();
    int buttonH = 24;
    int gap = 8;
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

    List<String> labels = new ArrayList<>();
    int maxTextW = 0;
    for (int i = 0; i < choices.size(); i++) {
      String text = choices.get(i).text();
      String label = (i + 1) + ". " + (net.minecraft.client.resources.language.I18n.exists(text)
          ? net.minecraft.client.resources.language.I18n.get(text, text) : text);
      labels.add(label);
      maxTextW = Math.max(maxTextW, mc.font.width(label));
    }
    // Width is the widest label plus 40, at least 200 and at most the screen width minus 40; a
    // 150-pixel label gives 200.
    int buttonW = Math.min(Math.max(maxTextW + 40, 200), screenW - 40);

    List<ChoiceButton> buttons = new ArrayList<>();
    for (int i = 0; i < choices.size(); i++) {
      EasterEggConfig.Choice choice = choices.get(i);
      int by = startY + i * (buttonH + gap);
      int bx = (screenW - buttonW) / 2;

      String label = labels.get(i);

      // Bounds are inclusive, matching the hit test in mouseClicked.
      boolean hovered = mouseX >= bx && mouseX <= bx + buttonW && mouseY >= by
          && mouseY <= by + buttonH;
      int fillColor = hovered ? 0x663355AA : 0xAA222244;
      int outlineColor = hovered ? 0xFFFFFFFF : 0xFF8888CC;
      int textColor = hovered ? 0xFFFFFFAA : 0xFFCCCCDD;

      guiGraphics.fill(bx, by, bx + buttonW, by + buttonH, fillColor);
      guiGraphics.outline(bx, by, buttonW, buttonH, outlineColor);
      // Offset of (24 - 8) / 2 = 8 centres eight-pixel text in the button.
      guiGraphics.centeredText(mc.font, label, screenW / 2, by + (buttonH - 8) / 2, textColor);

      buttons.add(new ChoiceButton(bx, by, buttonW, buttonH, choice));
    }
    // Stored so key and mouse handlers select from exactly what was drawn this frame.
    this.choiceButtons = buttons;
  }

  private void selectChoice(EasterEggConfig.Choice choice) {
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    mc.getSoundManager()
        .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
            net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 1.0F));
    // Cleared before switching; if the target is out of range the paragraph stays and the next
    // render rebuilds the same buttons.
    this.choiceButtons = List.of();
    if (choice.next() >= 0 && choice.next() < config.paragraphs().size()) {
      resetTypewriter(choice.next());
    }
  }

  @Override
  public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean isDrag) {
    double mouseX = event.x();
    double mouseY = event.y();
    int button = event.button();
    if (button == 0 && !this.choiceButtons.isEmpty()) {
      for (ChoiceButton cb : this.choiceButtons) {
        if (mouseX >= cb.x && mouseX <= cb.x + cb.width && mouseY >= cb.y
            && mouseY <= cb.y + cb.height) {
          selectChoice(cb.choice);
          return true;
        }
      }
    }
    return super.mouseClicked(event, isDrag);
  }

  // Hover state is resolved while rendering the choice buttons.
@SuppressWarnings("unused")
  public void mouseMoved(double mouseX, double mouseY) {}
  private static int argb(int a, int r, int g, int b) {
    // Each channel is masked to 8 bits before shifting.
    return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
  }

  /**
   * Accepts an optional leading '#' and forces full alpha: "#FF8800" yields 0xFFFF8800, while
   * unparsable text yields opaque white.
   */
  private static int parseHexColor(String hex) {
    if (hex.startsWith("#")) hex = hex.substring(1);
    try {
      return (int) Long.parseLong(hex, 16) | 0xFF000000;
    } catch (NumberFormatException e) {
      return 0xFFFFFFFF;
    }
  }

  /**
   * Position is stored as fractions of the screen size, so rectangles follow resizes; age advances
   * by wall-clock time.
   */
  private class GlitchRectangle {
    float x, y;
    int pixelW, pixelH;
    long ageMs, lifetimeMs;
    long fadeInMs, fadeOutMs;
    int maxAlpha;
    long lastTickTime;

    void randomize(boolean startVisible) {
      boolean inInner = random.nextFloat() < INNER_CHANCE;
      float zone = inInner ? INNER_ZONE : EDGE_ZONE;
      // Edge 0 is the top, 1 the bottom, 2 the left and 3 the right.
      int edge = random.nextInt(4);
      switch (edge) {
        case 0 -> {
          x = random.nextFloat();
          y = random.nextFloat() * zone;
        }
        case 1 -> {
          x = random.nextFloat();
          y = 1.0F - random.nextFloat() * zone;
        }
        case 2 -> {
          x = random.nextFloat() * zone;
          y = random.nextFloat();
        }
        case 3 -> {
          x = 1.0F - random.nextFloat() * zone;
          y = random.nextFloat();
        }
      }
      pixelW = 20 + random.nextInt(100);
      pixelH = 10 + random.nextInt(40);
      // Lifetime is 1500 to 4999 ms, with 10% spent fading in and 20% fading out.
      lifetimeMs = 1500 + random.nextInt(3500);
      fadeInMs = (long) (lifetimeMs * 0.1F);
      fadeOutMs = (long) (lifetimeMs * 0.2F);
      maxAlpha = 140 + random.nextInt(80);
      ageMs = random.nextLong(lifetimeMs);
      lastTickTime = System.currentTimeMillis();
    }

    void tick() {
      long now = System.currentTimeMillis();
      // Each tick advances age by at most 50 ms, so a long gap between ticks does not skip a
      // rectangle through its life.
      ageMs += Math.min(now - lastTickTime, 50);
      lastTickTime = now;
      if (ageMs >= lifetimeMs) {
        // A new placement restarts at age 0 so it fades in from invisible.
        randomize(false);
        ageMs = 0;
      }
    }

    float currentAlpha() {
      // Example with lifetime 2000, fadeIn 200, fadeOut 400 and maxAlpha 200: age 100 gives
      // 200/255 × 0.5 ≈ 0.39, and age 1800 gives the same while fading out.
      if (ageMs < fadeInMs) return (float) maxAlpha / 255F * ((float) ageMs / fadeInMs);
      if (ageMs < lifetimeMs - fadeOutMs) return (float) maxAlpha / 255F;
      if (ageMs < lifetimeMs)
        return (float) maxAlpha / 255F * ((float) (lifetimeMs - ageMs) / fadeOutMs);
      return 0;
    }

    @SuppressWarnings("null")
    void render(GuiGraphicsExtractor guiGraphics, int screenW, int screenH) {
      float a = currentAlpha();
      // Nearly invisible rectangles are not drawn.
      if (a < 0.02F) return;
      int px = (int) (x * screenW);
      int py = (int) (y * screenH);
      // Clamps the size so the rectangle stops at the right and bottom screen edges.
      int w = Math.min(pixelW, screenW - px);
      int h = Math.min(pixelH, screenH - py);
      guiGraphics.fill(px, py, px + w, py + h, argb((int) (a * 255), 50, 120, 255));
    }
  }

  /**
   * Reveals characters over ticks, then pauses; isDone becomes true once the pause has counted
   * down.
   */
  private static class TypewriterState {
    final EasterEggConfig.Paragraph paragraph;
    final String fullText;
    int revealedChars;
    int tickCounter;
    boolean paused;
    int pauseTicksRemaining;
    /**
     * Tick at which each character appeared, used to decide how long it stays garbled.
     */
    int[] revealedAtTick;
    int totalTicks;
    private static final int GARBLE_TICKS = 10;

    TypewriterState(EasterEggConfig.Paragraph paragraph, String resolvedText) {
      this.paragraph = paragraph;
      this.fullText = resolvedText;
      this.revealedChars = 0;
      this.tickCounter = 0;
      this.paused = false;
      this.pauseTicksRemaining = 0;
      this.revealedAtTick = new int[resolvedText.length()];
      this.totalTicks = 0;
    }

    private int pauseTicks() {
      // pauseAfter is in seconds at 20 ticks per second; non-positive values fall back to 5
      // seconds, or 100 ticks.
      float pauseSec = paragraph.pauseAfter() > 0 ? paragraph.pauseAfter() : 5.0F;
      return (int) (pauseSec * 20);
    }

    void tick() {
      totalTicks++;
      if (paused) {
        if (pauseTicksRemaining > 0) pauseTicksRemaining--;
        return;
      }
      if (revealedChars < fullText.length()) {
        // speed is divided by 50 per tick, so 120 gives 2 ticks per character and anything below
        // 100 gives 1; since tickCounter rises by one per tick, at most one character appears per
        // tick.
        int ticksPerChar = Math.max(1, paragraph.speed() / 50);
        tickCounter++;
        while (tickCounter >= ticksPerChar && revealedChars < fullText.length()) {
          tickCounter -= ticksPerChar;
          revealedAtTick[revealedChars] = totalTicks;
          revealedChars++;
        }
      }
      // Empty text reaches this on the first tick and pauses at once.
      if (revealedChars >= fullText.length()) {
        paused = true;
        pauseTicksRemaining = pauseTicks();
      }
    }

    String getRevealedText() {
      if (revealedChars == 0) return "";
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < revealedChars; i++) {
        int age = totalTicks - revealedAtTick[i];
        char c = fullText.charAt(i);
        if (age < GARBLE_TICKS && c != '\n' && c != ' ') {
          // Example: i = 3 and age 2 give (21 + 26) % 26 = 21, the letter 'v'.
          char rnd = (char) ('a' + ((i * 7 + age * 13) % 26));
          sb.append("§k").append(rnd).append("§r");
        } else {
          sb.append(c);
        }
      }
      return sb.toString();
    }

    boolean isTypingComplete() {
      return revealedChars >= fullText.length();
    }

    boolean isDone() {
      return paused && pauseTicksRemaining <= 0;
    }

    void skipTyping() {
      // Backdates skipped characters by GARBLE_TICKS + 1 ticks so they appear plain at once.
      for (int i = revealedChars; i < fullText.length(); i++) revealedAtTick[i] = totalTicks - GARBLE_TICKS - 1;
      revealedChars = fullText.length();
      paused = true;
      pauseTicksRemaining = pauseTicks();
    }
  }
}
