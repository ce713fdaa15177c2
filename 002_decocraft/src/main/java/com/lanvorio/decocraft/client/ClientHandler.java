/*
 * Runs the client setup once, guarded by a static flag. It binds the three menu types to their
 * screen classes, binds AnimatedRenderer to the animated block-entity type when that type exists,
 * and walks the registered deco blocks that have models. Later calls to setup do nothing.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.screens.DecoStorageScreen;
import com.lanvorio.decocraft.client.screens.DecobenchScreen;
import com.lanvorio.decocraft.client.screens.DecomposerScreen;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.level.block.Block;

@Environment(EnvType.CLIENT)
public class ClientHandler {

    /**
     * Set only after all three steps have finished; if one of them throws, the flag stays false
     * and the next setup call repeats every step, including those that already ran.
     */
    private static boolean initialized = false;

    public static void setup() {
        if (!initialized) {
            registerScreens();
            registerRenderers();
            registerBBModels();
            initialized = true;
        }
    }

    private static void registerRenderers() {
        // A null type is skipped, so no renderer is bound to it.
        if (ModuleTileEntities.ANIMATED_TE != null) {
            BlockEntityRendererRegistry.register(ModuleTileEntities.ANIMATED_TE, AnimatedRenderer::new);
        }
    }

    private static void registerScreens() {
        MenuScreens.register(ModuleScreenHandlers.DECO_STORAGE, DecoStorageScreen::new);
        MenuScreens.register(ModuleScreenHandlers.DECOBENCH, DecobenchScreen::new);
        MenuScreens.register(ModuleScreenHandlers.DECOMPOSER, DecomposerScreen::new);
    }

    /**
     * Like the loop in ClientEvents, but it also accepts DecoAnimatedBlock; the instanceof tests
     * run in order, so DecocraftBlock wins when a block matches more than one.
     */
    private static void registerBBModels() {
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

            if (block instanceof DecocraftBlock decoBlock) {
                if (decoBlock.model != null) {
                    registerBBModelForBlock(materialName, decoBlock.model, decoBlock.meta);
                }
            } else if (block instanceof DecoAnimatedBlock animatedBlock) {
                if (animatedBlock.model != null) {
                    registerBBModelForBlock(materialName, animatedBlock.model, animatedBlock.meta);
                }
            } else if (block instanceof DecoBedBlock bedBlock) {
                if (bedBlock.model != null) {
                    registerBBModelForBlock(materialName, bedBlock.model, bedBlock.meta);
                }
            }
        }
    }

    private static void registerBBModelForBlock(String materialName, BBModel model, JsonContainer.Entry meta) {
        // A failure, for example a null meta, is logged with the material name and its message
        // only, so the loop carries on with the remaining blocks.
        try {
            float scale = meta.scale != 0 ? meta.scale : 1;
        } catch (Exception e) {
            Decocraft.LOGGER.error("Error registering BBModel for {}: {}", materialName, e.getMessage());
        }
    }
}
