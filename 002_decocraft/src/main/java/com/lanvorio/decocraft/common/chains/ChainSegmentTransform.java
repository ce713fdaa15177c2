/*
 * Where one link model of a chain sits: its position relative to the chain entity (whose position
 * is the chain's start), and its turn: yaw about Y, then pitch about Z, in radians, the model's
 * +X running along the chain (as the chain preview places its links).
 */
package com.lanvorio.decocraft.common.chains;

/** Placement of one link of a chain, relative to the chain entity. */
public record ChainSegmentTransform(float x, float y, float z, float yaw, float pitch) {
}
