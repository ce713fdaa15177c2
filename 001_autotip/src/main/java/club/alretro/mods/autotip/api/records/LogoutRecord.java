/*
 * Parses a logout JSON response with Gson into a success flag and failure cause.
 */
package club.alretro.mods.autotip.api.records;

import com.google.gson.Gson;

public record LogoutRecord(boolean success, String cause) {

    public static LogoutRecord fromResponseBody(String responseBody) {
        return new Gson().fromJson(responseBody, LogoutRecord.class);
    }
}
