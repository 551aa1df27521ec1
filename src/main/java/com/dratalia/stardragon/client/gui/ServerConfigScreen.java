/*
 * Builds the client screen for editing server settings as a scrolling list of rows under four
 * section headers. Three segmented sliders cover block destruction mode, drops and time mode, a
 * button opens a detail screen, and number rows pair a slider, a text box and a reset button. Each
 * edit writes the local StarDragonConfig value and sends a ServerConfigPacket holding a config key
 * and a text value. init must add rows between beginInit and finishInit. tooltipFor first checks
 * the four widget fields by identity and then falls back to staticTooltips.
 */
package com.dratalia.stardragon.client.gui;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.network.ServerConfigPacket;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 菜单1：服务端配置（客户端编辑，操作时发包同步给服务器）。
 *
 * <p>区块：方块破坏（分段 + 掉落开关 + 详情跳转）、时间干涉；
 * 星光（天气/遮挡系数 + 范围与加成；对应 STARLIGHT_* 配置）；
 * 高级（每刻方块数）。所有数值项共用 {@link #addNumberRow} 通道：滑动条↔文本框双向
 * 同步、每行重置，变更以配置键 + 值的包同步服务器。
 *
 * <p>不在世界中时编辑行不可交互，仅显示提示。
 */
public class ServerConfigScreen extends AbstractListConfigScreen {

    // ===== 滚动列表主体 =====
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 200;

    // ===== 行 =====
    private static final int ROW_WIDTH = 240;
    /** 行高。 */
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_X_OFFSET = 20;

    // ===== 按钮（操作按钮） =====
    private static final int BUTTON_ROW_HEIGHT = 20;

    // ===== 数值滑动条 =====
    private static final int SLIDER_WIDTH = 152;
    /** 数值输入框与滑动条的水平间距。 */
    private static final int BOX_GAP = 6;
    /** 数值输入框宽。 */
    private static final int BOX_WIDTH = 56;
    private static final int BOX_HEIGHT = 18;
    /** 数值输入框在行内的垂直偏移。 */
    private static final int BOX_Y_OFFSET = 17;

    // ===== 行重置按钮（数值行右侧小按钮） =====
    private static final int ROW_RESET_SIZE = 20;
    private static final int ROW_RESET_GAP = 6;
    private static final int ROW_RESET_Y_OFFSET = 15;
    /** 行重置按钮 x（紧跟输入框）。 */
    private static final int ROW_RESET_X = ROW_X_OFFSET + SLIDER_WIDTH + BOX_GAP + BOX_WIDTH + ROW_RESET_GAP;

    /**
     * These widgets are kept as fields so their own change callbacks can update their label in
     * place, and so tooltipFor can match them by identity; the callbacks run only on user input,
     * after addRow has assigned the field.
     */
    private StarSegmentedSlider blockSlider;
    private StarSegmentedSlider oreDropSlider;
    private StarSegmentedSlider timeSlider;
    private StarButton skillDetailBtn;
    // 缓存 tooltip 的 translation key（由 i18n 维护）。
    private final Map<AbstractWidget, String> staticTooltips = new IdentityHashMap<>();

    public ServerConfigScreen(Screen parent) {
        super(parent, Component.translatable("gui.star_dragon.config.server_title"), PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override protected boolean rowsInteractive() { return inWorld(); }

    @Override
    protected Component topHint() {
        // 行不可交互时显示整页提示。
        return inWorld() ? null : Component.translatable("gui.star_dragon.config.hint");
    }

    /** 重置改的是服务端配置——仅在世界中时支持。 */
    @Override protected boolean supportsReset() { return inWorld(); }

    @Override
    protected void onReset() {
        // Sends the reset request with an empty value first, then resets the local config, then
        // rebuilds the rows so every slider and box shows the new values.
        send("resetServerConfig", "");
        StarDragonConfig.resetToDefaults(false);
        refreshRows();
    }

    // ===== 工具 =====

    private static boolean hasFTB() {
        // Whether the ftbchunks mod is loaded decides if the FTB_FORBID segment exists, which
        // shifts the index of OFF.
        return ModList.get().isLoaded("ftbchunks");
    }

    private static Component segment(String suffix) {
        return Component.translatable("gui.star_dragon.config.segment." + suffix);
    }

    private static List<Component> onOffSegments() {
        return List.of(segment("on"), segment("off"));
    }

    /**
     * The segment order must match blockIndex and blockModeAt: with FTB there are four segments
     * and OFF sits at 3, without FTB there are three and OFF sits at 2.
     */
    private static List<Component> blockSegments(boolean ftb) {
        return ftb
                ? List.of(segment("on"), segment("partial_protection"), segment("ftb_forbid"), segment("off"))
                : List.of(segment("on"), segment("partial_protection"), segment("off"));
    }

    private static int blockIndex(StarDragonConfig.BlockDestructionMode mode, boolean ftb) {
        return switch (mode.safe()) {
            case ON -> 0;
            case PARTIAL_PROTECTION -> 1;
            case FTB_FORBID -> 2;
            case OFF -> ftb ? 3 : 2;
        };
    }

    /**
     * Without FTB, index 0 is ON, 1 is PARTIAL_PROTECTION and any other index is OFF; with FTB,
     * index 2 is FTB_FORBID and anything past it is OFF.
     */
    private static StarDragonConfig.BlockDestructionMode blockModeAt(int index, boolean ftb) {
        if (!ftb) return index == 0 ? StarDragonConfig.BlockDestructionMode.ON
                : index == 1 ? StarDragonConfig.BlockDestructionMode.PARTIAL_PROTECTION
                : StarDragonConfig.BlockDestructionMode.OFF;
        return switch (index) {
            case 0 -> StarDragonConfig.BlockDestructionMode.ON;
            case 1 -> StarDragonConfig.BlockDestructionMode.PARTIAL_PROTECTION;
            case 2 -> StarDragonConfig.BlockDestructionMode.FTB_FORBID;
            default -> StarDragonConfig.BlockDestructionMode.OFF;
        };
    }

    private static List<Component> timeSegments() {
        return List.of(segment("off"), segment("tick"), segment("time"));
    }

    private static int timeIndex(StarDragonConfig.TimeAbilityMode mode) {
        return switch (mode) {
            case OFF -> 0;
            case TICK -> 1;
            case TIME -> 2;
        };
    }

    /**
     * Indexes match timeSegments order; any index above 1 falls through to TIME.
     */
    private static StarDragonConfig.TimeAbilityMode timeModeAt(int index) {
        return switch (index) {
            case 0 -> StarDragonConfig.TimeAbilityMode.OFF;
            case 1 -> StarDragonConfig.TimeAbilityMode.TICK;
            default -> StarDragonConfig.TimeAbilityMode.TIME;
        };
    }

    /** 百分比标签：0.05 → "5%"。 */
    private static Component percent(double value) {
        // Math.round rounds half up, so 0.125 becomes 12.5 and then "13%".
        return Component.literal(Math.round(value * 100.0) + "%");
    }

    /** 格数标签：4 → "4 格"。 */
    private static Component blocks(double value) {
        return Component.translatable("gui.star_dragon.config.value.blocks", (int) Math.round(value));
    }

    /** 每刻数量标签：256 → "256/tick"。 */
    private static Component perTick(double value) {
        return Component.translatable("gui.star_dragon.config.value.per_tick", (int) Math.round(value));
    }

    /** 数值的文本表示：去除多余尾零（0.05 → "0.05"，0.1 → "0.1"，0.120 → "0.12"）。 */
    private static String decimalText(double value) {
        // Formats to three decimals and then trims trailing zeros and a trailing dot while a dot
        // remains, so 1.0 goes "1.000" → "1." → "1", and 10.0 stops at "10" because the dot is
        // gone before the integer zero could be cut.
        String s = String.format(java.util.Locale.ROOT, "%.3f", value);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static String intText(double value) {
        return Integer.toString((int) Math.round(value));
    }

    /**
     * 解析输入框文本为数值并夹到范围内；解析失败返回 null（不改配置）。
     * 支持带百分号写法：末尾 {@code %}（如 {@code "30%"} → 0.3），按现行 value↔百分比标签约定。
     */
    private static Double parseNumber(String raw, double min, double max) {
        // Null, blank or unparsable text returns null so the caller can restore the box; a number
        // is clamped, so "150%" becomes 1.5 and then max 1.0, and "-3" becomes min.
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        boolean percentInput = s.endsWith("%");
        if (percentInput) s = s.substring(0, s.length() - 1).trim();
        try {
            double value = Double.parseDouble(s);
            if (percentInput) value /= 100.0;   // 与滑动条百分比标签同口径
            return Mth.clamp(value, min, max);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 上送一条配置同步包。 */
    private static void send(String configKey, String value) {
        ClientPacketDistributor.sendToServer(new ServerConfigPacket(configKey, value));
    }

    /** 方块破坏模式的本地化标签。 */
    private static Component blockModeLabel(StarDragonConfig.BlockDestructionMode mode) {
        return Component.translatable("gui.star_dragon.config.block_destruction",
                Component.translatable("gui.star_dragon.config.block_destruction." + mode.name().toLowerCase(Locale.ROOT)));
    }

    /** 时间干涉模式的本地化标签。 */
    private static Component timeModeLabel(StarDragonConfig.TimeAbilityMode mode) {
        return Component.translatable("gui.star_dragon.config.time_ability",
                Component.translatable("gui.star_dragon.config.time_ability." + mode.name().toLowerCase(Locale.ROOT)));
    }

    /** 掉落物开关的本地化标签。 */
    private static Component oreDropsLabel(boolean drops) {
        return Component.translatable("gui.star_dragon.config.block_destruction_ore_drops",
                Component.translatable(drops ? "gui.star_dragon.config.on" : "gui.star_dragon.config.off"));
    }

    @Override
    protected void init() {
        beginInit();
        staticTooltips.clear();

        // ------- 方块破坏 -------
        addHeader("gui.star_dragon.config.key.block_destruction");
        boolean ftb = hasFTB();
        // The same mode value seeds both the label and the starting segment index, so they agree
        // on open.
        StarDragonConfig.BlockDestructionMode currentBlock = StarDragonConfig.BLOCK_DESTRUCTION_MODE.get().safe();
        blockSlider = addRow(new StarSegmentedSlider(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, ROW_HEIGHT,
                blockModeLabel(currentBlock), blockSegments(ftb), blockIndex(currentBlock, ftb),
                idx -> {
                    StarDragonConfig.BlockDestructionMode next = blockModeAt(idx, ftb);
                    StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(next);
                    // The enum name is the wire value, for example "PARTIAL_PROTECTION".
                    send("blockDestructionMode", next.name());
                    // 原地刷新本滑动条标签，不重建整页。
                    blockSlider.setSelectedIndex(idx);
                    blockSlider.setLabel(blockModeLabel(next));
                }));

        boolean oreDrops = (boolean) StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.get();
        // Index 0 means drops on and 1 means off, matching the on/off order of onOffSegments.
        oreDropSlider = addRow(new StarSegmentedSlider(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, ROW_HEIGHT,
                oreDropsLabel(oreDrops), onOffSegments(), oreDrops ? 0 : 1,
                idx -> {
                    boolean drops = idx == 0;
                    StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.set(drops);
                    send("blockDestructionOreDrops", Boolean.toString(drops));
                    oreDropSlider.setSelectedIndex(idx);
                    oreDropSlider.setLabel(oreDropsLabel(drops));
                }));

        // 技能详情跳转按钮。
        skillDetailBtn = addRow(new StarButton(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, BUTTON_ROW_HEIGHT,
                Component.translatable("gui.star_dragon.config.block_destruction_detail_title"),
                () -> ConfigTransitions.switchTo(this, new BlockDestructionConfigScreen(this))));

        // ------- 时间干涉 -------
        addHeader("gui.star_dragon.config.key.time_ability");
        // Unlike the block mode, this value is used without safe().
        StarDragonConfig.TimeAbilityMode currentTime = StarDragonConfig.TIME_ABILITY_MODE.get();
        timeSlider = addRow(new StarSegmentedSlider(guiLeft + ROW_X_OFFSET, 0, ROW_WIDTH, ROW_HEIGHT,
                timeModeLabel(currentTime), timeSegments(), timeIndex(currentTime),
                idx -> {
                    StarDragonConfig.TimeAbilityMode next = timeModeAt(idx);
                    StarDragonConfig.TIME_ABILITY_MODE.set(next);
                    send("timeAbilityMode", next.name());
                    timeSlider.setSelectedIndex(idx);
                    timeSlider.setLabel(timeModeLabel(next));
                }));

        // ------- 星光 -------
        addHeader("gui.star_dragon.config.key.starlight");
        // Each double row uses the fixed 0 to 1 range with 0.05 steps that addDoubleRow applies,
        // shown as a percentage.
        addDoubleRow("weatherRainFactor", "gui.star_dragon.config.weather_rain_factor",
                StarDragonConfig.STARLIGHT_WEATHER_RAIN_FACTOR);
        addDoubleRow("weatherThunderFactor", "gui.star_dragon.config.weather_thunder_factor",
                StarDragonConfig.STARLIGHT_WEATHER_THUNDER_FACTOR);
        addDoubleRow("skyBlockedFactor", "gui.star_dragon.config.sky_blocked_factor",
                StarDragonConfig.STARLIGHT_SKY_BLOCKED_FACTOR);
        // Range 1 to 32 in steps of 1, labelled in blocks.
        addIntRow("cubesRange", "gui.star_dragon.config.cubes_range",
                StarDragonConfig.STARLIGHT_CUBES_RANGE, 1, 32, 1, ServerConfigScreen::blocks);
        addDoubleRow("cubesBonusPer", "gui.star_dragon.config.cubes_bonus_per",
                StarDragonConfig.STARLIGHT_CUBES_BONUS_PER);
        addDoubleRow("cubesBonusMax", "gui.star_dragon.config.cubes_bonus_max",
                StarDragonConfig.STARLIGHT_CUBES_BONUS_MAX);

        // ------- 高级 -------
        addHeader("gui.star_dragon.config.key.advanced");
        // Range 64 to 32768 in steps of 64, labelled per tick.
        addIntRow("blockDestructionBlocksPerTick", "gui.star_dragon.config.blocks_per_tick",
                StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK, 64, 32768, 64, ServerConfigScreen::perTick);

        finishInit();
    }

    /** 浮点型数值配置行：百分比标签，写入值保留三位小数。 */
    private void addDoubleRow(String configKey, String labelKey, ModConfigSpec.DoubleValue config) {
        // Both the local write and the wire text round to three decimals: 0.12345 × 1000 = 123.45
        // → 123 → 0.123.
        addNumberRow(configKey, labelKey, 0.0, 1.0, 0.05,
                config.get(), config.getDefault(), ServerConfigScreen::percent,
                ServerConfigScreen::decimalText,
                v -> config.set(Math.round(v * 1000.0) / 1000.0),
                v -> Double.toString(Math.round(v * 1000.0) / 1000.0));
    }

    /** 整型数值配置行。 */
    private void addIntRow(String configKey, String labelKey, ModConfigSpec.IntValue config,
                           int min, int max, int step, java.util.function.DoubleFunction<Component> labelFormat) {
        // Values are rounded to the nearest int for both the config write and the wire text, so
        // 63.6 becomes 64.
        addNumberRow(configKey, labelKey, min, max, step,
                config.get(), config.getDefault(), labelFormat, ServerConfigScreen::intText,
                v -> config.set((int) Math.round(v)),
                v -> Integer.toString((int) Math.round(v)));
    }

    /**
     * 数值配置行通用骨架：滑动条 + 输入框 + 重置——
     * 滑动条拖动即时本地应用 + 同步文本框（不发包）；释放提交时发包；
     * 输入框提交同步滑动条（落点取夹后实际值）+ 应用 + 有效变化才发包；重置立即发包。
     *
     * @param writeLocal 数值→本地配置写入（滑动条 / 输入框 / 重置 共用）
     * @param wireFormat 数值→网络文本表示
     */
    private void addNumberRow(String configKey, String labelKey, double min, double max, double stepPct,
                              double current, double def,
                              java.util.function.DoubleFunction<Component> labelFormat,
                              java.util.function.DoubleFunction<String> valueFormat,
                              Consumer<Double> writeLocal,
                              java.util.function.DoubleFunction<String> wireFormat) {
        // The slider's change callback needs the box, but the box is created after the slider; the
        // one-element array gives the lambda an effectively final holder that is filled once the
        // box exists.
        final StarInputBox[] boxHolder = new StarInputBox[1];

        StarValueSlider slider = StarValueSlider.linear(guiLeft + ROW_X_OFFSET, 0, SLIDER_WIDTH, ROW_HEIGHT,
                labelKey, min, max, stepPct, current, labelFormat, v -> {
                    writeLocal.accept(v);
                    boxHolder[0].setValue(valueFormat.apply(v));
                });
        // Holds the value last sent to the server, starting at the slider's initial value; the
        // slider commit and the box commit both update it, and the box uses it to skip sending an
        // unchanged value.
        final double[] lastSent = {slider.getValue()};
        // A slider commit always sends, even when the value has not changed since the last packet.
        slider.setOnCommit(v -> {
            lastSent[0] = v;
            send(configKey, wireFormat.apply(v));
        });

        StarInputBox box = new StarInputBox(font, guiLeft + ROW_X_OFFSET + SLIDER_WIDTH + BOX_GAP, 0,
                BOX_WIDTH, BOX_HEIGHT);
        boxHolder[0] = box;
        // The box starts from the slider's value instead of the raw config value, so both show the
        // same number.
        box.setValue(valueFormat.apply(slider.getValue()));
        box.setOnCommit(() -> {
            Double parsed = parseNumber(box.getValue(), min, max);
            if (parsed == null) {
                box.setValue(valueFormat.apply(slider.getValue())); // 无效输入还原
                return;
            }
            // The parsed value is pushed into the slider and read back, because the slider may
            // land on a different value, and that value is the one shown, written and sent.
            slider.setValue(parsed);
            double sliderValue = slider.getValue();             // 落回网格的实际值
            box.setValue(valueFormat.apply(sliderValue));
            writeLocal.accept(sliderValue);
            // The 1e-9 tolerance keeps floating-point noise from counting as a change.
            if (Math.abs(sliderValue - lastSent[0]) < 1e-9) return; // 无有效变化不发包
            lastSent[0] = sliderValue;
            send(configKey, wireFormat.apply(sliderValue));
        });

        // ↺ 行重置：恢复该数值为默认并同步服务器
        StarButton rowReset = rowResetButton(guiLeft + ROW_RESET_X, () -> {
            // Reset runs the default through the slider the same way a typed value does, then
            // always sends, with no check against lastSent.
            slider.setValue(def);
            double sliderValue = slider.getValue();
            box.setValue(valueFormat.apply(sliderValue));
            writeLocal.accept(sliderValue);
            send(configKey, wireFormat.apply(sliderValue));
        });
        // The box and the reset button are placed 17 and 15 pixels down inside the 34-pixel row.
        addRow(slider, box, BOX_Y_OFFSET, rowReset, ROW_RESET_Y_OFFSET);
        // The slider's tooltip key is the label key plus ".tooltip".
        staticTooltips.put(slider, labelKey + ".tooltip");
    }

    /**
     * 数值行的 ↺ 重置按钮。tooltip 注册在按钮上以命中主面板 hovered 判定。
     */
    private StarButton rowResetButton(int x, Runnable onReset) {
        // A 20-by-20 square; icon-only mode stops the ✦ from being drawn over the ↺.
        StarButton btn = new StarButton(x, 0, ROW_RESET_SIZE, ROW_RESET_SIZE,
                Component.literal("↺"), onReset);
        btn.setIconOnly(true);
        staticTooltips.put(btn, "gui.star_dragon.config.reset_row.tooltip");
        return btn;
    }

    @Override
    protected Component tooltipFor(AbstractWidget hovered) {
        // The two mode tooltips are built from the current config value each time, so they follow
        // the selected mode; other widgets use their stored key, and anything unknown gets null.
        if (hovered == blockSlider) {
            return Component.translatable("gui.star_dragon.config.block_destruction.tooltip."
                    + StarDragonConfig.BLOCK_DESTRUCTION_MODE.get().safe().name().toLowerCase(Locale.ROOT));
        }
        if (hovered == skillDetailBtn) {
            return Component.translatable("gui.star_dragon.config.block_destruction.detail_tooltip");
        }
        if (hovered == oreDropSlider) {
            return Component.translatable("gui.star_dragon.config.block_destruction_ore_drops.tooltip");
        }
        if (hovered == timeSlider) {
            return Component.translatable("gui.star_dragon.config.time_ability.tooltip."
                    + StarDragonConfig.TIME_ABILITY_MODE.get().name().toLowerCase(Locale.ROOT));
        }
        String staticKey = staticTooltips.get(hovered);
        return staticKey != null ? Component.translatable(staticKey) : null;
    }
}
