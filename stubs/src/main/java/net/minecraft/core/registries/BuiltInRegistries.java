// Stand-in for Minecraft's BuiltInRegistries: the game's registries, filled as the game and mods register.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only seven registries are built here, while the game has many more, FLUID among them;
 * Registries.FLUID has no registry in this stub.
 */
public final class BuiltInRegistries {
    private static final Identifier AIR = Identifier.fromNamespaceAndPath("minecraft", "air");

    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, AIR);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, AIR);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, null);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB, null);

    public static java.util.List<Registry<?>> all() {
        return java.util.List.of(BLOCK, ITEM, ENTITY_TYPE, BLOCK_ENTITY_TYPE, SOUND_EVENT, MENU, CREATIVE_MODE_TAB);
    }

    private BuiltInRegistries() {
    }
}
