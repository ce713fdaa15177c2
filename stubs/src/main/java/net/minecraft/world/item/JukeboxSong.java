// Stand-in for Minecraft's JukeboxSong: a song a disc plays.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(Holder<SoundEvent> soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {

    public int lengthInTicks() {
        return (int) Math.ceil(lengthInSeconds * 20.0F);
    }

    /**
     * Takes only the stack, unlike Minecraft's, which also needs a registry lookup to resolve the
     * song.
     */
    public static java.util.Optional<Holder<JukeboxSong>> fromStack(ItemStack stack) {
        JukeboxPlayable playable = stack.get(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE);
        return playable == null ? java.util.Optional.empty() : java.util.Optional.of(playable.song());
    }
}
