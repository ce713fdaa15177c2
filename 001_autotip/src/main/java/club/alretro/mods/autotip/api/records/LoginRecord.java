/*
 * Parses a login JSON response with Gson into a session key, three rates, a success flag and
 * cause.
 */
package club.alretro.mods.autotip.api.records;

import com.google.gson.Gson;

public record LoginRecord(
    String sessionKey,

    int keepAliveRate,
    int tipWaveRate,
    int tipCycleRate,

    boolean success,

    String cause
) {

    public static LoginRecord fromResponseBody(String responseBody) {
        return new Gson().fromJson(responseBody, LoginRecord.class);
    }
}
