/*
 * Shows one segmented slider per entry of StarDragonConfig.BLOCK_DESTRUCTION_SKILLS inside a
 * scrollable clip band of a centered panel. When a segment is picked, its index becomes a
 * BlockDestructionSkillSetting, which is sent to the server in a ServerConfigPacket, set and saved
 * locally, and then written back into the slider's index and label. The sliders are never
 * registered as widgets, so the mouse handlers and the render pass drive them directly. A press on
 * the scrollbar handle takes priority, then the hovered slider inside the band. The scroll offset
 * moves every slider through applyScroll, and closing returns to the parent screen through
 * ConfigTransitions.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.network.ServerConfigPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * 星龙各技能的方块破坏策略二级配置界面。
 * 每行提供一个分段滑动选择，修改后通过 {@link ServerConfigPacket} 发送到服务端，并保存本地配置。
 */
public class BlockDestructionConfigScreen extends Screen implements ConfigPanelScreen {

    /**
     * Screen that onClose switches back to.
     */
    private final Screen parent;
    /**
     * Panel origin, recomputed on every init; all geometry helpers read it, so they are only
     * meaningful after init has run.
     */
    private int guiLeft;
    private int guiTop;

    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 190;

    /**
     * Vertical pitch between rows; sliders are 34 tall, leaving a 6-pixel gap.
     */
    private static final int ROW_H = 40;
    private final List<StarSegmentedSlider> skillSliders = new ArrayList<>();

    private static final int SCROLLBAR_WIDTH = 4;
    /**
     * The clip band runs from guiTop+24 to guiTop+GUI_HEIGHT-32, which leaves room for the hint
     * above and the Done button below.
     */
    private static final int CLIP_TOP_OFFSET = 24;
    private static final int CLIP_BOTTOM_OFFSET = 32;

    private VoidBackgroundRenderer bgRenderer;
    /**
     * Always zero or negative, clamped to [-maxUp(), 0], and added to each slider's base Y, so
     * scrolling down moves rows up.
     */
    private double scrollOffset = 0;
    /**
     * Set by a press on the handle and cleared by the next release; while it is set, drag events
     * reposition the scroll instead of reaching sliders.
     */
    private boolean scrollbarDragging = false;

    public BlockDestructionConfigScreen(Screen parent) {
        super(Component.translatable("gui.star_dragon.config.block_destruction_detail_title"));
        this.parent = parent;
        this.bgRenderer = VoidBackgroundRenderer.getInstance();
    }

    /* ---------- ConfigPanelScreen 实现 ---------- */

    @Override
    public int getPanelX() { return guiLeft; }
    @Override
    public int getPanelY() { return guiTop; }
    @Override
    public int getPanelWidth() { return GUI_WIDTH; }
    @Override
    public int getPanelHeight() { return GUI_HEIGHT; }
    @Override
    public Component getTitleComponent() { return this.title; }
    @Override
    public int getTitleY() { return guiTop - 18; }

    /**
     * Sliders are only made active when a level is loaded, because each change is sent to the
     * server.
     */
    private boolean inWorld() {
        return Minecraft.getInstance().level != null;
    }

    private static Component segment(String key) {
        return Component.translatable("gui.star_dragon.config.segment." + key);
    }

    /** 滑动段列表：未安装 FTB 时为「全局、开启、部分保护、关闭」四段，安装时为「全局、开启、部分保护、FTB限制、关闭」五段。 */
    private static List<Component> settingSegments(boolean ftb) {
        // Segment order here must match the indices used by settingIndex and settingAt.
        if (!ftb) {
            return List.of(segment("global"), segment("on"),
                    segment("partial_protection"), segment("off"));
        }
        return List.of(segment("global"), segment("on"),
                segment("partial_protection"), segment("ftb_forbid"), segment("off"));
    }

    /**
     * Maps a stored setting to its segment position. Without FTB, both FTB_FORBID and OFF map to
     * index 3.
     */
    private static int settingIndex(StarDragonConfig.BlockDestructionSkillSetting setting, boolean ftb) {
        if (!ftb) {
            // 无 FTB 时 FTB_FORBID 与 OFF 共用同一格位
            return switch (setting) {
                case GLOBAL -> 0;
                case ON -> 1;
                case PARTIAL_PROTECTION -> 2;
                case OFF, FTB_FORBID -> 3;
            };
        }
        return switch (setting) {
            case GLOBAL -> 0;
            case ON -> 1;
            case PARTIAL_PROTECTION -> 2;
            case FTB_FORBID -> 3;
            case OFF -> 4;
        };
    }

