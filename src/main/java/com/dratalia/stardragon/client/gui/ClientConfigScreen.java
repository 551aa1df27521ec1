/*
 * Lists client-side effect settings as segmented sliders on top of AbstractListConfigScreen. init
 * wraps the row setup in beginInit and finishInit and passes each slider through addRow. Quality
 * rows offer high, medium and low; toggle rows offer on and off. Either kind writes the chosen
 * value to its ModConfigSpec entry, saves the client spec, then updates the slider's index and
 * label. sliders and tooltipKeys receive one entry per row, in order, so tooltipFor can match them
 * by index. Reset restores the defaults and calls refreshRows.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonClientConfig.EffectQuality;
import com.dratalia.stardragon.StarDragonMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 客户端配置界面，每个客户端特效一个滑动条，由本人在客户端设置。
 */
public class ClientConfigScreen extends AbstractListConfigScreen {

    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 190;
    private static final int ROW_WIDTH = 240;
    private static final int ROW_HEIGHT = 34;
    /**
     * (280-240)/2 = 20, which centers each row in the panel.
     */
    private static final int ROW_X_OFFSET = (PANEL_WIDTH - ROW_WIDTH) / 2;

    /**
     * Suppliers are evaluated at hover time, so each tooltip follows the current value rather than
     * the one at init.
     */
    private final List<Supplier<String>> tooltipKeys = new ArrayList<>();
    private final List<StarSegmentedSlider> sliders = new ArrayList<>();
    /**
     * Only quality rows add here, so its indices fall out of step with sliders after the first
     * toggle row.
     */
    private final List<ModConfigSpec.EnumValue<EffectQuality>> configs = new ArrayList<>();

