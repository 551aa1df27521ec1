// Stand-in for the Mixin loader's part (not served here): applies the mods' @Accessor mixins, no other kind.
package net.neoforged.fml.launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A Java agent (-javaagent, Premain-Class) that does what Mixin does for accessor interfaces: it reads the mixin
 * configs named in META-INF/neoforge.mods.toml, finds the mixin interfaces whose methods carry @Accessor (from their
 * bytes, without loading them), and when a target class loads adds the interface and a getter or setter of the named
 * field for each such method. Every config and side list is read: accessors only add members, and a target that is
 * not present never loads. Injections and other mixins stay unapplied.
 */
public final class MixinAccessorAgent {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    /** One accessor method of a mixin interface: the method and the target field it reads or writes. */
    record Accessor(String mixin, String method, String desc, String field) {
    }

    private MixinAccessorAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        Map<String, List<Accessor>> byTarget = readAccessors(ClassLoader.getSystemClassLoader());
        if (!byTarget.isEmpty()) {
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                    List<Accessor> accessors = byTarget.get(className);
                    if (accessors == null || redefined != null) return null;
                    try {
                        return apply(bytes, accessors);
                    } catch (RuntimeException e) {
                        // The JVM drops a transformer's exception silently: say it, and the class loads as it is.
                        System.err.println("Cannot apply accessors to " + className + ": " + e);
                        return null;
                    }
                }
            });
        }
    }

    /** The accessors of every mixin config named in the mods.toml files on the class path, by target (internal name). */
    static Map<String, List<Accessor>> readAccessors(ClassLoader loader) throws IOException {
        Map<String, List<Accessor>> byTarget = new HashMap<>();
        for (URL toml : Collections.list(loader.getResources(StandInLauncher.MODS_TOML))) {
            List<Config> mixins;
            try (InputStream in = toml.openStream()) {
                mixins = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getOrElse("mixins", List.of());
            }
            for (Config entry : mixins) {
                JsonObject config = readJson(loader, entry.get("config"));
                String pkg = config.get("package").getAsString();
                for (String list : List.of("mixins", "client", "server")) {
                    if (!config.has(list)) continue;
                    for (JsonElement name : config.getAsJsonArray(list)) {
                        readMixin(loader, (pkg + "." + name.getAsString()).replace('.', '/'), byTarget);
                    }
                }
            }
        }
        return byTarget;
    }

    private static JsonObject readJson(ClassLoader loader, String path) throws IOException {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Mixin config " + path + " not found on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void readMixin(ClassLoader loader, String mixin, Map<String, List<Accessor>> byTarget) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixin + ".class")) {
            if (in == null) throw new IOException("Mixin " + mixin + " not found on the class path");
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        AnnotationNode annotation = find(node.invisibleAnnotations, node.visibleAnnotations, MIXIN);
        if ((node.access & Opcodes.ACC_INTERFACE) == 0 || annotation == null) return;
        List<Accessor> accessors = new ArrayList<>();
        for (MethodNode method : node.methods) {
            AnnotationNode accessor = find(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
            if (accessor == null) continue;
            String field = (String) value(accessor, "value");
            if (field == null || field.isEmpty()) {
                // getX / isX / setX name the field x.
                String name = method.name.replaceFirst("^(get|is|set)", "");
                field = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            }
            accessors.add(new Accessor(node.name, method.name, method.desc, field));
        }
        if (accessors.isEmpty()) return;
        List<String> targets = new ArrayList<>();
        Object types = value(annotation, "value");
        if (types instanceof List<?> list) list.forEach(t -> targets.add(((Type) t).getInternalName()));
        Object names = value(annotation, "targets");
        if (names instanceof List<?> list) list.forEach(t -> targets.add(((String) t).replace('.', '/')));
        for (String target : targets) {
            byTarget.computeIfAbsent(target, t -> new ArrayList<>()).addAll(accessors);
        }
    }

    private static AnnotationNode find(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode a : list) {
                if (a.desc.equals(desc)) return a;
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    /** The target's bytes with the mixin interfaces and a getter (no argument) or setter (one argument) per accessor. */
    static byte[] apply(byte[] bytes, List<Accessor> accessors) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (Accessor accessor : accessors) {
            if (!target.interfaces.contains(accessor.mixin())) target.interfaces.add(accessor.mixin());
            FieldNode field = target.fields.stream().filter(f -> f.name.equals(accessor.field())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no field " + accessor.field() + " for " + accessor.method()));
            boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
            Type[] arguments = Type.getArgumentTypes(accessor.desc());
            Type result = Type.getReturnType(accessor.desc());
            MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, accessor.method(), accessor.desc(), null, null);
            if (!isStatic) method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (arguments.length == 0) {
                method.instructions.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
                method.instructions.add(new InsnNode(result.getOpcode(Opcodes.IRETURN)));
            } else {
                method.instructions.add(new VarInsnNode(arguments[0].getOpcode(Opcodes.ILOAD), 1));
                method.instructions.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
                method.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            target.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }
}
