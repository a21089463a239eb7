/*
 * Checks the rules behind the user screens over HTTP: the licence's user limit, that a refused
 * edit is not stored by a later save, and that the screens need both a sign-in and the users
 * right. up() makes the site administrator and two more users, which the tests share. The licence
 * test deletes and makes bob again, so the others still find him.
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
 * The rules the users screens rest on: the licence's number of users of a site, a refused edit
 * that is left is not saved later, the screens of the users need the right to them.
 */
public class UsersRulesIT {

    private static WebTestSupport cms;
    private static Browser sam;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("usersrules");
        // The site administrator's browser is shared and stays signed in for all tests.
        sam = cms.siteAdmin("sam", "sam-pw");
        cms.newUser(sam, "5", "alice", "alice-pw", "Alice", "Brown");
        cms.newUser(sam, "7", "bob", "bob-pw", "Bob", "Carter");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void licenceAllowsThreeUsersASite() throws Exception {
        sam.get("/jsp/users.do");
        // With the users made in up(), the new user screen returns the users list with the licence
        // message instead of the form.
        Page full = sam.get("/jsp/newuser.do");
        assertTrue(full.body, full.body.contains("Your licence does not allow more users.")
            && full.body.contains("<h1>Users</h1>"));
        sam.get("/jsp/users.do");
        sam.post("/jsp/deleteuser.do", "uid", cms.queryString("select ID from users where login = 'bob'"));
        // After one user is deleted, the form with its password field appears again.
        assertTrue(sam.get("/jsp/newuser.do").body.contains("name=\"passwd\""));
        sam.get("/jsp/users.do");
        // Bob is made again so the other tests find him whatever order they run in.
        cms.newUser(sam, "7", "bob", "bob-pw", "Bob", "Carter");
    }

    @Test
    public void refusedEditIsNotSavedLater() throws Exception {
        String alice = cms.queryString("select ID from users where login = 'alice'");
        sam.get("/jsp/usermainoptions.do?uid=" + alice);
        // An empty first name is refused before the taken login bob comes into question.
        assertTrue(sam.upload("/jsp/commituser.do?mark=main", "photo", "", new byte[0], "role", "5", "login", "bob",
            "passwd", "alice-pw", "firstname", "", "lastname", "Brown", "email", "alice@example.org")
            .body.contains("Enter a first name."));
        sam.get("/jsp/users.do");
        sam.get("/jsp/userrights.do?uid=" + alice);
        // Saving rights after leaving the refused form must not store its login or first name, so
        // both keep their old values.
        sam.post("/jsp/changeuserrights.do", "uid", alice, "e16777216", "1");
        assertEquals("alice Alice", cms.queryString("select concat(login, ' ', firstname) from users where ID = ?", alice));
    }

    @Test
    public void usersScreensNeedTheRight() throws Exception {
        Browser bob = cms.newBrowser();
        bob.login("bob", "bob-pw");
        // Bob signs in but lacks the users right, so both screens answer with the refusal.
        assertTrue(bob.get("/jsp/users.do").body.contains("You have no right to do this."));
        assertTrue(bob.get("/jsp/guests.do").body.contains("You have no right to do this."));
        bob.logout();
    }

    @Test
    public void usersScreensNeedASignIn() throws Exception {
        // A new browser that never signed in gets the same refusal.
        assertTrue(cms.newBrowser().get("/jsp/users.do").body.contains("You have no right to do this."));
    }
}
