/*
 * Holds the settings a Blockbench model is baked or drawn with. In the five-argument form the
 * first flag is not read by anything (every caller passes false) and the second is flipV; the
 * four-argument form's flag is flipV.
 */
package com.lanvorio.decocraft.models.bbmodel;

import net.minecraft.resources.Identifier;

public class BlockbenchLoader {

    public static class BlockbenchSetting {
        public final Identifier modelLocation;
        public final float scale;
        /** Swap v0 and v1 of every face. */
        public final boolean flipV;
        /** Texture: "ns:path", or a bare name. */
        public final String material;
        /** Blend faces that are not purely solid or clear. */
        public final boolean transparency;

        public BlockbenchSetting(Identifier modelLocation, float scale, boolean flipV, String material) {
            this(modelLocation, scale, false, flipV, material, false);
        }

        public BlockbenchSetting(Identifier modelLocation, float scale, boolean unused, boolean flipV, String material) {
            this(modelLocation, scale, unused, flipV, material, false);
        }

        public BlockbenchSetting(Identifier modelLocation, float scale, boolean unused, boolean flipV, String material, boolean transparency) {
            this.modelLocation = modelLocation;
            this.scale = scale;
            this.flipV = flipV;
            this.material = material;
            this.transparency = transparency;
        }
    }
}
