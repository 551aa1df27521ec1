/*
 * Shows a client screen where the player picks one of twelve constellations by turning a wheel of
 * icons. Scrolling, the A and D keys, horizontal drags and icon clicks all change `selectedIndex`
 * and move `idealAngle` by 30 degrees per slot. Each frame eases `rotationAngle` toward
 * `idealAngle`, then draws the background, rings, icons, info panel, title, confirm button and
 * hint in that order. Holding Shift sets `shiftProgressTarget` to 1, which spins the wheel slowly,
 * shrinks it toward the screen middle, fades the text and focuses the selected icon. Confirming
 * with C or the button sends the index to the server for a dragon player, then closes the screen.
 */
package com.dratalia.stardragon.client.gui;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import com.dratalia.stardragon.init.ModAttachments;
import com.dratalia.stardragon.network.SetConstellationPacket;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * 十二星座选择界面。
 * <p>
 * 包含：虚空背景、星座转轮、信息面板、底部确认按钮。
 */
public class ConstellationScreen extends Screen {

    /**
     * Twelve slots share the circle, so one slot is 360 / 12 = 30 degrees, the step used in every
     * angle calculation here.
     */
    private static final int TOTAL = 12;
    /**
     * The wheel centre sits below the bottom edge, so only its top arc shows; a height of 240 puts
     * the centre at y 432.
     */
    private static final float Y_OFFSET_RATIO = 1.8f;
    /**
     * The title line sits at 12% of the height, and the info panel starts 14 px below it.
     */
    private static final float NAME_Y_RATIO = 0.12f;

    // 插值速度
    private static final float WHEEL_LERP_SPEED = 0.18f;
    /**
     * These are fractions of the remaining gap closed on each render call, so the easing speed
     * follows the frame rate.
     */
    private static final float SHIFT_LERP_SPEED = 0.12f;

    /**
     * Kept in 0..11 by the modulo in rotateSelection; getConstellationKey indexes an array with
     * it.
     */
    private int selectedIndex;
    private int previousIndex;
    /**
     * `rotationAngle` is the drawn angle. `idealAngle` is its target and is never wrapped, so a
     * turn from 11 to 0 keeps going the same way.
     */
    private float rotationAngle;
    private float idealAngle;
    private float starRotationAngle;
    /**
     * `shiftProgress` eases toward `shiftProgressTarget`, which is only ever 0 or 1 and is set by
     * the Shift keys.
     */
    private float shiftProgress;
    private float shiftProgressTarget;
    /**
     * Time in milliseconds of the last scroll that turned the wheel, used for a 250 ms throttle.
     */
    private long lastScrollTime;

    private VoidBackgroundRenderer bgRenderer;
    private ConstellationWheelRenderer wheelRenderer;
    private ConstellationInfoPanel infoPanel;

    private int centerX;
    /**
     * `centerY` moves between `normalCenterY` and the screen middle as `shiftProgress` goes from 0
     * to 1.
     */
    private int normalCenterY;
    private int centerY;
    private int iconSize;

    private static final int BUTTON_W = 80;
    private static final int BUTTON_H = 20;

    private static final String LANG_PREFIX = "gui.star_dragon.constellation.";

    /**
     * The starting angle cancels the icon's base angle: for index 2 it is -75, and the icon's
     * 75-degree slot plus -75 plus the -90 offset gives -90, the same as for any selection.
     */
    public ConstellationScreen(int currentConstellation) {
        super(Component.translatable("gui.star_dragon.constellation.title"));
        this.selectedIndex = currentConstellation;
        this.idealAngle = -(selectedIndex + 0.5f) * 30f;
        // Drawn and target angles start equal, so the screen opens with no spin.
        this.rotationAngle = idealAngle;
        this.starRotationAngle = rotationAngle;
        this.shiftProgress = 0f;
        this.shiftProgressTarget = 0f;
        this.bgRenderer = VoidBackgroundRenderer.getInstance();
        this.wheelRenderer = new ConstellationWheelRenderer();
        this.infoPanel = new ConstellationInfoPanel();
    }

