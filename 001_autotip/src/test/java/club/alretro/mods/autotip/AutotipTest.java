/*
 * Unit tests pin down three things: how the API's login, keep-alive and logout replies are parsed
 * from JSON bodies, how a Tip renders as a command, and how MessageMode is looked up by name. Each
 * test calls a static factory or constructor directly, so no state is shared between tests.
 */
package club.alretro.mods.autotip;

import static org.junit.jupiter.api.Assertions.*;

import club.alretro.mods.autotip.api.records.KeepAliveRecord;
import club.alretro.mods.autotip.api.records.LoginRecord;
import club.alretro.mods.autotip.api.records.LogoutRecord;
import club.alretro.mods.autotip.config.MessageMode;
import club.alretro.mods.autotip.tipping.Tip;
import org.junit.jupiter.api.Test;

class AutotipTest {

    @Test
    void loginReplyIsParsed() {
        LoginRecord login = LoginRecord.fromResponseBody(
            "{\"sessionKey\":\"abc\",\"keepAliveRate\":60,\"tipWaveRate\":900,\"tipCycleRate\":30,\"success\":true}");
        // The whole record is compared with equals, so every field must match, including the null
        // cause of a successful login.
        assertEquals(new LoginRecord("abc", 60, 900, 30, true, null), login);
    }

    @Test
    void absentNumbersStayZeroAndEmptyBodyGivesNull() {
        // A failed login carries its cause, and its missing rate fields are expected to read as 0.
        LoginRecord login = LoginRecord.fromResponseBody("{\"success\":false,\"cause\":\"banned\"}");
        assertEquals(0, login.keepAliveRate());
        assertEquals(0, login.tipWaveRate());
        assertEquals("banned", login.cause());
        // An empty body yields null rather than a record for all three types, so callers must
        // null-check before reading fields.
        assertNull(LoginRecord.fromResponseBody(""));
        assertNull(KeepAliveRecord.fromResponseBody(""));
        assertNull(LogoutRecord.fromResponseBody(""));
    }

    @Test
    void keepAliveAndLogoutRepliesAreParsed() {
        assertEquals(new KeepAliveRecord(false, "expired"),
            KeepAliveRecord.fromResponseBody("{\"success\":false,\"cause\":\"expired\"}"));
        assertEquals(new LogoutRecord(true, null), LogoutRecord.fromResponseBody("{\"success\":true}"));
    }

    @Test
    void tipBuildsItsCommand() {
        Tip tip = new Tip("skywars", "Steve");
        // The command puts the username before the mode, although the constructor takes the mode
        // first.
        assertEquals("/tip Steve skywars", tip.asCommand());
        assertEquals("Steve skywars", tip.toString());
    }

    @Test
    void emptyOrNullUsernameIsDropped() {
        // An empty or null username drops the name together with its space.
        assertEquals("/tip skywars", new Tip("skywars", "").asCommand());
        assertEquals("/tip skywars", new Tip("skywars", null).asCommand());
        assertEquals("skywars", new Tip("skywars", "").toString());
        assertEquals("skywars", new Tip("skywars", null).toString());
    }

    @Test
    void messageModeIsReadFromTextIgnoringCase() {
        assertEquals(MessageMode.SUCCESS, MessageMode.fromString("success"));
        assertEquals(MessageMode.ERROR, MessageMode.fromString("ErRoR"));
        assertNull(MessageMode.fromString("loud"));
        // Lookup ignores case and gives null for an unknown name, but a null argument throws
        // instead of returning null.
        assertThrows(NullPointerException.class, () -> MessageMode.fromString(null));
    }
}
