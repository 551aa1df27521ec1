// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.ChatFormatting;

/**
 * Components as data: a plain string is a literal; an object has "text" or "translate" (+ "with"
 * arguments), style fields ("color" as a name or #RRGGBB, "bold", "italic", ...) and "extra" siblings.
 */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return encode(ops, input);
        }

        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return ComponentSerialization.decode(ops, input).map(c -> Pair.of(c, ops.empty()));
        }
    };

    private static final String[] FORMATS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    private ComponentSerialization() {
    }

    private static <T> DataResult<T> encode(DynamicOps<T> ops, Component input) {
        // Any component that is not a MutableComponent is written here as its flat translated
        // string, dropping its style and siblings; Minecraft serializes every component with its
        // full structure.
        if (!(input instanceof MutableComponent c)) return DataResult.success(ops.createString(input.getString()));
        Style style = c.getStyle();
        if (c.key() == null && style.isEmpty() && c.getSiblings().isEmpty()) return DataResult.success(ops.createString(c.text()));
        Map<String, T> map = new LinkedHashMap<>();
        if (c.key() == null) {
            map.put("text", ops.createString(c.text()));
        } else {
            map.put("translate", ops.createString(c.key()));
            if (c.args().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : c.args()) {
                    if (arg instanceof Component component) {
                        DataResult<T> r = encode(ops, component);
                        if (r.isError()) return r;
                        args.add(r.getOrThrow());
                    } else if (arg instanceof Number n) {
                        args.add(ops.createNumeric(n));
                    } else if (arg instanceof Boolean b) {
                        args.add(ops.createBoolean(b));
                    } else {
                        args.add(ops.createString(String.valueOf(arg)));
                    }
                }
                map.put("with", ops.createList(args));
            }
        }
        if (style.color() != null) {
            ChatFormatting named = null;
            for (ChatFormatting f : ChatFormatting.values()) if (style.color().equals(f.getColor())) named = f;
            map.put("color", ops.createString(named != null ? named.getName() : String.format("#%06X", style.color())));
        }
        Boolean[] formats = {style.bold(), style.italic(), style.underlined(), style.strikethrough(), style.obfuscated()};
        for (int i = 0; i < FORMATS.length; i++) if (formats[i] != null) map.put(FORMATS[i], ops.createBoolean(formats[i]));
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) {
                DataResult<T> r = encode(ops, sibling);
                if (r.isError()) return r;
                extra.add(r.getOrThrow());
            }
            map.put("extra", ops.createList(extra));
        }
        return DataResult.success(ops.createMap(map));
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return plain.map(Component::literal);
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            List<T> items = list.getOrThrow();
            if (items.isEmpty()) return DataResult.error(() -> "Empty component list");
            return decodeAll(ops, items).map(parts -> {
                MutableComponent first = (MutableComponent) parts.getFirst();
                parts.subList(1, parts.size()).forEach(first::append);
                return first;
            });
        }
        return ops.getMap(input).flatMap(map -> decodeObject(ops, map));
    }

    private static <T> DataResult<List<Component>> decodeAll(DynamicOps<T> ops, List<T> items) {
        List<Component> out = new ArrayList<>();
        for (T item : items) {
            DataResult<Component> r = decode(ops, item);
            if (r.isError()) return DataResult.error(() -> r.error().orElseThrow().message());
            out.add(r.getOrThrow());
        }
        return DataResult.success(out);
    }

    /**
     * This stub reads only text, translate, with, color, the five format flags and extra, and
     * ignores other keys such as clickEvent, hoverEvent, insertion or font. Objects whose content
     * is of another type, such as score or selector, fall to the error branch, whereas Minecraft
     * decodes them.
     */
    private static <T> DataResult<Component> decodeObject(DynamicOps<T> ops, Map<String, T> map) {
        MutableComponent component;
        if (map.containsKey("translate")) {
            DataResult<String> key = ops.getStringValue(map.get("translate"));
            if (key.isError()) return DataResult.error(() -> "Bad translate: " + key.error().orElseThrow().message());
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                DataResult<List<T>> with = ops.getList(map.get("with"));
                if (with.isError()) return DataResult.error(() -> "Bad with: " + with.error().orElseThrow().message());
                for (T arg : with.getOrThrow()) {
                    DataResult<Number> n = ops.getNumberValue(arg);
                    if (n.isSuccess() && ops.getStringValue(arg).isError()) {
                        Number number = n.getOrThrow();
                        args.add(number.doubleValue() == number.intValue() ? (Object) number.intValue() : (Object) number.doubleValue());
                        continue;
                    }
                    DataResult<Component> c = decode(ops, arg);
                    if (c.isError()) return c;
                    args.add(c.getOrThrow());
                }
            }
            component = Component.translatable(key.getOrThrow(), args.toArray());
        } else if (map.containsKey("text")) {
            DataResult<String> text = ops.getStringValue(map.get("text"));
            if (text.isError()) return DataResult.error(() -> "Bad text: " + text.error().orElseThrow().message());
            component = Component.literal(text.getOrThrow());
        } else {
            return DataResult.error(() -> "A component needs text or translate: " + map.keySet());
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            String name = ops.getStringValue(map.get("color")).result().orElse("");
            ChatFormatting named = ChatFormatting.getByName(name);
            if (named != null && named.isColor()) style = style.withColor(named.getColor());
            else if (name.matches("#[0-9a-fA-F]{6}")) style = style.withColor(Integer.parseInt(name.substring(1), 16));
            else return DataResult.error(() -> "Bad color: " + name);
        }
        ChatFormatting[] formats = {ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.UNDERLINE,
                ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED};
        for (int i = 0; i < FORMATS.length; i++) {
            // A format flag set to false leaves the style unset here, whereas Minecraft stores an
            // explicit false, so a decoded-then-encoded component loses that flag.
            if (map.containsKey(FORMATS[i]) && ops.getBooleanValue(map.get(FORMATS[i])).result().orElse(false)) {
                style = style.applyFormat(formats[i]);
            }
        }
        component.setStyle(style);
        if (map.containsKey("extra")) {
            DataResult<List<T>> extra = ops.getList(map.get("extra"));
            if (extra.isError()) return DataResult.error(() -> "Bad extra: " + extra.error().orElseThrow().message());
            DataResult<List<Component>> parts = decodeAll(ops, extra.getOrThrow());
            if (parts.isError()) return DataResult.error(() -> parts.error().orElseThrow().message());
            parts.getOrThrow().forEach(component::append);
        }
        return DataResult.success(component);
    }
}
