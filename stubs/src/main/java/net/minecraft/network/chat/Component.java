// Stand-in for Minecraft's Component: only the members this project calls.
package net.minecraft.network.chat;

public interface Component {

    ComponentContents getContents();

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null));
    }
}
