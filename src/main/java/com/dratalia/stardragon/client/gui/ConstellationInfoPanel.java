/*
 * Shows a panel for one of twelve entries with a symbol, a translated name, a house line and
 * wrapped description lines fetched from ConstellationAbilityRegistry. extractRenderState is the
 * per-frame entry: it starts a switch when the selection changes, advances the fade, lays out and
 * draws the panel, and records the panel rectangle and separator position. mouseScrolled and
 * mouseDragged hit-test against those recorded values, so they act on the layout from the latest
 * render. They only set a target offset that rendering eases toward, and a drag stays active until
 * mouseReleased is called.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.registry.ConstellationAbilityRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

public class ConstellationInfoPanel {
    /**
     * Serves both as the fade step per update call and as the easing share for scrolling.
     */
    private static final float SWITCH_SPEED = 0.3F;
    private static final String LANG_PREFIX = "gui.star_dragon.constellation.";
    private static final int HEADER_HEIGHT = 32;
    private static final int SCROLLBAR_WIDTH = 4;

    /**
     * While transitioning, displayedIndex still shows the old entry and targetIndex holds the new
     * one until the fade completes.
     */
    private float switchProgress = 0.0F;
    private int displayedIndex = 0;
    private int targetIndex = 0;
    private boolean transitioning = false;
    private float scrollOffset = 0.0F;
    private float targetScrollOffset = 0.0F;
    private float maxScroll = 0.0F;
    private boolean isScrolling = false;
    private int lastPanelX, lastPanelY, lastPanelW, lastPanelH, lastSepY;

    // Descriptions are cached per index and player and re-resolved every CACHE_REFRESH_INTERVAL_TICKS
    // game ticks, or immediately when marked dirty.
    private List<MutableComponent> cachedDescriptions = List.of();
    private int cachedForIndex = -1;
    private java.util.UUID cachedForPlayer = null;
    private boolean cacheDirty = true;
    private long lastCacheRefreshTick = Long.MIN_VALUE;
    private static final long CACHE_REFRESH_INTERVAL_TICKS = 10L;

    /**
     * The player's level game time is the clock. With no player the clock is 0 and cachedForPlayer
     * ends up null, so every call without a player reloads from the registry.
     */
    private List<MutableComponent> descriptionsFor(Player player, int index) {
        long now = player == null ? 0L : player.level().getGameTime();
        boolean stale = cacheDirty
                || cachedForIndex != index
                || cachedForPlayer == null
                || (player != null && !cachedForPlayer.equals(player.getUUID()))
                || (now - lastCacheRefreshTick) >= CACHE_REFRESH_INTERVAL_TICKS;
        if (!stale) return cachedDescriptions;
        cachedDescriptions = ConstellationAbilityRegistry.INSTANCE.getDescriptionFor(player, index);
        cachedForIndex = index;
        cachedForPlayer = (player == null) ? null : player.getUUID();
        lastCacheRefreshTick = now;
        cacheDirty = false;
        return cachedDescriptions;
    }

    /**
     * NAMES, HOUSE_KEYS and the symbols in getSymbol are parallel 12-entry arrays indexed by
     * displayedIndex, so an index outside 0 to 11 throws.
     */
    private static final String[] NAMES = {
            "aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpius", "sagittarius", "capricornus", "aquarius", "pisces"
    };

    private static final String[] HOUSE_KEYS = {
            "gui.star_dragon.constellation.house_1",
            "gui.star_dragon.constellation.house_2",
            "gui.star_dragon.constellation.house_3",
            "gui.star_dragon.constellation.house_4",
            "gui.star_dragon.constellation.house_5",
            "gui.star_dragon.constellation.house_6",
            "gui.star_dragon.constellation.house_7",
            "gui.star_dragon.constellation.house_8",
            "gui.star_dragon.constellation.house_9",
            "gui.star_dragon.constellation.house_10",
            "gui.star_dragon.constellation.house_11",
            "gui.star_dragon.constellation.house_12"
    };

    /**
     * Asking for the index already shown is ignored unless a fade is running, in which case it
     * retargets that fade. Either way the scroll jumps back to the top at once instead of easing.
     */
    public void requestSwitch(int newIndex) {
        if (newIndex == this.displayedIndex && !this.transitioning) {
            return;
        }
        this.targetIndex = newIndex;
        this.transitioning = true;
        this.scrollOffset = 0.0F;
        this.targetScrollOffset = 0.0F;
    }

    /**
     * Progress rises 0.3 per call, so after the panel fades through 0.7, 0.4 and 0.1 of its alpha,
     * the fourth call reaches 1.2. It then resets to 0 and the new entry appears at full alpha.
     */
    public void update() {
        if (!this.transitioning) return;
        this.switchProgress += SWITCH_SPEED;
        if (this.switchProgress >= 1.0F) {
            this.displayedIndex = this.targetIndex;
            this.switchProgress = 0.0F;
            this.transitioning = false;
        }
    }

    /**
     * The bounds are inclusive and come from the last render; returning false when outside or when
     * nothing overflows leaves the event for other handlers. Each wheel unit moves 20 px, and a
     * positive scrollY moves toward the top.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (mouseX < this.lastPanelX || mouseX > this.lastPanelX + this.lastPanelW
                || mouseY < this.lastPanelY || mouseY > this.lastPanelY + this.lastPanelH) {
            return false;
        }
        if (this.maxScroll <= 0.0F) return false;
        this.targetScrollOffset -= (float) scrollY * 20.0F;
        this.targetScrollOffset = Mth.clamp(this.targetScrollOffset, 0.0F, this.maxScroll);
        return true;
    }

    /**
     * A press within 4 px either side of the scrollbar track starts a drag, and the flag keeps the
     * drag going even after the pointer leaves the track.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.maxScroll <= 0.0F) return false;
        int scrollbarX = this.lastPanelX + this.lastPanelW - SCROLLBAR_WIDTH - 2;
        int scrollbarTop = this.lastSepY + 2;
        int scrollbarHeight = this.lastPanelH - HEADER_HEIGHT - 4;

        if (mouseX >= scrollbarX - 4 && mouseX <= scrollbarX + SCROLLBAR_WIDTH + 4
                && mouseY >= scrollbarTop && mouseY <= scrollbarTop + scrollbarHeight) {
            this.isScrolling = true;
        }

        if (this.isScrolling) {
            // The pointer position along the track maps linearly to the offset: with the track top
            // at 50, height 100 and the pointer at 75, the target is a quarter of maxScroll.
            float ratio = (float) (mouseY - scrollbarTop) / (float) scrollbarHeight;
            this.targetScrollOffset = Mth.clamp(ratio * this.maxScroll, 0.0F, this.maxScroll);
            return true;
        }
        return false;
    }

    public void mouseReleased() {
        this.isScrolling = false;
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int centerX, int baseY, int selectedIndex, float partialTick, float uiAlpha, int maxHeight) {
        // A changed selection is detected against targetIndex, and marking the cache dirty forces
        // the next lookup to reload from the registry.
        if (selectedIndex != this.targetIndex) {
            this.requestSwitch(selectedIndex);
            this.cacheDirty = true;
        }
        this.update();
        if (uiAlpha < 0.05F) return;
        // Only the outgoing entry fades, and nothing is drawn below 5% alpha.
        float panelAlpha = (this.transitioning && this.switchProgress < 1.0F) ?
                (1.0F - this.switchProgress) * uiAlpha : uiAlpha;
        if (panelAlpha < 0.05F) return;

        var font = Minecraft.getInstance().font;
        int panelWidth = 240;
        int panelX = centerX - panelWidth / 2;
        int panelY = baseY;

        String key = NAMES[this.displayedIndex];
        Component name = Component.translatable(LANG_PREFIX + key);
        Component house = Component.translatable(HOUSE_KEYS[this.displayedIndex]);

        List<MutableComponent> descriptions = this.descriptionsFor(
                Minecraft.getInstance().player, this.displayedIndex);

        int descLines = 0;
        // Drawing below uses the same wrap width of panelWidth minus 24 and the same line step, so
        // this height matches the drawn text.
        for (var d : descriptions) descLines += font.split(d, panelWidth - 24).size();
        // For example, 5 wrapped lines in one entry with a 9 px font give 5 * 11 + 4 + 8 = 67 px.
        int fullDescHeight = descLines * (font.lineHeight + 2) + descriptions.size() * 4 + 8;
        int descAreaHeight = maxHeight - HEADER_HEIGHT;
        // The panel grows with its text up to maxHeight, while the scroll range is always measured
        // against maxHeight minus the header.
        int panelHeight = Math.min(HEADER_HEIGHT + fullDescHeight, maxHeight);

        // For example, maxHeight 100 leaves 68 px below the header, so 67 px of text does not
        // scroll.
        this.maxScroll = Math.max(0, fullDescHeight - descAreaHeight);
        // The offset eases 30% of the gap per frame and snaps once within half a pixel, so it
        // settles exactly on the target.
        this.scrollOffset += (this.targetScrollOffset - this.scrollOffset) * SWITCH_SPEED;
        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.5F) {
            this.scrollOffset = this.targetScrollOffset;
        }

        this.lastPanelX = panelX;
        this.lastPanelY = panelY;
        this.lastPanelW = panelWidth;
        this.lastPanelH = panelHeight;

        int bgAlpha = (int) (panelAlpha * 100.0F);
        guiGraphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, bgAlpha << 24 | 983080);

        int borderAlpha = (int) (panelAlpha * 80.0F);
        guiGraphics.outline(panelX, panelY, panelWidth, panelHeight, borderAlpha << 24 | 9200840);

        int glowAlpha = (int) (panelAlpha * 40.0F);
        guiGraphics.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, glowAlpha << 24 | 10516700);

        int textColor = (int) (panelAlpha * 255.0F) << 24 | 13150960;
        Component displayName = Component.literal(this.getSymbol(this.displayedIndex) + " " + name.getString());
        guiGraphics.centeredText(font, displayName, centerX, panelY + 6, textColor);

        int houseColor = (int) (panelAlpha * 180.0F) << 24 | 9861312;
        guiGraphics.centeredText(font, house, centerX, panelY + 6 + font.lineHeight + 2, houseColor);

        // The separator sits 2 px above the bottom of the header; the clipped text area and the
        // scrollbar begin just below it.
        int sepY = panelY + HEADER_HEIGHT - 2;
        this.lastSepY = sepY;
        int sepAlpha = (int) (panelAlpha * 60.0F);
        guiGraphics.fill(panelX + 16, sepY, panelX + panelWidth - 16, sepY + 1, sepAlpha << 24 | 9200840);

        int clipTop = sepY + 2;
        int clipBottom = panelY + panelHeight;
        guiGraphics.enableScissor(panelX + 1, clipTop, panelX + panelWidth - 1, clipBottom);

        int descY = sepY + 4 - (int) this.scrollOffset;
        int descColor = (int) (panelAlpha * 200.0F) << 24 | 11835612;
        for (var desc : descriptions) {
            List<FormattedCharSequence> wrapped = font.split(desc, panelWidth - 24);
            for (FormattedCharSequence wl : wrapped) {
                // Lines wholly outside the clip area are skipped, but descY still advances so the
                // layout matches the height measured above.
                if (descY + font.lineHeight > clipTop && descY < clipBottom) {
                    guiGraphics.text(font, wl, panelX + 8, descY, descColor);
                }
                descY += font.lineHeight + 2;
            }
            descY += 4;
        }

        guiGraphics.disableScissor();

        // maxScroll above 0 implies fullDescHeight is positive, so neither division below has a
        // zero divisor.
        if (this.maxScroll > 0.0F && panelAlpha > 0.01F) {
            int scrollbarX = panelX + panelWidth - SCROLLBAR_WIDTH - 2;
            int scrollbarTop = clipTop;
            int scrollbarHeight = clipBottom - clipTop;

            int trackAlpha = (int) (panelAlpha * 40.0F);
            guiGraphics.fill(scrollbarX, scrollbarTop, scrollbarX + SCROLLBAR_WIDTH, scrollbarTop + scrollbarHeight, trackAlpha << 24 | 3351125);

            // For example, 68 px visible of 136 px on a 68 px track gives a 34 px thumb, which at
            // full scroll sits 34 px down; the thumb never gets shorter than 12 px.
            float visibleRatio = (float) descAreaHeight / (float) fullDescHeight;
            int thumbHeight = Math.max(12, (int) (scrollbarHeight * visibleRatio));
            int thumbY = scrollbarTop + (int) ((scrollbarHeight - thumbHeight) * (this.scrollOffset / this.maxScroll));

            int thumbAlpha = (int) (panelAlpha * 160.0F);
            guiGraphics.fill(scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight, thumbAlpha << 24 | 10516700);
        }
    }

    private String getSymbol(int index) {
        String[] symbols = new String[]{"♈", "♉", "♊", "♋", "♌", "♍", "♎", "♏", "♐", "♑", "♒", "♓"};
        return symbols[index];
    }
}
