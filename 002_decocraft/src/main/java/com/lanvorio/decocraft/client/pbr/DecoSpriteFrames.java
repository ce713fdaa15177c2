/*
 * Records the current frame of each animated sprite and collects the names of sprites whose frame
 * changed. register links an animation state to a shared cell, stored both by state and by sprite
 * name. onTick updates that cell and queues the name, frame reads it by name, and drainDirty hands
 * over the queued names. STATES and FRAMES are thread-safe maps, and the dirty lists are guarded
 * by the class lock.
 */
package com.lanvorio.decocraft.client.pbr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;

/**
 * Which frame of an animated sprite is current, tracked per sprite.
 *
 * <p>Each animation state is registered with its sprite's name; when the
 * state moves to a new frame the frame is recorded and the sprite is queued
 * as dirty until the next {@link #drainDirty()}.
 */
@Environment(EnvType.CLIENT)
public final class DecoSpriteFrames {
	private DecoSpriteFrames() {
	}

	/** The frame cell for one animated sprite. */
	private static final class Frame {
		final Identifier sprite;
		/**
		 * Volatile, so frame() sees a write made by onTick without taking a lock.
		 */
		volatile int frame;

		Frame(Identifier sprite) {
			this.sprite = sprite;
		}
	}

	/** Keyed by the vanilla state itself: weakly, so unloaded animations free their cell. */
	private static final Map<SpriteContents.AnimationState, Frame> STATES =
			Collections.synchronizedMap(new WeakHashMap<>());

	/** The frame cell of each animated sprite, by sprite name. */
	private static final Map<Identifier, Frame> FRAMES = new ConcurrentHashMap<>();

	/** Sprites whose frame moved since the last drain. */
	private static List<Identifier> dirty = new ArrayList<>();
	private static List<Identifier> drained = new ArrayList<>();

	/** Track an animation state under its sprite's name. */
	public static void register(SpriteContents.AnimationState state, SpriteContents contents) {
		Frame frame = new Frame(contents.name());
		// Registering another state under the same sprite name replaces the name's cell, so
		// frame() follows the newest state.
		STATES.put(state, frame);
		FRAMES.put(contents.name(), frame);
	}

	/** Vanilla just moved this state to a new frame. */
	public static void onTick(SpriteContents.AnimationState state, int frame) {
		Frame tracked = STATES.get(state);
		// A tick to the frame already recorded queues nothing. A new cell starts at 0, so a first
		// tick to frame 0 is also ignored.
		if (tracked != null && tracked.frame != frame) {
			tracked.frame = frame;
			// Points the name back at this state's cell. When several states share a name, frame()
			// reports the one that changed frame last.
			FRAMES.put(tracked.sprite, tracked);
			synchronized (DecoSpriteFrames.class) {
				// A sprite that moves several times between drains is queued once per move.
				dirty.add(tracked.sprite);
			}
		}
	}

	public static int frame(Identifier sprite) {
		Frame f = FRAMES.get(sprite);
		// Unknown sprites read as frame 0.
		return f == null ? 0 : f.frame;
	}

	/** Sprites whose frame moved since last drain; empty when nothing animates. */
	public static List<Identifier> drainDirty() {
		synchronized (DecoSpriteFrames.class) {
			if (dirty.isEmpty()) {
				return Collections.emptyList();
			}
			// The two lists swap roles: the live queue is returned, and the list returned last
			// time is cleared and becomes the new queue. A returned list therefore stays valid
			// only until the next drain that has something to return.
			List<Identifier> out = dirty;
			drained.clear();
			dirty = drained;
			drained = out;
			return out;
		}
	}
}
