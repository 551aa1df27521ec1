/*
 * Shows the mod's top-level settings menu: a centered panel with buttons that open the client and
 * server config screens through ConfigTransitions, and a Done button that returns to the parent
 * screen. The server button starts disabled on every init. When a world is loaded, init sends one
 * op-status request and clears the shared OpStatusPacket reply state, and tick then polls that
 * state to enable or lock the button. requestedOp keeps a rebuild of the widgets from sending
 * again, while onClose clears both the flag and the packet state so the next opening asks afresh.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.network.OpStatusPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.NotNull;

public class StarDragonConfigScreen extends Screen implements ConfigPanelScreen {

    private final Screen parent;

    private int guiLeft;
    private int guiTop;
    private static final int GUI_WIDTH = 280;
    private static final int GUI_HEIGHT = 150;

    private StarButton serverBtn;

    /**
     * Set once a request is sent for this screen instance and cleared in onClose; init runs again
     * whenever the widgets are rebuilt, and without this flag each rebuild would send another
     * request.
     */
    private boolean requestedOp = false;

    private final VoidBackgroundRenderer bgRenderer;

    public StarDragonConfigScreen(Screen parent) {
        super(Component.translatable("gui.star_dragon.config.title"));
        this.parent = parent;
        this.bgRenderer = VoidBackgroundRenderer.getInstance();
    }

    /**
     * The panel getters return the same bounds that init computes and the render pass draws, for
     * code working through ConfigPanelScreen.
     */
    @Override
    public int getPanelX() {
        return guiLeft;
    }

    @Override
    public int getPanelY() {
        return guiTop;
    }

    @Override
    public int getPanelWidth() {
        return GUI_WIDTH;
    }

    @Override
    public int getPanelHeight() {
        return GUI_HEIGHT;
    }

    @Override
    public Component getTitleComponent() {
        return this.title;
    }

    /**
     * Matches the y passed to renderTitle, 18 pixels above the panel.
     */
    @Override
    public int getTitleY() {
        return guiTop - 18;
    }

    private boolean inWorld() {
        return Minecraft.getInstance().level != null;
    }

    @Override
    protected void init() {
        this.clearWidgets();
        // Centers the fixed 280 by 150 panel; a 480 by 270 screen gives guiLeft 100 and guiTop 60.
        guiLeft = (this.width - GUI_WIDTH) / 2;
        guiTop = (this.height - GUI_HEIGHT) / 2;
        int centerX = guiLeft + GUI_WIDTH / 2;

        // 客户端配置按钮
        StarButton clientBtn = new StarButton(guiLeft + 20, guiTop + 28, GUI_WIDTH - 40, 26,
                Component.translatable("gui.star_dragon.config.client_settings"),
                () -> ConfigTransitions.switchTo(this, new ClientConfigScreen(this)));
        clientBtn.setSubLabel(Component.translatable("gui.star_dragon.config.client_settings.desc"));
        addRenderableWidget(clientBtn);

        // 服务端配置按钮
        serverBtn = new StarButton(guiLeft + 20, guiTop + 62, GUI_WIDTH - 40, 26,
                Component.translatable("gui.star_dragon.config.server_settings"),
                () -> ConfigTransitions.switchTo(this, new ServerConfigScreen(this)));
        serverBtn.setSubLabel(Component.translatable("gui.star_dragon.config.server_settings.desc"));
        // A rebuild does not clear a reply already received, so the next tick restores the button;
        // outside a world no request is sent and the button stays disabled unless a reply is
        // already held.
        serverBtn.active = false;
        addRenderableWidget(serverBtn);

        // 完成按钮
        addRenderableWidget(new StarButton(centerX - 35, guiTop + GUI_HEIGHT - 26, 70, 20,
                Component.translatable("gui.done"), this::onClose));

        if (inWorld() && !requestedOp) {
            ClientPacketDistributor.sendToServer(OpStatusPacket.request());
            requestedOp = true;
            // Resetting after the send discards any reply left over, so tick acts only on a fresh
            // answer.
            OpStatusPacket.reset();
        }
    }

    @Override
    public void tick() {
        // Polled every tick so the button follows the reply whenever it arrives; the null check
        // covers a tick before init has built the button.
        if (OpStatusPacket.hasReceived()) {
            boolean op = OpStatusPacket.isClientOp();
            if (serverBtn != null) {
                serverBtn.active = op;
                serverBtn.setMessage(Component.translatable(
                        op ? "gui.star_dragon.config.server_settings"
                                : "gui.star_dragon.config.server_settings_locked"));
            }
        }
    }

    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor g, int mx, int my, float p) {
        bgRenderer.setMouseOffset(mx, my, this.width, this.height);
        // Background time advances in 50 ms steps, one game tick each, while t below counts
        // seconds since the shared theme start time.
        bgRenderer.renderConfigBg(g, this.width, this.height, System.currentTimeMillis() / 50L);

        float t = (System.currentTimeMillis() - StarConfigTheme.ANIMATION_START_MILLIS) / 1000.0f;
        StarConfigTheme.renderPanel(g, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT);
        StarConfigTheme.renderPanelAccents(g, guiLeft, guiTop, GUI_WIDTH, GUI_HEIGHT, t);
        StarConfigTheme.renderTitle(g, this.font, this.title, this.width / 2, guiTop - 18, t);

        // Called last so the buttons draw over the background, panel and title.
        super.extractRenderState(g, mx, my, p);
    }

    @Override
    public void onClose() {
        // Clears the shared reply and the request flag so a later opening of this screen sends a
        // new request.
        OpStatusPacket.reset();
        requestedOp = false;
        this.minecraft.setScreen(parent);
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
