package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The rules the installation rests on: a refused database login and an SMTP server that doesn't
 * answer leave the system uninstalled; "drop and recreate" empties the
 * database once; a restart reads the written settings back and runs the update file of the build.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InstallRulesIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.start("installrules");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void a_refusedOptionsInstallNothing() throws Exception {
        Browser browser = cms.browser();
        browser.get("/jsp/backoffice?language=en");
        browser.post("/jsp/commitinstall.do", "license", WebTestSupport.LICENCE);
        String[] fields = cms.installForm();
        // Index 7 is the value of the database password.
        fields[7] = "wrong";
        assertTrue(browser.post("/jsp/commitinstall.do", fields).body
            .contains("Cannot connect to the database server with this user name and password."));
        fields = cms.installForm();
        int closed;
        // Port 0 binds any free port, and the socket closes on leaving the block, so nothing
        // listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        fields[13] = String.valueOf(closed);
        assertTrue(browser.post("/jsp/commitinstall.do", fields).body
            .contains("No SMTP server answers at 127.0.0.1:" + closed));
        assertEquals(0, cms.query("show tables").size());
        // The settings file is still written with an empty Code on its DataBase element.
        assertTrue(settings().contains("<DataBase Code=\"\">"));
    }

    @Test
    public void b_dropAndRecreateOnceThenRestart() throws Exception {
        try (Connection c = cms.connect()) {
            c.createStatement().execute("create table stray (id int)");
        }
        String[] fields = cms.installForm();
        // use_exist=true is appended as one more name/value pair. With it, the install drops the
        // stray table and creates one admin.
        String[] withDrop = new String[fields.length + 2];
        System.arraycopy(fields, 0, withDrop, 0, fields.length);
        withDrop[fields.length] = "use_exist";
        withDrop[fields.length + 1] = "true";
        assertTrue(cms.browser().post("/jsp/commitinstall.do", withDrop).body.contains("name=\"_passwd\""));
        assertEquals(0, cms.query("show tables like 'stray'").size());
        assertEquals(1, cms.queryLong("select count(*) from users where login = ?", WebTestSupport.ADMIN));

        try (Connection c = cms.connect()) {
            c.createStatement().execute("create table stray (id int)");
        }
        // A table created after installation survives the restart, so the drop happened only at
        // install time.
        cms.restart();
        Page login = cms.browser().get("/jsp/backoffice");
        assertTrue(login.body, login.body.contains("name=\"_passwd\""));
        assertEquals(1, cms.query("show tables like 'stray'").size());
        assertTrue(cms.browser().login(WebTestSupport.ADMIN, WebTestSupport.ADMIN_PASSWORD).body.contains("<h1>Sites</h1>"));
    }

    @Test
    public void c_updateFileOfTheBuildRunsOnRestart() throws Exception {
        try (Connection c = cms.connect()) {
            // Lowering the stored version to 699 and writing mySQL_700.xml into WEB-INF/update
            // makes the restart run that file's SQL. This creates the table "updated" and raises
            // the version back to 700.
            c.createStatement().execute("update m1system set dbversion = 699");
        }
        Path update = Files.createDirectories(cms.webRoot().resolve("WEB-INF/update")).resolve("mySQL_700.xml");
        Files.writeString(update, "<Update>\n  <SQL>\n    <![CDATA[CREATE TABLE updated (id INT\n      PRIMARY KEY)]]>\n  </SQL>\n</Update>\n");
        cms.restart();
        Page login = cms.browser().get("/jsp/backoffice");
        assertTrue(login.body, login.body.contains("name=\"_passwd\""));
        assertEquals(1, cms.query("show tables like 'updated'").size());
        assertEquals("700", cms.queryString("select dbversion from m1system"));
    }

    /**
     * Reads the settings file that the installation writes under WEB-INF/config.
     */
    private static String settings() throws Exception {
        return Files.readString(cms.webRoot().resolve("WEB-INF/config/settings.xml"));
    }
}
