/*
 * Lists the message modes and maps a name, in any letter case, to one of them.
 */
package club.alretro.mods.autotip.config;

public enum MessageMode {

    ALL, OFF, SUCCESS, ERROR;

    public static MessageMode fromString(String str) {
        return switch (str.toLowerCase()) {
            case "all" -> ALL;
            case "off" -> OFF;
            case "success" -> SUCCESS;
            case "error" -> ERROR;

            // Unknown names give null rather than an exception.
            default -> null;
        };
    }
}