    /**
     * Inverse of settingIndex. Without FTB, index 3 and anything out of range give OFF, so a
     * stored FTB_FORBID is rewritten as OFF once the user picks that slot.
     */
    private static StarDragonConfig.BlockDestructionSkillSetting settingAt(int index, boolean ftb) {
        if (!ftb) {
            return switch (index) {
                case 0 -> StarDragonConfig.BlockDestructionSkillSetting.GLOBAL;
                case 1 -> StarDragonConfig.BlockDestructionSkillSetting.ON;
                case 2 -> StarDragonConfig.BlockDestructionSkillSetting.PARTIAL_PROTECTION;
                default -> StarDragonConfig.BlockDestructionSkillSetting.OFF;
            };
        }
        return switch (index) {
            case 0 -> StarDragonConfig.BlockDestructionSkillSetting.GLOBAL;
            case 1 -> StarDragonConfig.BlockDestructionSkillSetting.ON;
            case 2 -> StarDragonConfig.BlockDestructionSkillSetting.PARTIAL_PROTECTION;
            case 3 -> StarDragonConfig.BlockDestructionSkillSetting.FTB_FORBID;
            default -> StarDragonConfig.BlockDestructionSkillSetting.OFF;
        };
    }

    /* ---------- 滚动几何 ---------- */

    private int clipTop() {
        return guiTop + CLIP_TOP_OFFSET;
    }

    private int clipBottom() {
        return guiTop + GUI_HEIGHT - CLIP_BOTTOM_OFFSET;
    }

    /**
     * With GUI_HEIGHT 190 this is 190-24-32 = 134. The floor of 1 keeps later divisions defined.
     */
    private int visibleHeight() {
        return Math.max(1, clipBottom() - clipTop());
    }

    private int contentTop() {
        return guiTop + CLIP_TOP_OFFSET + 2;
    }

    /**
     * The last row starts (n-1)*ROW_H below contentTop and is 34 tall. Example with 5 skills:
     * contentTop = guiTop+26, so bottom = guiTop+26+200+34-40 = guiTop+220. Against clipBottom
     * guiTop+158 that gives maxUp 62.
     */
    private int contentBottom() {
        return contentTop() + skillSliders.size() * ROW_H + 34 - ROW_H;
    }

    private int contentSpan() {
        return Math.max(1, contentBottom() - contentTop());
    }

    private int maxUp() {
        return Math.max(0, contentBottom() - clipBottom());
    }

    /**
     * Unscrolled Y of row i; this must match the starting y used in init.
     */
    private int baseY(int i) {
        return guiTop + 26 + i * ROW_H;
    }

    private void applyScroll() {
        applyScroll(this.scrollOffset);
    }

    /**
     * The cast truncates the offset toward zero before it is applied to every slider.
     */
    private void applyScroll(double sy) {
        for (int i = 0; i < skillSliders.size(); i++) {
            skillSliders.get(i).setY(baseY(i) + (int) sy);
        }
    }

    /* ---------- 生命周期 ---------- */

