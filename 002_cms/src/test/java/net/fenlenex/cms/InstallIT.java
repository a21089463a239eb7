/*
 * Walks one browser through installing on an empty database and signing in, then checks the
 * one-session rule with a second browser. Each step is checked by a form field or message on the
 * next page and, after installation, by the tables and the m1system values.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * Install the system and sign in: welcome, licence, installation form (once with the port left
 * empty), login with a wrong and the right password, info, a second session of the same user,
 * logout.
 */
public class InstallIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.start("install");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void installSignInAndOut() throws Exception {
        Browser browser = cms.browser();
        assertTrue(browser.get("/jsp/backoffice").body.contains("<option value=\"en\">en</option>"));
        assertTrue(browser.get("/jsp/backoffice?language=en").body.contains("name=\"license\""));
        Page form = browser.post("/jsp/commitinstall.do", "license", WebTestSupport.LICENCE);
        assertTrue(form.body, form.body.contains("name=\"db_name\""));

        String[] fields = cms.installForm();
        // fields holds name/value pairs. Blanking index 3, the port value, makes the form fail and
        // creates no tables.
        fields[3] = "";
        Page refused = browser.post("/jsp/commitinstall.do", fields);
        assertTrue(refused.body, refused.body.contains("The database port must be a number."));
        assertEquals(0, cms.query("show tables").size());

        Page login = browser.post("/jsp/commitinstall.do", cms.installForm());
        assertTrue(login.body, login.body.contains("name=\"_passwd\""));
        // The user with an ID above 0 is the admin from the form, and the database version and the
        // test SMTP port are written to m1system.
        assertEquals(WebTestSupport.ADMIN, cms.queryString("select login from users where ID > 0"));
        assertEquals("700", cms.queryString("select dbversion from m1system"));
        assertEquals(String.valueOf(cms.smtpPort()), cms.queryString("select smtpport from m1system"));

        Page wrong = browser.post("/jsp/login.do", "_login", WebTestSupport.ADMIN, "_passwd", "wrong");
        assertTrue(wrong.body, wrong.body.contains("Invalid login or password"));
        Page start = browser.post("/jsp/login.do", "_login", WebTestSupport.ADMIN, "_passwd", WebTestSupport.ADMIN_PASSWORD);
        assertTrue(start.body, start.body.contains("<h1>Sites</h1>") && start.body.contains("logout.do"));

        // The info page shows the Personal edition and database version 700.
        Page info = browser.get("/jsp/info.do");
        assertTrue(info.body, info.body.contains("<td>Personal</td>") && info.body.contains("<td>700</td>"));

        Browser second = cms.newBrowser();
        // While the first browser is signed in, the same login from a second browser is refused;
        // after logout it succeeds.
        assertTrue(second.login(WebTestSupport.ADMIN, WebTestSupport.ADMIN_PASSWORD).body
            .contains("This user is already signed in."));
        assertTrue(browser.logout().body.contains("name=\"_passwd\""));
        assertTrue(second.login(WebTestSupport.ADMIN, WebTestSupport.ADMIN_PASSWORD).body.contains("<h1>Sites</h1>"));
    }
}
