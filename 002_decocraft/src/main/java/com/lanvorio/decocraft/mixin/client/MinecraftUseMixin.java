/*
 * The right click's start, Minecraft.startUseItem, where the use key's presses (and its repeats
 * while held) arrive: just after the 4-tick repeat delay is set, before the game uses the aimed
 * block or the held item. A held blueprint that
 * takes the click goes to BlueprintClicks; otherwise an underlay under the crosshair is used
 * through UnderlayClicks.requestUse. Either way the game's own use is skipped. Choice the tree left
 * open: the blueprint comes first, and an aimed underlay takes the click whatever is held (it wins
 * a tie with the block it lies on, as UnderlayTargeting picks it).
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.BlueprintClicks;
import com.lanvorio.decocraft.client.UnderlayClicks;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.minecraft.client.Minecraft;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftUseMixin {
    @Inject(method = "startUseItem", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;rightClickDelay:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER), cancellable = true)
    private void decocraft$useBlueprintOrUnderlay(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.player == null || mc.level == null) return;
        if (BlueprintClicks.takes(mc.player)) {
            BlueprintClicks.click(mc);
            ci.cancel();
        } else if (UnderlayTargeting.pick(mc.level, mc.player) != null) {
            UnderlayClicks.requestUse();
            ci.cancel();
        }
    }
}
