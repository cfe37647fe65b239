/*
 * Tests how a phone starts through Phones.start with a temporary home directory, covering
 * command-line arguments, a wpcfg.ini file under .quarivia, and stored settings. It checks which
 * source wins and what survives a restart. Within one test, later starts share the home directory
 * and see the files and settings that earlier starts left there. The two tests that open the API
 * TCP server stop it, and the SIP stack where it was started, in finally blocks so their fixed
 * ports are free again.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up sequence as QuariVia.main runs it: command line, wpcfg.ini, stored settings. */
class StartTest {
    /**
     * JUnit gives each test method a fresh directory, so stored settings and wpcfg.ini carry over
     * only between starts inside one test.
     */
    @TempDir Path home;

    QuariVia start(String... args) { return Phones.start(home, args); }

    void writeIni(String text) throws Exception {
        // Start-up reads wpcfg.ini from home/.quarivia, and mkdirs is needed because writeIni can
        // run before any start has created that directory.
        File dir = new File(home.toFile(), ".quarivia");
        dir.mkdirs();
        Files.writeString(new File(dir, "wpcfg.ini").toPath(), text);
    }

    @Test
    void commandLineFillsTheWindowFields() {
        QuariVia phone = start("loglevel=5", "serveraddress=127.0.0.1", "username=1001", "password=x", "callto=1002");
        assertEquals("127.0.0.1", phone.GetFieldServer());
        assertEquals("1001", phone.GetFieldUsername());
        assertEquals("x", phone.GetFieldPwd());
        assertEquals("1002", phone.GetFieldCallto());
        String log = phone.common.logBuffer.toString();
        assertTrue(log.contains("init finished"), log);
        // The log must show that init finished and must hold no ERROR,phone. entry, so a start
        // that failed partway cannot pass on the filled fields alone.
        assertFalse(log.contains("ERROR,phone."), log);
        assertEquals("sip.example.com:5061", start("serveraddress=sip.example.com", "transport=http").GetFieldServer());
    }

    @Test
    void commandLineOverridesWpcfgIni() throws Exception {
        // The file uses CRLF line ends and a # comment line, and the command line below overrides
        // only username, so server and callto must still come from the file.
        writeIni("# test\r\nserveraddress=10.9.9.9\r\nusername=2002\r\ncallto=3003\r\n");
        QuariVia phone = start("username=1001");
        assertEquals("10.9.9.9", phone.GetFieldServer());
        assertEquals("1001", phone.GetFieldUsername());
        assertEquals("3003", phone.GetFieldCallto());
    }

    @Test
    void storedSettingsPersistUntilReset() {
        QuariVia first = start("loglevel=1");
        first.common.saveSetting("mykey", "kept");
        // A new instance on the same home directory reads the saved key, so saveSetting writes to
        // disk and not only to memory.
        assertEquals("kept", start("loglevel=1").common.getString("mykey", ""));
        // A missing key returns the default none, and replace maps that to an empty string, so the
        // assertion only passes when the reset has dropped the stored value.
        assertEquals("", start("loglevel=1", "resetsettings=true", "resetsettingsonconfigchange=1").common.getString("mykey", "none").replace("none", ""));
    }

    @Test
    void configVersionChangeClearsStoredSettings() throws Exception {
        QuariVia first = start("configversion=1", "resetsettingsonversionchange=2");
        first.common.saveSetting("mykey", "kept");
        assertEquals("kept", start("configversion=1", "resetsettingsonversionchange=2").common.getString("mykey", ""));
        // Two starts with the same configversion keep the setting; changing configversion from 1
        // to 2 clears it on the third start.
        assertEquals("", start("configversion=2", "resetsettingsonversionchange=2").common.getString("mykey", ""));
    }

    @Test
    void userDirectoryKeepsTheStoredSettingsOverARestart() {
        String ud = "userdirectory=" + home.resolve("qa");
        assertTrue(start("loglevel=1", ud).API_SetContacts("name=Ann;sip=1001"));
        // Contacts come back from a new instance normalised: one CRLF-ended line each, with phone
        // and speeddial added as empty fields.
        assertEquals("name=Ann;sip=1001;phone=;speeddial=\r\n", start("loglevel=1", ud).API_GetContacts());
        assertTrue(new File(home.toFile(), "qa/quarivia_settings.txt").isFile());
    }

    @Test
    void parameterSetThroughTheApiChangesTheCodecsOffered() throws Exception {
        QuariVia phone = start("loglevel=1", "wpapilistenport=19712", "signalingport=15712", "usepcmu=1");
        try {
            assertTrue(phone.API_StartStack());
            // A notification line may reach the socket before the command's own reply, so either
            // kind of first line is accepted.
            String r = Phones.tcp(19712, "API_SetParameters,parameters=usepcmu=0");
            assertTrue(r.startsWith("OK") || r.startsWith("WPNOTIFICATION"), r);
            // The test polls until the new value is reported, so the INVITE below is built with
            // usepcmu=0.
            Phones.waitFor("usepcmu=0 over the API", () -> phone.API_GetParameter("usepcmu").equals("0"));
            assertTrue(phone.API_Call(-1, "sip:9@127.0.0.1:15713", -1, 2, 2));
            Phones.waitFor("INVITE sent", () -> phone.API_GetLastSentInvite().length() > 0);
            assertTrue(phone.API_GetLastSentInvite().contains("m=audio ") && !phone.API_GetLastSentInvite().contains("PCMU"), phone.API_GetLastSentInvite());
            phone.API_Hangup(-1, "");
        } finally {
            // Both the SIP stack and the API server are stopped even when an assertion fails, so
            // the fixed ports stay free.
            phone.common.sipStack.stop();
            phone.wpapi.stop();
        }
    }

    @Test
    void apiServerAnswersOnTheConfiguredPort() throws Exception {
        QuariVia phone = start("loglevel=1", "wpapilistenport=19711");
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", 19711)) {
            // The 5 s read timeout stops readLine from blocking forever if no reply comes.
            s.setSoTimeout(5000);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
            s.getOutputStream().write("extcmd_test\r\n".getBytes());
            String line;
            // Blank lines and WPNOTIFICATION lines are skipped until the command's own reply is
            // reached.
            while ((line = in.readLine()).length() < 1 || line.startsWith("WPNOTIFICATION")) { }
            assertTrue(line.startsWith("OK: extcmd_test version: " + PhoneCore.version), line);
            s.getOutputStream().write("API_GetVersion\r\n".getBytes());
            while ((line = in.readLine()).length() < 1 || line.startsWith("WPNOTIFICATION")) { }
            assertEquals(phone.API_GetVersion(), line);
        } finally {
            phone.wpapi.stop();
        }
    }

    @Test
    void addLogGoesToTheLog() {
        QuariVia phone = start("loglevel=3");
        assertTrue(phone.API_AddLog(1, "hello log"));
        assertTrue(phone.common.logBuffer.toString().contains("hello log"));
        // An empty message is refused.
        assertFalse(phone.API_AddLog(1, ""));
    }
}