    @Override
    protected void init() {
        // init runs again on resize, so old widgets, rows and scroll state are discarded before
        // rebuilding.
        clearWidgets();
        skillSliders.clear();
        scrollOffset = 0;
        scrollbarDragging = false;

        guiLeft = (this.width - GUI_WIDTH) / 2;
        guiTop = (this.height - GUI_HEIGHT) / 2;

        boolean inWorld = inWorld();
        // Whether ftbchunks is loaded decides between the four-segment and five-segment layouts.
        boolean ftb = ModList.get().isLoaded("ftbchunks");

        int rowX = guiLeft + 20;
        int rowW = GUI_WIDTH - 40;
        int y = guiTop + 26;

        for (String skill : StarDragonConfig.BLOCK_DESTRUCTION_SKILLS) {
            StarDragonConfig.BlockDestructionSkillSetting setting = StarDragonConfig.getSkillSetting(skill);
            // 显示用的有效策略：未安装 FTB 时 FTB_FORBID 按关闭生效（与 OFF 共用格位），显示为关闭
            StarDragonConfig.BlockDestructionSkillSetting displaySetting =
                    (!ftb && setting == StarDragonConfig.BlockDestructionSkillSetting.FTB_FORBID)
                    ? StarDragonConfig.BlockDestructionSkillSetting.OFF
                    : setting;

            // A one-element array lets the callback reach the slider, which doesn't exist yet
            // while its own constructor arguments are evaluated.
            final StarSegmentedSlider[] sliderRef = new StarSegmentedSlider[1];
            StarSegmentedSlider slider = new StarSegmentedSlider(rowX, y, rowW, 34,
                    Component.translatable("gui.star_dragon.config.block_destruction.skill."
                            + skill + ".label",
                            Component.translatable("gui.star_dragon.config.block_destruction.setting."
                                    + displaySetting.name().toLowerCase(Locale.ROOT))),
                    settingSegments(ftb), settingIndex(setting, ftb), idx -> {
                // The server is told first, then the local config is set and saved. A save failure
                // is only logged, and the slider is still updated.
                StarDragonConfig.BlockDestructionSkillSetting next = settingAt(idx, ftb);
                ClientPacketDistributor.sendToServer(
                        new ServerConfigPacket(skill, next.name()));
                StarDragonConfig.setSkillBlockDestruction(skill, next);
                try {
                    StarDragonConfig.SPEC.save();
                } catch (Exception e) {
                    StarDragonMod.LOGGER.error("Failed to save server config", e);
                }
                // The label is rebuilt from the chosen setting, so an FTB_FORBID picked with FTB
                // loaded shows as itself.
                sliderRef[0].setSelectedIndex(idx);
                sliderRef[0].setLabel(Component.translatable(
                        "gui.star_dragon.config.block_destruction.skill." + skill + ".label",
                        Component.translatable("gui.star_dragon.config.block_destruction.setting."
                                + next.name().toLowerCase(Locale.ROOT))));
            });
            sliderRef[0] = slider;
            slider.active = inWorld;
            // Kept only in this list and never added as a widget, so the scissor and the custom
            // handlers below control all its input and drawing.
            skillSliders.add(slider);
            y += ROW_H;
        }

        // 关闭按钮（星空面板内）
        this.addRenderableWidget(new StarButton(
                guiLeft + GUI_WIDTH / 2 - 35, guiTop + GUI_HEIGHT - 28,
                70, 20, Component.translatable("gui.done"), this::onClose));

        // With the offset just reset to 0, this places each row at its baseY.
        applyScroll();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double sx, double sy) {
        // Wheel input is only used over the clip band and when content overflows. Each notch moves
        // 15 pixels, and the result is clamped to [-max, 0]. Otherwise the event falls through to
        // the superclass.
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            int max = maxUp();
            if (max > 0) {
                scrollOffset += sy * 15;
                scrollOffset = Math.max(-max, Math.min(0, scrollOffset));
                applyScroll();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, sx, sy);
    }

    private int scrollbarTrackX() {
        return guiLeft + GUI_WIDTH - 10;
    }

    /**
     * Handle size is proportional to visible/content, with a minimum of 20. Example: 134/194*134 =
     * 92.5, which becomes 92.
     */
    private int scrollbarHandleH() {
        return Math.max(20, (int) ((double) visibleHeight() / contentSpan() * visibleHeight()));
    }

    private int scrollbarHandleY() {
        return scrollbarHandleY(this.scrollOffset);
    }

    /**
     * The share scrolled, -sy/max between 0 and 1, scales the free track length. Example: max 62
     * and offset -31 give clipTop+0.5*(134-92) = clipTop+21.
     */
    private int scrollbarHandleY(double sy) {
        int max = maxUp();
        if (max <= 0) return clipTop();
        int tH = visibleHeight();
        int hH = scrollbarHandleH();
        return clipTop() + (int) ((-sy / max) * (tH - hH));
    }

    /**
     * Without overflow no handle is drawn, so nothing can be grabbed.
     */
    private boolean isOverScrollbarHandle(double mouseX, double mouseY) {
        int max = maxUp();
        if (max <= 0) return false;
        int x = scrollbarTrackX();
        int y = scrollbarHandleY();
        int h = scrollbarHandleH();
        return mouseX >= x && mouseX <= x + SCROLLBAR_WIDTH
                && mouseY >= y && mouseY <= y + h;
    }

