/*
 * The chain kinds registered at start-up (ModuleBlocks reads them from "chain" entries), the link
 * models they use and their items. Chain models are read from the bbmodel folder here, apart from
 * the block models. An item is named "<chain id>_chain"; its model is the chain's first link model
 * in the chain's first texture.
 */
package com.lanvorio.decocraft.common.chains;

import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** Registry of chain kinds, their link models and their items. */
public final class ChainTypeLoader {
    private ChainTypeLoader() {}

    private static final Map<String, ChainType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, BBModel> MODELS = new ConcurrentHashMap<>();
    /** item name -> chain id */
    private static final Map<String, String> ITEMS = new ConcurrentHashMap<>();
    /** chain id -> its item */
    private static final Map<String, Item> ITEM_OF = new ConcurrentHashMap<>();

    public static void registerChainType(ChainType type) {
        TYPES.put(type.id, type);
    }

    /** Reads a link model once; a model that cannot be read stays absent, so getModel gives null. */
    public static void loadChainModel(String modelName) {
        if (MODELS.containsKey(modelName)) return;
        BBModel model = JsonParser.parseModel("assets/decocraft/models/bbmodel/" + modelName + ".bbmodel");
        if (model != null) MODELS.put(modelName, model);
    }

    public static void registerChainItem(String chainTypeId, Item item) {
        ITEMS.put(BuiltInRegistries.ITEM.getKey(item).getPath(), chainTypeId);
        ITEM_OF.put(chainTypeId, item);
    }

    /** The item that places this chain kind, or null. */
    public static @Nullable Item itemOf(String chainTypeId) {
        return chainTypeId == null ? null : ITEM_OF.get(chainTypeId);
    }

    public static @Nullable ChainType getChainType(String id) {
        return id == null ? null : TYPES.get(id);
    }

    public static @Nullable BBModel getModel(String modelName) {
        return modelName == null ? null : MODELS.get(modelName);
    }

    public static @Nullable ChainType getChainTypeOfItem(String itemName) {
        String id = itemName == null ? null : ITEMS.get(itemName);
        return id == null ? null : TYPES.get(id);
    }

    /** The link model an item shows, or null without a chain or a loaded model. */
    public static @Nullable String getItemModelName(@Nullable ChainType type) {
        String model = type == null ? null : type.getModelsForPosition(0, 1);
        return model != null && MODELS.containsKey(model) ? model : null;
    }

    /** The texture of the item's model. */
    public static String getItemMaterial(ChainType type) {
        return type.getMaterialForPosition(0, 1);
    }

    public static Iterable<String> getChainItemNames() {
        return ITEMS.keySet();
    }
}
