/*
 * Checks that UMinecraft.identifier keeps namespace and path separate, with a slashed path left
 * whole.
 */
package gg.brivodor.partnermod;

import static org.junit.jupiter.api.Assertions.*;

import gg.brivodor.partnermod.mc.UMinecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class UMinecraftTest {

    @Test
    void identifierKeepsNamespaceAndPathApart() {
        Identifier id = UMinecraft.identifier("partnermod", "textures/logo.png");
        assertEquals("partnermod", id.getNamespace());
        assertEquals("textures/logo.png", id.getPath());
    }
}
