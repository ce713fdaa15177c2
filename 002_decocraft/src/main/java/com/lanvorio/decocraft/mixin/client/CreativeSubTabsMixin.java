/*
 * Joins CreativeSubTabs to the creative inventory: the selected tab's items are narrowed to the
 * picked group whenever the tab is filled, or selected when it has sub-groups, the bar is drawn over
 * the finished screen, presses and wheel turns go to the bar (or its open list) before the screen,
 * and a pick refills the tab.
 * Selecting another tab closes an open list.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.screens.CreativeSubTabs;

import java.util.Collection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extending AbstractContainerScreen lets the handlers below read the screen's font, leftPos,
 * topPos and height directly.
 */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeSubTabsMixin extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {

    @Shadow
    private static CreativeModeTab selectedTab;

    /**
     * Exists only so the class compiles against the superclass constructor, which takes arguments.
     */
    private CreativeSubTabsMixin() {
        super(null, null, null, 0, 0);
    }

    /**
     * The empty body is a stub: calls reach the screen's own method, which then passes through
     * decocraft$narrow.
     */
    @Shadow
    private void refreshCurrentTabContents(Collection<ItemStack> items) {
    }

    @ModifyVariable(method = "refreshCurrentTabContents", at = @At("HEAD"), argsOnly = true)
    private Collection<ItemStack> decocraft$narrow(Collection<ItemStack> items) {
        // At the head of every refill, whether the game or this mixin starts it, the items are cut
        // down to the picked group of the selected tab.
        return CreativeSubTabs.filter(selectedTab, items);
    }

    @Inject(method = "selectTab", at = @At("HEAD"))
    private void decocraft$closeList(CreativeModeTab tab, CallbackInfo ci) {
        // Runs before the tab changes, so a list opened on the old tab never stays open over the
        // new one.
        CreativeSubTabs.closeList();
    }

    @Inject(method = "selectTab", at = @At("TAIL"))
    private void decocraft$narrowSelected(CreativeModeTab tab, CallbackInfo ci) {
        // At the tail selectedTab already holds the new tab; refilling from its full display items
        // lets the narrowing apply straight away.
        if (CreativeSubTabs.has(selectedTab)) refreshCurrentTabContents(selectedTab.getDisplayItems());
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void decocraft$draw(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Drawn at the tail, after the rest of the screen, so the bar lies on top.
        CreativeSubTabs.draw(g, font, selectedTab, leftPos, topPos, height, mouseX, mouseY);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void decocraft$click(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        CreativeSubTabs.Click click = CreativeSubTabs.click(selectedTab, font, event.x(), event.y(), leftPos, topPos, height);
        // Only a pick changes the group, so only a pick refills the items.
        if (click == CreativeSubTabs.Click.PICKED) refreshCurrentTabContents(selectedTab.getDisplayItems());
        // Any result other than NONE swallows the press, so the screen never handles it too.
        if (click != CreativeSubTabs.Click.NONE) cir.setReturnValue(true);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void decocraft$scroll(double mouseX, double mouseY, double horizontal, double vertical, CallbackInfoReturnable<Boolean> cir) {
        // While a list is open it takes every wheel turn, wherever the mouse is.
        if (CreativeSubTabs.listOpen()) {
            CreativeSubTabs.scrollList(vertical);
            cir.setReturnValue(true);
        } else if (CreativeSubTabs.scroll(selectedTab, mouseX, mouseY, vertical, leftPos, topPos)) {
            refreshCurrentTabContents(selectedTab.getDisplayItems());
            cir.setReturnValue(true);
        }
    }
}
