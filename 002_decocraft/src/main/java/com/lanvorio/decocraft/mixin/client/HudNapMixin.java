/*
 * Cancels Hud.extractSleepOverlay at its start while DecoSleepEntity reports the local player as
 * napping, so none of that overlay is extracted for the frame.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla's sleep darkening overlay while the player is napping. */
@Mixin(Hud.class)
public abstract class HudNapMixin {
    /**
     * With require = 0, a missing method simply leaves the overlay in place.
     */
    @Inject(method = "extractSleepOverlay", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$noDarkeningWhileNapping(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, as in menus, or when not napping, the vanilla overlay runs.
        if (player != null && DecoSleepEntity.isNapping(player)) {
            ci.cancel();
        }
    }
}
