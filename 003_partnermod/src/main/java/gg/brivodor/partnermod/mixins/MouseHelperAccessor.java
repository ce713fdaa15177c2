/*
 * A mixin accessor exposes setters for MouseHandler's stored cursor coordinates, so callers can
 * overwrite the recorded mouse position directly.
 */
package gg.brivodor.partnermod.mixins;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MouseHandler.class)
public interface MouseHelperAccessor {

    @Accessor("xpos")
    void setMouseX(double d);

    @Accessor("ypos")
    void setMouseY(double d);
}
