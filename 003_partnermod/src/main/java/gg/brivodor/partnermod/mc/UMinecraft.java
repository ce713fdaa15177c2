/*
 * Builds a resource Identifier from a separate namespace and path.
 */
package gg.brivodor.partnermod.mc;

import net.minecraft.resources.Identifier;

public class UMinecraft {
    public static Identifier identifier(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }
}
