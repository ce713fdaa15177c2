/*
 * Holds one tip target read from JSON, a game mode plus an optional username, and renders it as a
 * command or text.
 */
package club.alretro.mods.autotip.tipping;

import com.google.gson.annotations.SerializedName;

public record Tip(
    @SerializedName("gamemode") String gamemode,
    @SerializedName("username") String username
) {

    public String asCommand() {
        // A null or empty username omits it, so game mode "x" gives "/tip x".
        if (username == null || username.isEmpty())
            return "/tip " + gamemode;
        return "/tip " + username + " " + gamemode;
    }

    @Override
    public String toString() {
        if (username == null || username.isEmpty())
            return gamemode;
        return username + " " + gamemode;
    }
}
