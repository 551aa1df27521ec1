/*
 * Provides a centred, scrollable panel of config rows with headers, a Done button, an optional
 * Reset button, a scrollbar and tooltips. A subclass builds its rows by calling beginInit, then
 * addHeader and addRow in display order, then finishInit. Row widgets are not registered as screen
 * children, so this class positions, clips, renders and dispatches clicks to them itself. Only the
 * two buttons go through the normal Screen path. Focus changes, Escape, Enter and closing all
 * commit a focused StarInputBox before focus moves away.
 */
package com.dratalia.stardragon.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractListConfigScreen extends Screen implements ConfigPanelScreen {
    private static final int SCROLLBAR_WIDTH = 4;
    /**
     * The rows are clipped from 24 px below the panel top to 32 px above its bottom, which leaves
     * room for the footer buttons. Content starts 2 px below the clip top.
     */
    private static final int CLIP_TOP_OFFSET = 24;
    private static final int CLIP_BOTTOM_OFFSET = 32;
    private static final int CONTENT_TOP_OFFSET = 26;
    private static final int HEADER_ROW_HEIGHT = 22;
    private static final int ROW_GAP = 6;
    private static final int SCROLL_STEP = 15;
    private static final int RESET_BUTTON_WIDTH = 64;

    protected final Screen parent;
    protected int guiLeft;
    protected int guiTop;
    private final int panelWidth;
    private final int panelHeight;
    private final List<Row> rows = new ArrayList<>();
    private final VoidBackgroundRenderer bgRenderer = VoidBackgroundRenderer.getInstance();
    /**
     * Stays between -maxScroll() and 0. A negative value shifts every row up by that many pixels.
     */
    private double scrollOffset;
    private boolean scrollbarDragging;

    private StarButton resetButton;

    protected AbstractListConfigScreen(Screen parent, Component title, int panelWidth, int panelHeight) {
        super(title);
        this.parent = parent;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
    }

    @Override
    public final int getPanelX() {
        return guiLeft;
    }

    @Override
    public final int getPanelY() {
        return guiTop;
    }

    @Override
    public final int getPanelWidth() {
        return panelWidth;
    }

    @Override
    public final int getPanelHeight() {
        return panelHeight;
    }

    @Override
    public final Component getTitleComponent() {
        return title;
    }

    @Override
    public final int getTitleY() {
        return guiTop - 16;
    }

    /**
     * A header row has a label and no widgets, and a widget row has a null header. yOffsets is
     * parallel to widgets. y is rewritten by every layout pass.
     */
    private static final class Row {
        private final Component header;
        private final List<AbstractWidget> widgets;
        private final int[] yOffsets;
        private final int height;
        private int y;

        private Row(Component header, List<AbstractWidget> widgets, int[] yOffsets, int height) {
            this.header = header;
            this.widgets = widgets;
            this.yOffsets = yOffsets;
            this.height = height;
        }
    }

    /**
     * Must run first on each init because it drops the previous rows and widgets and resets
     * scrolling. It centres the panel: a 400 px wide screen with a 300 px panel gives guiLeft 50.
     */
    protected final void beginInit() {
        clearWidgets();
        this.resetButton = null;
        setFocused(null);
        rows.clear();
        scrollOffset = 0;
        scrollbarDragging = false;
        guiLeft = (width - panelWidth) / 2;
        guiTop = (height - panelHeight) / 2;
    }

    protected final void addHeader(String langKey) {
        rows.add(new Row(Component.translatable(langKey), List.of(), new int[0], HEADER_ROW_HEIGHT));
    }

    protected final <T extends AbstractWidget> T addRow(T widget) {
        return addRow(widget, null, 0);
    }

    protected final <T extends AbstractWidget> T addRow(T primary,
                                                        AbstractWidget secondary, int secondaryYOffset) {
        return addRow(primary, secondary, secondaryYOffset, null, 0);
    }

    /**
     * Each widget's active flag is ANDed with rowsInteractive(), so a read-only screen greys out
     * rows without changing how they are built. The primary widget always sits 3 px into the row.
     * With no secondary widget, the tertiary widget lands at index 1 because it uses count - 1.
     * Row height comes only from the primary widget: a 20 px widget gives a 26 px row.
     */
    protected final <T extends AbstractWidget> T addRow(T primary,
                                                        AbstractWidget secondary, int secondaryYOffset,
                                                        AbstractWidget tertiary, int tertiaryYOffset) {
        primary.active = primary.active && rowsInteractive();
        int count = 1 + (secondary != null ? 1 : 0) + (tertiary != null ? 1 : 0);
        List<AbstractWidget> widgets = new ArrayList<>(count);
        int[] yOffsets = new int[count];
        widgets.add(primary);
        yOffsets[0] = 3;
        if (secondary != null) {
            secondary.active = secondary.active && rowsInteractive();
            yOffsets[1] = secondaryYOffset;
            widgets.add(secondary);
        }
        if (tertiary != null) {
            tertiary.active = tertiary.active && rowsInteractive();
            yOffsets[count - 1] = tertiaryYOffset;
            widgets.add(tertiary);
        }
        rows.add(new Row(null, List.copyOf(widgets), yOffsets, primary.getHeight() + ROW_GAP));
        return primary;
    }

    /**
     * Layout runs last, after every row exists, so each widget gets its scrolled y before the
     * first frame.
     */
    protected final void finishInit() {
        if (supportsReset()) {
            resetButton = addRenderableWidget(new StarButton(guiLeft + 20, guiTop + panelHeight - 28, RESET_BUTTON_WIDTH, 20,
                    Component.translatable("gui.star_dragon.config.reset"), this::onReset));
        }
        addRenderableWidget(new StarButton(guiLeft + panelWidth / 2 - 35,
                guiTop + panelHeight - 28, 70, 20,
                Component.translatable("gui.done"), this::onClose));
        layout();
    }

    protected boolean supportsReset() {
        return false;
    }

    protected void onReset() {
    }

    /**
     * Rebuilding reruns init, and beginInit zeroes the scroll, so the old offset is restored and
     * clamped to the new content. For example, a kept -120 with a new maximum of 80 becomes -80.
     */
    protected final void refreshRows() {
        double keptScroll = scrollOffset;
        rebuildWidgets();
        scrollOffset = Math.max(-maxScroll(), Math.min(0, keptScroll));
        layout();
    }

    protected Component topHint() {
        return null;
    }

    protected Component tooltipFor(AbstractWidget hovered) {
        return null;
    }

    protected boolean rowsInteractive() {
        return true;
    }

    protected final boolean inWorld() {
        return Minecraft.getInstance().level != null;
    }

    private int clipTop() {
        return guiTop + CLIP_TOP_OFFSET;
    }

    private int clipBottom() {
        return guiTop + panelHeight - CLIP_BOTTOM_OFFSET;
    }

    /**
     * The floor of 1 keeps the handle-size division and the drag ratio from dividing by zero on a
     * tiny panel.
     */
    private int visibleHeight() {
        return Math.max(1, clipBottom() - clipTop());
    }

    private int contentTop() {
        return guiTop + CONTENT_TOP_OFFSET;
    }

    private int contentHeight() {
        int total = 0;
        for (Row row : rows) {
            total += row.height;
        }
        return total;
    }

    /**
     * Gives how far the content overflows the clip bottom. With guiTop 50, panel height 300 and
     * 400 px of rows: 76 + 400 - 318 = 158.
     */
    private int maxScroll() {
        return Math.max(0, contentTop() + contentHeight() - clipBottom());
    }

    private void layout() {
        int y = contentTop() + (int) scrollOffset;
        for (Row row : rows) {
            row.y = y;
            for (int i = 0; i < row.widgets.size(); i++) {
                row.widgets.get(i).setY(y + row.yOffsets[i]);
            }
            y += row.height;
        }
    }

    private int scrollbarTrackX() {
        return guiLeft + panelWidth - 10;
    }

    /**
     * Sizes the handle by the fraction of content visible, with a minimum of 20 px. A 244 px view
     * over 400 px of content gives 244 / 400 * 244 ≈ 148.
     */
    private int scrollbarHandleHeight() {
        int span = Math.max(visibleHeight(), contentHeight());
        return Math.max(20, (int) ((double) visibleHeight() / span * visibleHeight()));
    }

    private int scrollbarHandleY() {
        int max = maxScroll();
        if (max <= 0) {
            return clipTop();
        }
        int travel = Math.max(1, visibleHeight() - scrollbarHandleHeight());
        // With an offset of -79 out of 158 (ratio 0.5) and travel 244 - 148 = 96, the handle sits
        // 48 px below clipTop.
        return clipTop() + (int) (-scrollOffset / max * travel);
    }

    private boolean isOverScrollbarHandle(double mouseX, double mouseY) {
        if (maxScroll() <= 0) {
            return false;
        }
        int x = scrollbarTrackX();
        int y = scrollbarHandleY();
        int h = scrollbarHandleHeight();
        return mouseX >= x && mouseX <= x + SCROLLBAR_WIDTH && mouseY >= y && mouseY <= y + h;
    }

    private void scrollbarDragTo(double mouseY) {
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        int handleH = scrollbarHandleHeight();
        double travel = Math.max(1, visibleHeight() - handleH);
        // Subtracting half the handle height keeps the handle centred under the cursor. The clamp
        // pins it to the track ends.
        double ratio = (mouseY - clipTop() - handleH / 2.0) / travel;
        ratio = Math.max(0, Math.min(1, ratio));
        scrollOffset = -ratio * max;
        layout();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only applies over the clipped area and only when content overflows. Each wheel
        // unit moves 15 px, and wheel-up (positive scrollY) moves toward 0.
        if (mouseY >= clipTop() && mouseY <= clipBottom() && maxScroll() > 0) {
            scrollOffset = Math.max(-maxScroll(), Math.min(0, scrollOffset + scrollY * SCROLL_STEP));
            layout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The scrollbar handle takes priority over everything else. Rows only receive clicks inside
     * the clip area, so rows scrolled out of view cannot be clicked. Setting dragging on a left
     * click lets the Screen forward drag events to the focused row widget. A click that hits
     * nothing clears focus, which commits any open input box.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (isOverScrollbarHandle(mouseX, mouseY)) {
            scrollbarDragging = true;
            return true;
        }
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            for (Row row : rows) {
                for (AbstractWidget widget : row.widgets) {
                    if (widget.isMouseOver(mouseX, mouseY) && widget.mouseClicked(event, isDrag)) {
                        focusRow(widget);
                        if (button == 0) {
                            setDragging(true);
                        }
                        return true;
                    }
                }
            }
        }
        if (super.mouseClicked(event, isDrag)) {
            return true;
        }
        focusRow(null);
        return false;
    }

    /**
     * Commits the outgoing input box before focus moves, so a value typed and then clicked away
     * from is kept.
     */
    private void focusRow(AbstractWidget widget) {
        if (getFocused() == widget) {
            return;
        }
        if (getFocused() instanceof StarInputBox box) {
            box.commit();
        }
        setFocused(widget);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (scrollbarDragging) {
            scrollbarDragging = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (scrollbarDragging) {
            scrollbarDragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Escape on a focused input box commits it and drops focus instead of closing the screen.
     * Enter commits but keeps focus.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (getFocused() instanceof StarInputBox box) {
            if (event.isEscape()) {
                box.commit();
                setFocused(null);
                return true;
            }
            if (event.isConfirmation()) {
                box.commit();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * The drawing order matters. Rows are drawn inside a scissor 2 px taller than the clip area,
     * and the scrollbar and buttons are drawn over them. Tooltips are set last so they appear
     * above everything.
     */
    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        bgRenderer.setMouseOffset(mouseX, mouseY, width, height);
        bgRenderer.renderConfigBg(g, width, height, System.currentTimeMillis() / 50L);

        // Time in seconds since the theme's shared animation start, used to drive the panel and
        // title animations.
        float time = (System.currentTimeMillis() - StarConfigTheme.ANIMATION_START_MILLIS) / 1000.0f;
        StarConfigTheme.renderPanel(g, guiLeft, guiTop, panelWidth, panelHeight);
        StarConfigTheme.renderPanelAccents(g, guiLeft, guiTop, panelWidth, panelHeight, time);
        StarConfigTheme.renderTitle(g, font, title, width / 2, guiTop - 16, time);

        Component hint = topHint();
        if (hint != null) {
            g.centeredText(font, hint, width / 2, guiTop + 10, 0x8899AACC);
        }

        g.enableScissor(guiLeft + 18, clipTop() - 2, guiLeft + panelWidth - 14, clipBottom() + 2);
        for (Row row : rows) {
            // Rows lying entirely outside the clip area are skipped; partly visible ones are
            // trimmed by the scissor.
            if (row.y + row.height < clipTop() || row.y > clipBottom()) {
                continue;
            }
            if (row.header != null) {
                StarConfigTheme.renderSectionLabel(g, font, row.header.getString(), guiLeft + 22, row.y + 6);
            } else {
                for (AbstractWidget widget : row.widgets) {
                    widget.extractRenderState(g, mouseX, mouseY, partialTick);
                }
            }
        }
        g.disableScissor();

        renderScrollbar(g);

        super.extractRenderState(g, mouseX, mouseY, partialTick);

        if (resetButton != null && resetButton.isMouseOver(mouseX, mouseY)) {
            g.setTooltipForNextFrame(font, font.split(
                    Component.translatable("gui.star_dragon.config.reset.tooltip"), 220), mouseX, mouseY);
        }

        renderRowTooltip(g, mouseX, mouseY);
    }

    private void renderScrollbar(GuiGraphicsExtractor g) {
        if (maxScroll() <= 0) {
            return;
        }
        int trackX = scrollbarTrackX();
        int trackY = clipTop();
        int trackH = visibleHeight();
        int handleY = scrollbarHandleY();
        int handleH = scrollbarHandleHeight();
        g.fill(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackH, 0x33FFFFFF);
        g.fill(trackX, handleY, trackX + SCROLLBAR_WIDTH, handleY + handleH,
                scrollbarDragging ? 0xFFAAAAAA : 0x88FFFFFF);
    }

    /**
     * The first hovered widget ends the search even when tooltipFor returns null for it.
     */
    private void renderRowTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (mouseY < clipTop() || mouseY > clipBottom()) {
            return;
        }
        for (Row row : rows) {
            for (AbstractWidget widget : row.widgets) {
                if (!widget.isMouseOver(mouseX, mouseY)) {
                    continue;
                }
                Component tooltip = tooltipFor(widget);
                if (tooltip != null) {
                    g.setTooltipForNextFrame(font, font.split(tooltip, 220), mouseX, mouseY);
                }
                return;
            }
        }
    }

    /**
     * Commits a focused input box before handing control back to the parent screen through
     * ConfigTransitions.
     */
    @Override
    public void onClose() {
        if (getFocused() instanceof StarInputBox box) {
            box.commit();
        }
        ConfigTransitions.switchTo(this, parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
