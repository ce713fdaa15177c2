// Stand-in for Minecraft's Items: the vanilla items this project names.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;

public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    /**
     * STONE and COBBLESTONE are plain items in this stub, not block items as in Minecraft, so
     * using them on a block places nothing.
     */
    public static final Item STONE = item("stone", new Item.Properties());
    public static final Item COBBLESTONE = item("cobblestone", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item BLAZE_ROD = item("blaze_rod", new Item.Properties());
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    /**
     * The seeds, crops, berries, cocoa beans and kelp below are plain items here; in Minecraft
     * they are block items that plant or place their block, so useOn does nothing in this stub.
     */
    public static final Item WHEAT_SEEDS = item("wheat_seeds", new Item.Properties());
    public static final Item BEETROOT_SEEDS = item("beetroot_seeds", new Item.Properties());
    public static final Item MELON_SEEDS = item("melon_seeds", new Item.Properties());
    public static final Item PUMPKIN_SEEDS = item("pumpkin_seeds", new Item.Properties());
    public static final Item CARROT = item("carrot", new Item.Properties());
    public static final Item POTATO = item("potato", new Item.Properties());
    public static final Item COCOA_BEANS = item("cocoa_beans", new Item.Properties());
    public static final Item SWEET_BERRIES = item("sweet_berries", new Item.Properties());
    public static final Item GLOW_BERRIES = item("glow_berries", new Item.Properties());
    public static final Item KELP = item("kelp", new Item.Properties());
    public static final Item BONE_MEAL = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("bone_meal"),
            new BoneMealItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("bone_meal")))));
    public static final Item MUSIC_DISC_13 = disc("13", 178);
    public static final Item MUSIC_DISC_CAT = disc("cat", 185);
    public static final Item MUSIC_DISC_BLOCKS = disc("blocks", 345);
    public static final Item MUSIC_DISC_CHIRP = disc("chirp", 185);
    public static final Item MUSIC_DISC_CREATOR = disc("creator", 176);
    public static final Item MUSIC_DISC_CREATOR_MUSIC_BOX = disc("creator_music_box", 73);
    public static final Item MUSIC_DISC_FAR = disc("far", 174);
    public static final Item MUSIC_DISC_LAVA_CHICKEN = disc("lava_chicken", 134);
    public static final Item MUSIC_DISC_MALL = disc("mall", 197);
    public static final Item MUSIC_DISC_MELLOHI = disc("mellohi", 96);
    public static final Item MUSIC_DISC_STAL = disc("stal", 150);
    public static final Item MUSIC_DISC_STRAD = disc("strad", 188);
    public static final Item MUSIC_DISC_WARD = disc("ward", 251);
    public static final Item MUSIC_DISC_11 = disc("11", 71);
    public static final Item MUSIC_DISC_WAIT = disc("wait", 238);
    public static final Item MUSIC_DISC_OTHERSIDE = disc("otherside", 195);
    public static final Item MUSIC_DISC_RELIC = disc("relic", 218);
    public static final Item MUSIC_DISC_5 = disc("5", 178);
    public static final Item MUSIC_DISC_PIGSTEP = disc("pigstep", 149);
    public static final Item MUSIC_DISC_PRECIPICE = disc("precipice", 299);
    public static final Item MUSIC_DISC_TEARS = disc("tears", 175);
    public static final Item MUSIC_DISC_BOUNCE = disc("bounce", 180);

    private Items() {
    }

    private static Item item(String name, Item.Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }

    private static Item disc(String name, float seconds) {
        SoundEvent sound = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", "music_disc." + name));
        // Every song here gets comparator output 1, where Minecraft gives each disc its own value.
        JukeboxSong song = new JukeboxSong(new Holder.Direct<>(sound), Component.translatable("jukebox_song.minecraft." + name), seconds, 1);
        return item("music_disc_" + name, new Item.Properties().stacksTo(1)
                .component(DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(new Holder.Direct<>(song))));
    }
}
