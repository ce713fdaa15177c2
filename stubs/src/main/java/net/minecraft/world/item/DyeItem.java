// Stand-in for Minecraft's DyeItem: a dye.
package net.minecraft.world.item;

public class DyeItem extends Item {
    private final DyeColor color;

    public DyeItem(DyeColor color, Properties properties) {
        super(properties.component(net.minecraft.core.component.DataComponents.DYE, color));
        this.color = color;
    }
}