    /**
     * Centers the handle on the cursor. The ratio is measured from the handle midpoint, clamped to
     * [0, 1], and turned back into a negative offset.
     */
    private void scrollbarDragTo(double mouseY) {
        int max = maxUp();
        if (max <= 0) return;
        int tH = visibleHeight();
        int hH = scrollbarHandleH();
        double ratio = (mouseY - clipTop() - hH / 2.0) / (tH - hH);
        ratio = Math.max(0, Math.min(1, ratio));
        scrollOffset = -ratio * max;
        applyScroll();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        // The handle is checked before the sliders, because it lies inside the clip band.
        if (isOverScrollbarHandle(mouseX, mouseY)) {
            scrollbarDragging = true;
            return true;
        }
        // Only the hovered slider gets the click, and only inside the band. Clicks outside the
        // band go to the superclass, which reaches the Done button.
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            for (StarSegmentedSlider slider : skillSliders) {
                if (slider.isMouseOver(mouseX, mouseY) && slider.mouseClicked(event, isDrag)) {
                    return true;
                }
            }
            return false; // 在裁剪区域内但没有命中任何控件：不再交给父类，避免点击穿透
        }
        return super.mouseClicked(event, isDrag);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Any release ends a drag, wherever the cursor is, and the release is consumed.
        if (scrollbarDragging) {
            scrollbarDragging = false;
            return true;
        }
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            for (StarSegmentedSlider slider : skillSliders) {
                if (slider.isMouseOver(mouseX, mouseY) && slider.mouseReleased(event)) {
                    return true;
                }
            }
            return false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        if (scrollbarDragging) {
            scrollbarDragTo(mouseY);
            return true;
        }
        // Unlike click and release, drags outside the band are not passed to the superclass.
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            for (StarSegmentedSlider slider : skillSliders) {
                if (slider.isMouseOver(mouseX, mouseY) && slider.mouseDragged(event, dragX, dragY)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float pt) {
        // Drawing order: background, panel and title, hint, clipped sliders, scrollbar, registered
        // widgets (the Done button), and finally the tooltip.
        bgRenderer.setMouseOffset(mouseX, mouseY, this.width, this.height);
        bgRenderer.renderConfigBg(graphics, this.width, this.height,
                System.currentTimeMillis() / 50);
        float time = (System.currentTimeMillis() - StarConfigTheme.ANIMATION_START_MILLIS) / 1000.0f;

        // 渲染星空面板框架和装饰
        StarConfigTheme.renderPanel(graphics, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT);
        StarConfigTheme.renderPanelAccents(graphics, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, time);

        StarConfigTheme.renderTitle(graphics, this.font, title,
                this.width / 2, guiTop - 18, time);

        // 提示
        graphics.centeredText(this.font,
                Component.translatable("gui.star_dragon.config.block_destruction_detail_hint"),
                this.width / 2, guiTop + 8, 0x8899AACC);

        // 裁剪区域，撑满面板内部
        graphics.enableScissor(guiLeft + 18, clipTop() - 2, guiLeft + GUI_WIDTH - 14, clipBottom() + 2);
        for (StarSegmentedSlider slider : skillSliders) {
            int wy = slider.getY();
            int wh = slider.getHeight();
            // Rows wholly outside the band are skipped. Hover state is set here by hand because
            // the sliders are not registered widgets.
            if (wy + wh <= clipTop() || wy >= clipBottom()) continue;
            slider.setHovered(slider.isMouseOver(mouseX, mouseY));
            slider.extractWidgetRenderState(graphics, mouseX, mouseY, pt);
        }
        graphics.disableScissor();

        // 滚动条
        if (maxUp() > 0) {
            int tx = scrollbarTrackX();
            int ty = clipTop();
            int tH = visibleHeight();
            int hy = scrollbarHandleY();
            int hH = scrollbarHandleH();
            graphics.fill(tx, ty, tx + SCROLLBAR_WIDTH, ty + tH, 0x33FFFFFF);
            graphics.fill(tx, hy, tx + SCROLLBAR_WIDTH, hy + hH,
                    scrollbarDragging ? 0xFFAAAAAA : 0x88FFFFFF);
        }

        super.extractRenderState(graphics, mouseX, mouseY, pt);

        // Only the first hovered slider inside the band triggers the shared tooltip, wrapped to
        // 220 pixels.
        if (mouseY >= clipTop() && mouseY <= clipBottom()) {
            for (StarSegmentedSlider slider : skillSliders) {
                if (slider.isMouseOver(mouseX, mouseY)) {
                    graphics.setTooltipForNextFrame(this.font,
                            this.font.split(Component.translatable(
                                    "gui.star_dragon.config.block_destruction.detail_tooltip"), 220),
                            mouseX, mouseY);
                    break;
                }
            }
        }
    }

    @Override
    public void onClose() {
        // Goes back to the parent through a curtain transition rather than closing outright.
        ConfigTransitions.switchTo(this, parent);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
