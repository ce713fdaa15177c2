/*
 * Follows the mod's Fabric metadata to its first mixin config, reads the first client mixin class
 * from its bytes with ASM, and checks that it targets MouseHandler. Each method of that class must
 * name a MouseHandler field whose type matches the method's first parameter, and the fields named
 * must be xpos then ypos.
 */
package gg.brivodor.partnermod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.MouseHandler;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Follows the accessor mixin from fabric.mod.json to the fields it writes, as the mixin loader reads it. */
class MouseHelperAccessorTest {

    private static JsonObject json(String resource) throws Exception {
        // A missing resource gives a null stream, so building the reader throws and the test
        // errors.
        try (InputStream in = MouseHelperAccessorTest.class.getResourceAsStream("/" + resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void modNamesTheMixinThatWritesTheMousePosition() throws Exception {
        // Only the first config and its first client entry are followed; the class name joins the
        // config's package and that entry with a dot.
        String config = json("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString();
        JsonObject mixins = json(config);
        String className = mixins.get("package").getAsString() + "."
            + mixins.getAsJsonArray("client").get(0).getAsString();

        ClassNode node = new ClassNode();
        try (InputStream in = MouseHelperAccessorTest.class.getResourceAsStream("/" + className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        // @Mixin has class retention, so it is among the invisible annotations; ASM stores values
        // as name, value pairs, so index 1 is the first attribute's value, the target list.
        AnnotationNode mixin = node.invisibleAnnotations.getFirst();
        assertEquals(Type.getType(MouseHandler.class), ((List<?>) mixin.values.get(1)).getFirst());

        List<String> written = new ArrayList<>();
        for (MethodNode method : node.methods) {
            // Every method needs a visible annotation whose first value names the field; a method
            // without one fails the test.
            String field = (String) method.visibleAnnotations.getFirst().values.get(1);
            Field target = MouseHandler.class.getDeclaredField(field);
            // The first parameter of the setter must have the field's exact type.
            assertEquals(Type.getArgumentTypes(method.desc)[0], Type.getType(target.getType()));
            written.add(field);
        }
        // The order is the order of methods in the class file.
        assertEquals(List.of("xpos", "ypos"), written);
    }
}
