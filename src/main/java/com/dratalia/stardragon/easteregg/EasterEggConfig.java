/*
 * Supplies the paragraphs of a branching story. load reads star_dragon:texts/easter_egg.json from
 * the client resource manager with Gson and falls back to the built-in defaultConfig tree when
 * that fails. A Paragraph carries speed, pause, color and skip settings plus either Choice entries
 * or a next value, and each Choice names the index of the paragraph it leads to. Indices are
 * positions in the paragraphs list. Paragraph's compact constructor fills in defaults, so entries
 * from JSON and built-in ones alike have a positive speed, a non-empty color and a non-null
 * choices list.
 */
package com.dratalia.stardragon.easteregg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.dratalia.stardragon.StarDragonMod;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * 彩蛋文本配置，从 JSON 加载分支文本，加载失败或资源不存在时使用默认配置
 */
public record EasterEggConfig(List<Paragraph> paragraphs) {

    /**
     * Resolves through the client resource manager, so the file belongs under
     * assets/star_dragon/texts/easter_egg.json in a resource pack or the mod's own resources.
     */
    public static final Identifier LOCATION =
            Identifier.fromNamespaceAndPath("star_dragon", "texts/easter_egg.json");

    private static final Gson GSON = new GsonBuilder().create();

    /**
     * JSON keys are text, speed, pause_after, color, allow_skip, choices and next. next is a boxed
     * Integer, so a missing key stays null. The primitives speed, pause_after and allow_skip come
     * in as 0, 0.0 and false when absent.
     */
    public record Paragraph(
            String text,
            @SerializedName("speed") int speed,
            @SerializedName("pause_after") float pauseAfter,
            @SerializedName("color") String color,
            @SerializedName("allow_skip") boolean allowSkip,
            @SerializedName("choices") List<Choice> choices,
            @SerializedName("next") Integer next
    ) {
        /**
         * Runs on every construction, including Gson's record deserialization through the
         * canonical constructor, so these defaults apply to loaded JSON as well as to
         * defaultConfig.
         */
        public Paragraph {
            // A missing speed reads as 0 and becomes 50, and a negative one such as -5 also
            // becomes 50. Built-in entries use 18 to 48 and are left alone.
            if (speed <= 0) speed = 50;
            // Null or "" becomes the fallback hex color; any other string is kept as given, valid
            // or not.
            if (color == null || color.isEmpty()) color = "#e8e8ff";
            // Replaces null with an immutable empty list so callers can iterate without a null
            // check. text, pauseAfter and next get no default, so a JSON paragraph without text
            // keeps a null text.
            if (choices == null) choices = List.of();
        }
    }

    /**
     * next is a primitive int here, so a choice whose JSON omits next points at paragraph 0.
     */
    public record Choice(
            String text,
            @SerializedName("next") int next
    ) {}

