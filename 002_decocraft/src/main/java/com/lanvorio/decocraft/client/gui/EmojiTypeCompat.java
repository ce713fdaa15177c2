/*
 * Emoji :code: suggestions for the guidebook editor's text fields. Minecraft's own fonts draw no
 * emoji, so codes are offered only while the emoji mod this class is named after is loaded (mod id
 * "emojitype"; the tree has no dependency on it, so only its presence is checked). The mod's own
 * code table is not reachable from the tree, so the codes come from the JDK's Unicode names of the
 * pictographic emoji blocks: U+1F600 "GRINNING FACE" becomes {":grinning_face:", "😀"}. The list is
 * built once, sorted by code, and is empty (never null) without the mod.
 */
package com.lanvorio.decocraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class EmojiTypeCompat {
	/** Misc Symbols and Pictographs, Emoticons, Transport and Map Symbols, Supplemental Symbols and Pictographs. */
	private static final int[][] BLOCKS = { { 0x1F300, 0x1F5FF }, { 0x1F600, 0x1F64F }, { 0x1F680, 0x1F6FF }, { 0x1F900, 0x1F9FF } };

	private static List<String[]> codes;

	private EmojiTypeCompat() {
	}

	/** {code, emoji} pairs, the code with its colons. */
	public static synchronized List<String[]> codes() {
		if (codes == null)
			codes = FabricLoader.getInstance().isModLoaded("emojitype") ? build() : List.of();
		return codes;
	}

	private static List<String[]> build() {
		List<String[]> out = new ArrayList<>();
		for (int[] block : BLOCKS) {
			for (int cp = block[0]; cp <= block[1]; cp++) {
				String name = Character.getName(cp);
				if (name == null)
					continue;
				String code = ":" + name.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_') + ":";
				out.add(new String[] { code, new String(Character.toChars(cp)) });
			}
		}
		out.sort(Comparator.comparing((String[] pair) -> pair[0]));
		return List.copyOf(out);
	}
}
