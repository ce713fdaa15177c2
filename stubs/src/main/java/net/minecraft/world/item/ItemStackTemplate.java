// Stand-in for Minecraft's ItemStackTemplate: a recipe for making a stack of an item.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item) {
    public ItemStack create() {
        return new ItemStack(item);
    }
}