    /**
     * Needs Minecraft.getInstance(), so it must run on the client. It parses the file again on
     * each call, so the result follows whatever resource packs are active at that moment.
     */
    public static EasterEggConfig load() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // getResource returns the copy from the highest-priority pack that has the file, so a
            // resource pack can replace the mod's own text.
            Optional<Resource> resource = mc.getResourceManager().getResource(LOCATION);
            if (resource.isPresent()) {
                // try-with-resources closes the stream after the early return and after a parse
                // exception alike. Decoding is fixed to UTF-8 whatever the platform charset is.
                try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                    // Nested Paragraph and Choice records are built through their canonical
                    // constructors, so each Paragraph is normalized as it loads.
                    EasterEggConfig config = GSON.fromJson(reader, EasterEggConfig.class);
                    // fromJson returns null for an empty file, and paragraphs is null when its key
                    // is absent; both fall through. A present but empty paragraphs array passes
                    // and is returned as is, and Choice targets are not compared with the list
                    // size.
                    if (config != null && config.paragraphs() != null) return config;
                }
            }
        } catch (Exception e) {
            // Catches IO errors from open and Gson parse exceptions alike. The error is logged
            // with its stack trace, and the method still returns the defaults instead of
            // rethrowing.
            StarDragonMod.LOGGER.error("Failed to load easter egg text config", e);
        }
        // Reached when the resource is absent, empty or without paragraphs, or loading threw.
        return defaultConfig();
    }

    /**
     * Holds 47 paragraphs, indexed 0 to 46 by position. Every Choice.next relies on that order, so
     * inserting or removing an entry shifts all later targets. p0 has no choices and no next. p1
     * opens three branches rooted at 2, 17 and 32. Each branch is a binary tree of 15 paragraphs
     * (1 + 2 + 4 + 8). The root picks between two children, each child between two grandchildren,
     * and each grandchild between two of eight leaves. Branches are offset by 15, giving leaf
     * ranges 9–16, 24–31 and 39–46. Leaves use speed 18, no pause, no skipping, no choices and
     * next -1, outside the list, so the story ends on them.
     */
    public static EasterEggConfig defaultConfig() {
        // List.of builds an immutable list, and each call creates a new list with new records.
        // Every entry here already has a positive speed and a non-empty color, so Paragraph's
        // constructor changes nothing. Inner nodes pass null for next and carry their targets in
        // choices. Trace: the second option at p1 leads to 17, its first option to 18, and that
        // one's second option to 21, whose choices reach the leaves 26 and 27.
        return new EasterEggConfig(List.of(
                // ===== p0: 入口 =====
                new Paragraph("star_dragon.easter_egg.p0", 35, 2.0f, "#ffffff", true,
                        List.of(), null),

                // ===== p1: 第一个选择 =====
                new Paragraph("star_dragon.easter_egg.p1", 40, 2.0f, "#e0e8ff", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c1a", 2),
                                new Choice("star_dragon.easter_egg.c1b", 17),
                                new Choice("star_dragon.easter_egg.c1c", 32)
                        ), null),

                // ===== 分支 c1a: p2 =====
                new Paragraph("star_dragon.easter_egg.p2", 44, 2.0f, "#d0dcff", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c2a1", 3),
                                new Choice("star_dragon.easter_egg.c2a2", 4)
                        ), null),

                // p3
                new Paragraph("star_dragon.easter_egg.p3", 46, 2.0f, "#c8d8ff", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3a1a", 5),
                                new Choice("star_dragon.easter_egg.c3a1b", 6)
                        ), null),

                // p4
                new Paragraph("star_dragon.easter_egg.p4", 46, 2.0f, "#c0d0f8", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3a2a", 7),
                                new Choice("star_dragon.easter_egg.c3a2b", 8)
                        ), null),

                // p5
                new Paragraph("star_dragon.easter_egg.p5", 48, 2.0f, "#b8c8f0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4a1a1", 9),
                                new Choice("star_dragon.easter_egg.c4a1a2", 10)
                        ), null),

                // p6
                new Paragraph("star_dragon.easter_egg.p6", 48, 2.0f, "#b0c0e8", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4a1b1", 11),
                                new Choice("star_dragon.easter_egg.c4a1b2", 12)
                        ), null),

                // p7
                new Paragraph("star_dragon.easter_egg.p7", 48, 2.0f, "#a8b8e0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4a2a1", 13),
                                new Choice("star_dragon.easter_egg.c4a2a2", 14)
                        ), null),

                // p8
                new Paragraph("star_dragon.easter_egg.p8", 48, 2.0f, "#a0b0d8", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4a2b1", 15),
                                new Choice("star_dragon.easter_egg.c4a2b2", 16)
                        ), null),

                // p9-p16: 分支 c1a 的无选项段落
                new Paragraph("star_dragon.easter_egg.p9", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p10", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p11", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p12", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p13", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p14", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p15", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p16", 18, 0.0f, "#ffffff", false, List.of(), -1),

                // ===== 分支 c1b: p17 =====
                new Paragraph("star_dragon.easter_egg.p17", 44, 2.0f, "#e0d890", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c2b1", 18),
                                new Choice("star_dragon.easter_egg.c2b2", 19)
                        ), null),

                // p18
                new Paragraph("star_dragon.easter_egg.p18", 46, 2.0f, "#e8d470", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3b1a", 20),
                                new Choice("star_dragon.easter_egg.c3b1b", 21)
                        ), null),

                // p19
                new Paragraph("star_dragon.easter_egg.p19", 46, 2.0f, "#f0d050", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3b2a", 22),
                                new Choice("star_dragon.easter_egg.c3b2b", 23)
                        ), null),

                // p20
                new Paragraph("star_dragon.easter_egg.p20", 48, 2.0f, "#f8d030", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4b1a1", 24),
                                new Choice("star_dragon.easter_egg.c4b1a2", 25)
                        ), null),

                // p21
                new Paragraph("star_dragon.easter_egg.p21", 48, 2.0f, "#ffe8a0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4b1b1", 26),
                                new Choice("star_dragon.easter_egg.c4b1b2", 27)
                        ), null),

                // p22
                new Paragraph("star_dragon.easter_egg.p22", 48, 2.0f, "#ffecb0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4b2a1", 28),
                                new Choice("star_dragon.easter_egg.c4b2a2", 29)
                        ), null),

                // p23
                new Paragraph("star_dragon.easter_egg.p23", 48, 2.0f, "#fff0c0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4b2b1", 30),
                                new Choice("star_dragon.easter_egg.c4b2b2", 31)
                        ), null),

                // p24-p31: 分支 c1b 的无选项段落
                new Paragraph("star_dragon.easter_egg.p24", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p25", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p26", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p27", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p28", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p29", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p30", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p31", 18, 0.0f, "#ffffff", false, List.of(), -1),

                // ===== 分支 c1c: p32 =====
                new Paragraph("star_dragon.easter_egg.p32", 44, 2.0f, "#c8a0a0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c2c1", 33),
                                new Choice("star_dragon.easter_egg.c2c2", 34)
                        ), null),

                // p33
                new Paragraph("star_dragon.easter_egg.p33", 46, 2.0f, "#d0a8a8", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3c1a", 35),
                                new Choice("star_dragon.easter_egg.c3c1b", 36)
                        ), null),

                // p34
                new Paragraph("star_dragon.easter_egg.p34", 46, 2.0f, "#d8b0b0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c3c2a", 37),
                                new Choice("star_dragon.easter_egg.c3c2b", 38)
                        ), null),

                // p35
                new Paragraph("star_dragon.easter_egg.p35", 48, 2.0f, "#e0c0c0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4c1a1", 39),
                                new Choice("star_dragon.easter_egg.c4c1a2", 40)
                        ), null),

                // p36
                new Paragraph("star_dragon.easter_egg.p36", 48, 2.0f, "#e8c8c8", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4c1b1", 41),
                                new Choice("star_dragon.easter_egg.c4c1b2", 42)
                        ), null),

                // p37
                new Paragraph("star_dragon.easter_egg.p37", 48, 2.0f, "#f0d0d0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4c2a1", 43),
                                new Choice("star_dragon.easter_egg.c4c2a2", 44)
                        ), null),

                // p38
                new Paragraph("star_dragon.easter_egg.p38", 48, 2.0f, "#f8e0e0", true,
                        List.of(
                                new Choice("star_dragon.easter_egg.c4c2b1", 45),
                                new Choice("star_dragon.easter_egg.c4c2b2", 46)
                        ), null),

                // p39-p46: 分支 c1c 的无选项段落
                new Paragraph("star_dragon.easter_egg.p39", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p40", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p41", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p42", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p43", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p44", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p45", 18, 0.0f, "#ffffff", false, List.of(), -1),
                new Paragraph("star_dragon.easter_egg.p46", 18, 0.0f, "#ffffff", false, List.of(), -1)
        ));
    }
}
