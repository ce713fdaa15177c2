/*
 * Parses a keep-alive JSON response with Gson into a success flag and failure cause.
 */
package club.alretro.mods.autotip.api.records;

import com.google.gson.Gson;

public record KeepAliveRecord(boolean success, String cause) {

    public static KeepAliveRecord fromResponseBody(String responseBody) {
        return new Gson().fromJson(responseBody, KeepAliveRecord.class);
    }
}
