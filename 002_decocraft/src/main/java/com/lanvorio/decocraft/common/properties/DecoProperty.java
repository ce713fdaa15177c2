/*
 * Block-state properties shared by several deco blocks.
 *
 * BED: the tree only ever sets 0 (default and placement of DecoBedBlock) and reads it nowhere, so
 * its meaning is not visible. Taken here as the part of a bed a block is, 0 the placed part and 1
 * the other, the plainest range that still makes it a property.
 */
package com.lanvorio.decocraft.common.properties;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class DecoProperty {
    public static final IntegerProperty BED = IntegerProperty.create("bed", 0, 1);

    private DecoProperty() {
    }
}