    // 将控件同时注册为可渲染控件和子元素
    @SuppressWarnings("unchecked")
    public <T extends AbstractWidget>
    T addWidget(T widget) {
        // Registers the widget for both drawing and input, and returns the same widget with its
        // own type.
        return (T) this.addRenderableWidget(widget);
    }

    @Override
    protected void init() {
        this.centerX = this.width / 2;
        // Layout is recomputed from the current size each time init runs.
        this.normalCenterY = (int) (this.height * Y_OFFSET_RATIO);
        this.centerY = this.normalCenterY;

        // The icon size follows the height: 240 gives an outer radius of 312 and an icon size of
        // 87.
        wheelRenderer.updateDimensions(this.height);
        this.iconSize = wheelRenderer.getIconSize();

        if (this.minecraft != null) {
            // Icons are created and registered only when none are among the children yet, so a
            // second init does not add a second set.
            boolean hasIcons = this.children().stream()
                    .anyMatch(w -> w instanceof ConstellationIconWidget);
            if (!hasIcons) {
                // These values use the same ratios as updateDimensions, 1.3 times the height and
                // 0.88 of that.
                int outerR = (int) (this.height * 1.3f);
                int innerR = (int) (outerR * 0.88f);
                wheelRenderer.initIcons(outerR, innerR, iconSize);
                for (ConstellationIconWidget icon : wheelRenderer.getIcons()) {
                    if (icon != null) {
                        this.addWidget(icon);
                    }
                }
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 插值更新
        if (shiftProgressTarget > 0.5f) {
            // In focus mode the wheel drifts 0.07 degrees per frame and ignores `idealAngle`;
            // after release it eases back to the target.
            rotationAngle -= 0.07f;
        } else {
            // With a gap of 30 degrees, the first frame moves 5.4 and the next moves about 4.4.
            rotationAngle += (idealAngle - rotationAngle) * WHEEL_LERP_SPEED;
        }
        starRotationAngle += (rotationAngle - starRotationAngle) * 0.03f;

        shiftProgress += (shiftProgressTarget - shiftProgress) * SHIFT_LERP_SPEED;
        // This snaps the last fraction so the value reaches exactly 0 or 1 instead of approaching
        // it forever.
        if (Math.abs(shiftProgress - shiftProgressTarget) < 0.001f) {
            shiftProgress = shiftProgressTarget;
        }

        // 居中偏移
        int focusCenterY = this.height / 2;
        // At full progress the centre is the screen middle, the wheel is drawn at 35% size and the
        // text alpha is 0.
        centerY = (int) Mth.lerp(shiftProgress, normalCenterY, focusCenterY);
        float wheelScale = Mth.lerp(shiftProgress, 1f, 0.35f);
        float uiAlpha = 1.0f - shiftProgress;

        // 1. 背景
        long gameTime = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
        bgRenderer.updateAngle(rotationAngle);
        bgRenderer.extractRenderState(guiGraphics, this.width, this.height, centerX, centerY, partialTick, shiftProgress, gameTime);

        // 2. 转轮
        wheelRenderer.extractRenderState(guiGraphics, centerX, centerY, rotationAngle, wheelScale, partialTick);
        // Icon positions are set before super draws the widgets below, so they match this frame's
        // angle.
        wheelRenderer.updateIconPositions(rotationAngle, selectedIndex, centerX, centerY, wheelScale);

        // 2.5 焦点缩放同步
        ConstellationIconWidget[] icons = wheelRenderer.getIcons();
        boolean inFocus = shiftProgressTarget > 0.5f;
        for (int i = 0; i < TOTAL; i++) {
            if (icons[i] != null) {
                icons[i].setFocusCenter(width / 2, height / 2);
                // Only the selected icon gets a focus target of 1, and only while Shift is held.
                icons[i].setFocusTarget(inFocus && i == selectedIndex ? 1f : 0f);
            }
        }

        // Draws the registered icon widgets over the rings.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // 3. 信息面板
        int nameY = (int) (this.height * NAME_Y_RATIO);
        int panelBaseY = nameY + 14;
        // The panel may not reach the wheel's top edge: at height 240 the panel starts at y 42,
        // the top edge is at 432 - 312 = 120, and the limit is 120 - 42 - 10 = 68. It is never
        // less than 60.
        int wheelTopEdge = (int) (centerY - wheelRenderer.getOuterRadius() * wheelScale);
        int maxPanelHeight = Math.max(60, wheelTopEdge - panelBaseY - 10);
        infoPanel.extractRenderState(guiGraphics, centerX, panelBaseY, selectedIndex,
                partialTick, uiAlpha, maxPanelHeight);

        // 4. 标题
        if (uiAlpha > 0.05f) {
            Component currentName = Component.translatable(LANG_PREFIX + getConstellationKey(selectedIndex));
            // The alpha goes in the top byte: an alpha of 0.5 gives 127, so the colour is
            // 0x7FFFFFFF.
            int nameColor = ((int)(uiAlpha * 255f) << 24) | 0xFFFFFF;
            guiGraphics.centeredText(this.font, currentName, centerX, nameY, nameColor);
        }

        // 5. 确认按钮
        if (uiAlpha > 0.05f) {
            // This rectangle must match the hit test in mouseClicked; both use the same 80 by 20
            // box 40 px above the bottom.
            int bx = centerX - BUTTON_W / 2;
            int by = this.height - 40;
            boolean hover = mouseX >= bx && mouseX <= bx + BUTTON_W && mouseY >= by && mouseY <= by + BUTTON_H;

            int btnBgAlpha = (int)(uiAlpha * (hover ? 204 : 170));
            int btnBg = (btnBgAlpha << 24) | (hover ? 0x5533AA : 0x3333AA);
            int btnOutline = (int)(uiAlpha * (hover ? 255 : 170));
            btnOutline = (btnOutline << 24) | (hover ? 0xFFFFFF : 0xAAAAFF);
            int btnText = (int)(uiAlpha * 255f);
            btnText = (btnText << 24) | (hover ? 0x00FFAA : 0xFFFFFF);

            guiGraphics.fill(bx, by, bx + BUTTON_W, by + BUTTON_H, btnBg);
            guiGraphics.outline(bx, by, BUTTON_W, BUTTON_H, btnOutline);
            guiGraphics.centeredText(this.font,
                    Component.translatable(LANG_PREFIX + "confirm"), centerX, by + 5, btnText);
        }

        // 6. 提示文字
        if (uiAlpha > 0.05f) {
            int hintAlpha = (int)(uiAlpha * 170);
            int hintColor = (hintAlpha << 24) | 0xAAAAAA;
            guiGraphics.centeredText(this.font,
                    Component.translatable(LANG_PREFIX + "hint"),
                    centerX, this.height - 15, hintColor);
        }

        // 7. 转移渐变遮罩
        if (shiftProgress > 0.01f) {
            // The dark overlay reaches an alpha of 77 out of 255 at full focus.
            int overlayAlpha = (int)(77 * shiftProgress);
            guiGraphics.fill(0, 0, this.width, this.height, overlayAlpha << 24);
        }
    }

    // ======== 交互 ========

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // 先检查鼠标是否在信息面板区域，若是则由面板处理（面板内部滚动）
        if (infoPanel.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Scrolls within 250 ms of the last accepted one are still consumed, but they do not turn
        // the wheel.
        if (now - lastScrollTime < 250) return true;
        lastScrollTime = now;

        // Scrolling up moves to the next index and scrolling down to the previous one.
        if (scrollY > 0) rotateSelection(1);
        else if (scrollY < 0) rotateSelection(-1);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (keyCode == GLFW.GLFW_KEY_A) { rotateSelection(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_D) { rotateSelection(1); return true; }
        // Confirming is blocked while Shift focus is requested, the same guard the button click
        // uses.
        if (keyCode == GLFW.GLFW_KEY_C && shiftProgressTarget < 0.5f) { confirmSelection(); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { this.onClose(); return true; }
        // Shift only sets the target; keyReleased sets it back to 0.
        if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            shiftProgressTarget = 1f; return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key();
        if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            shiftProgressTarget = 0f; return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Only the left button confirms or picks an icon.
        if (button == 0) {
            int bx = centerX - BUTTON_W / 2;
            int by = this.height - 40;
            if (shiftProgressTarget < 0.5f
                    && mouseX >= bx && mouseX <= bx + BUTTON_W
                    && mouseY >= by && mouseY <= by + BUTTON_H) {
                confirmSelection();
                return true;
            }

            // The first icon under the cursor wins.
            for (ConstellationIconWidget icon : wheelRenderer.getIcons()) {
                if (icon != null && icon.isMouseOver(mouseX, mouseY)) {
                    selectIcon(icon.getConstellationIndex());
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDrag);
    }
    /**
     * A value of -1 means no drag anchor; mouseReleased sets it back.
     */
    private double dragBaseX = -1;

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // 优先交给信息面板处理拖拽
        if (infoPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        // Each 50 px of horizontal travel from the anchor turns one slot, and the anchor then
        // moves. A drag to the right goes to the previous index, so a 120 px drag to the right
        // turns two slots back.
        if (dragBaseX < 0) dragBaseX = mouseX;
        double delta = mouseX - dragBaseX;
        if (Math.abs(delta) > 50.0) {
            rotateSelection(delta > 0 ? -1 : 1);
            dragBaseX = mouseX;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragBaseX = -1;
        infoPanel.mouseReleased();
        return super.mouseReleased(event);
    }

    /**
     * Picks the shorter way round. Going from 11 to 1 gives a diff of -10, which becomes +2, so
     * `idealAngle` drops by 60. A distance of exactly 6 keeps its sign.
     */
    private void selectIcon(int index) {
        // Clicking the already selected icon changes nothing and plays no sound.
        if (index == selectedIndex) return;
        previousIndex = selectedIndex;
        selectedIndex = index;
        int diff = selectedIndex - previousIndex;
        if (diff > TOTAL / 2) diff -= TOTAL;
        if (diff < -TOTAL / 2) diff += TOTAL;
        idealAngle -= diff * 30f;
        playBellSound();
    }

    private void rotateSelection(int dir) {
        previousIndex = selectedIndex;
        // Adding TOTAL keeps the sum non-negative: stepping back from 0 gives (0 - 1 + 12) % 12 =
        // 11.
        selectedIndex = (selectedIndex + dir + TOTAL) % TOTAL;
        int diff = selectedIndex - previousIndex;
        // The wrap turns the step from 0 to 11 into -1, so the wheel moves one slot the same way
        // instead of eleven slots back.
        if (diff > TOTAL / 2) diff -= TOTAL;
        if (diff < -TOTAL / 2) diff += TOTAL;
        idealAngle -= diff * 30f;
        playBellSound();
    }

    private void playBellSound() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(
                            SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 1.5F));
        }
    }

    private void confirmSelection() {
        // The packet is sent and the value is stored only for a dragon player; the screen closes
        // in every case.
        if (minecraft != null && minecraft.player != null
                && DragonStateProvider.isDragon(minecraft.player)) {
            // 发送网络同步到服务端
            SetConstellationPacket packet =
                    new SetConstellationPacket(selectedIndex);
            minecraft.player.connection.send(packet);
            // The local player's attachment is set at the same time as the packet is sent.
            minecraft.player.setData(ModAttachments.CONSTELLATION.get(), selectedIndex);
        }
        this.onClose();
    }

    private String getConstellationKey(int index) {
        // The order must match NAMES in ConstellationWheelRenderer, so an index gives the same
        // sign on the wheel and in the title.
        String[] names = {
                "aries", "taurus", "gemini", "cancer",
                "leo", "virgo", "libra", "scorpius",
                "sagittarius", "capricornus", "aquarius", "pisces"
        };
        return names[index];
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Setting no screen returns control to the game.
            this.minecraft.setScreen(null);
        }
    }

    /**
     * Left empty so the default background is not drawn; the void background is drawn in
     * extractRenderState.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