    public ClientConfigScreen(Screen parent) {
        super(parent, Component.translatable("gui.star_dragon.config.client_title"),
                PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    protected Component topHint() {
        return Component.translatable("gui.star_dragon.config.performance_scroll_hint");
    }

    @Override
    protected boolean supportsReset() {
        return true;
    }

    @Override
    protected void onReset() {
        StarDragonClientConfig.resetToDefaults();
        refreshRows();
    }

    private static Component segment(String key) {
        return Component.translatable("gui.star_dragon.config.segment." + key);
    }

    private static List<Component> qualitySegments() {
        return List.of(segment("high"), segment("medium"), segment("low"));
    }

    /**
     * Position must match the order of qualitySegments and be inverted by qualityAt.
     */
    private static int qualityIndex(EffectQuality quality) {
        return switch (quality) {
            case HIGH -> 0;
            case MEDIUM -> 1;
            case LOW -> 2;
        };
    }

    /**
     * Anything other than 0 or 1, including out-of-range input, gives LOW.
     */
    private static EffectQuality qualityAt(int index) {
        return switch (index) {
            case 0 -> EffectQuality.HIGH;
            case 1 -> EffectQuality.MEDIUM;
            default -> EffectQuality.LOW;
        };
    }

    /**
     * Fills the label key's argument with the segment text. Example: MEDIUM becomes
     * "gui.star_dragon.config.segment.medium".
     */
    private static Component qualityLabel(String labelKey, EffectQuality quality) {
        return Component.translatable(labelKey,
                Component.translatable("gui.star_dragon.config.segment." + quality.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    protected void init() {
        beginInit();
        // Cleared so that a repeated init doesn't append duplicate rows and leave tooltip indices
        // off.
        sliders.clear();
        configs.clear();
        tooltipKeys.clear();

        // Call order here is the row order, and it fixes the index pairing between sliders and
        // tooltipKeys.
        addQualitySlider("gui.star_dragon.config.laser_quality",
                StarDragonClientConfig.LASER_QUALITY);
        addQualitySlider("gui.star_dragon.config.black_hole_quality",
                StarDragonClientConfig.BLACK_HOLE_QUALITY);
        addQualitySlider("gui.star_dragon.config.meteor_quality",
                StarDragonClientConfig.METEOR_QUALITY);
        addQualitySlider("gui.star_dragon.config.supernova_quality",
                StarDragonClientConfig.SUPERNOVA_QUALITY);
        addQualitySlider("gui.star_dragon.config.star_cube_quality",
                StarDragonClientConfig.STAR_CUBE_QUALITY);
        addQualitySlider("gui.star_dragon.config.entity_particle_quality",
                StarDragonClientConfig.ENTITY_PARTICLE_QUALITY);
        addQualitySlider("gui.star_dragon.config.gravity_domain_quality",
                StarDragonClientConfig.GRAVITY_DOMAIN_QUALITY);
        addQualitySlider("gui.star_dragon.config.stardust_armor_quality",
                StarDragonClientConfig.STARDUST_ARMOR_QUALITY);
        addToggleSlider("gui.star_dragon.config.casting_starfield",
                StarDragonClientConfig.CASTING_STARFIELD_OVERLAY);
        addQualitySlider("gui.star_dragon.config.stellar_breath_quality",
                StarDragonClientConfig.STELLAR_BREATH_QUALITY);
        addToggleSlider("gui.star_dragon.config.stellar_breath_link",
                StarDragonClientConfig.STELLAR_BREATH_LINK);

        finishInit();
    }

    private void addToggleSlider(String labelKey, ModConfigSpec.BooleanValue config) {
        boolean current = config.get();
        // Holder lets the callback reach the slider created in the same expression.
        final StarSegmentedSlider[] holder = new StarSegmentedSlider[1];
        StarSegmentedSlider slider = new StarSegmentedSlider(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, ROW_HEIGHT,
                toggleLabel(labelKey, current),
                List.of(segment("on"), segment("off")),
                current ? 0 : 1,
                idx -> {
                    boolean next = idx == 0;
                    config.set(next);
                    // The result of saveConfig is ignored, so the slider is updated even when
                    // saving fails.
                    saveConfig();
                    holder[0].setSelectedIndex(idx);
                    holder[0].setLabel(toggleLabel(labelKey, next));
                });
        holder[0] = slider;
        sliders.add(addRow(slider));
        // Example: "gui.star_dragon.config.casting_starfield.tooltip.on" while the toggle is on.
        tooltipKeys.add(() -> labelKey + ".tooltip." + (config.get() ? "on" : "off"));
    }

    private static Component toggleLabel(String labelKey, boolean on) {
        return Component.translatable(labelKey, segment(on ? "on" : "off"));
    }

    private void addQualitySlider(String labelKey, ModConfigSpec.EnumValue<EffectQuality> config) {
        EffectQuality current = config.get();
        final StarSegmentedSlider[] holder = new StarSegmentedSlider[1];
        StarSegmentedSlider slider = new StarSegmentedSlider(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, ROW_HEIGHT,
                qualityLabel(labelKey, current),
                qualitySegments(), qualityIndex(current),
                idx -> {
                    EffectQuality next = qualityAt(idx);
                    config.set(next);
                    saveConfig();
                    holder[0].setSelectedIndex(idx);
                    holder[0].setLabel(qualityLabel(labelKey, next));
                });
        holder[0] = slider;
        sliders.add(addRow(slider));
        configs.add(config);
        // Example: "gui.star_dragon.config.laser_quality.tooltip.high" when the laser quality is
        // HIGH.
        tooltipKeys.add(() -> labelKey + ".tooltip." + config.get().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns whether saving succeeded and logs the exception when it fails.
     */
    private static boolean saveConfig() {
        try {
            StarDragonClientConfig.SPEC.save();
            return true;
        } catch (Exception e) {
            StarDragonMod.LOGGER.error("Failed to save client config", e);
            return false;
        }
    }

    @Override
    protected Component tooltipFor(AbstractWidget hovered) {
        // indexOf is -1 for widgets that are not rows, and the result is then null, meaning no
        // tooltip.
        int index = sliders.indexOf(hovered);
        if (index >= 0 && index < tooltipKeys.size()) {
            return Component.translatable(tooltipKeys.get(index).get());
        }
        return null;
    }
}
