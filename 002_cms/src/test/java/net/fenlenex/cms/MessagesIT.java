/*
 * Checks, through separate browser sessions on a shared instance, that a user can edit their own
 * profile and that messages travel between users. The administrator creates two users and a group.
 * One user changes the profile and signs in again with the new password. The administrator then
 * sends two messages that the other user reads, sorts and deletes, and finds them in the outbox.
 * Row counts and message ids are read from the per-site inbox table to check unread state and to
 * address a single message.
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
 * A user's own profile, kept after signing in again, and the messages of a site: written to a user
 * and to the members of a group, unread in the inbox until read, in the sender's outbox, sorted,
 * deleted.
 */
public class MessagesIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("messages");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void profileAndMessages() throws Exception {
        Browser sam = cms.siteAdmin("sam", "sam-pw");
        cms.newUser(sam, "5", "alice", "alice-pw", "Alice", "Brown");
        cms.newUser(sam, "7", "bob", "bob-pw", "Bob", "Carter");
        String site = cms.queryString("select ID from site");

        Browser bob = cms.newBrowser();
        bob.login("bob", "bob-pw");
        assertTrue(bob.get("/jsp/profile.do").body.contains("name=\"password\""));
        // Name/value pairs; index 3 is the first name's value, left empty first so that the form
        // must reject it.
        String[] profile = {"password", "bob-new", "firstname", "", "lastname", "Carter", "gender", "true",
            "email", "robert@example.org", "dep", "News", "language", "en", "skin", "default"};
        Page empty = bob.post("/jsp/commitprofile.do", profile);
        assertTrue(empty.body, empty.body.contains("Enter a first name."));
        // Fills the first name the previous post was refused for.
        profile[3] = "Robert";
        bob.post("/jsp/commitprofile.do", profile);
        bob.logout();
        // Signing in with the new password must work, and the header must show the changed name.
        assertTrue(bob.login("bob", "bob-new").body.contains("(Robert Carter"));
        assertTrue(bob.get("/jsp/profile.do").body.contains("value=\"robert@example.org\""));

        String alice = cms.queryString("select ID from users where login = 'alice'");
        String editors = cms.newGroup(sam, "Editors");
        // Only the first user joins the group, so the member list must not show the second user's
        // name.
        sam.get("/jsp/addusertogroup.do?number=" + editors + "&pid=" + alice);
        sam.get("/jsp/messages.do");
        assertTrue(sam.get("/jsp/createmessage.do").body.contains(">Editors<"));
        String members = sam.get("/jsp/addresseeslist.do?id=" + editors).body;
        assertTrue(members, members.contains("value=\"" + alice + "\"") && !members.contains("Robert"));
        // Both messages go to the same addressee; the newline in the text is checked later as
        // <br>.
        sam.post("/jsp/sendmessage.do", "ad", alice, "theme", "Hello Alice", "messagetext", "Line one\nLine two");
        sam.post("/jsp/sendmessage.do", "ad", alice, "theme", "Editors meet", "messagetext", "At ten");
        // Two rows in the site's inbox, both still unread.
        assertEquals(2, cms.queryLong("select count(*) from _" + site + "_inbox where read_sign = 0"));

        Browser a = cms.newBrowser();
        a.login("alice", "alice-pw");
        String inbox = a.get("/jsp/messagelist.do").body;
        assertTrue(inbox, inbox.contains("Messages: 2, unread: 2"));
        String id = cms.queryString("select ID from _" + site + "_inbox where subject = 'Hello Alice'");
        assertTrue(a.get("/jsp/messagetext.do?id=" + id).body.contains("Line one<br>Line two"));
        // Opening one message leaves one unread.
        assertTrue(a.get("/jsp/messagelist.do").body.contains("unread: 1"));
        // Requesting the same column twice flips the direction: the first response puts "Editors
        // meet" first, the second puts "Hello Alice" first.
        String asc = a.get("/jsp/changemessagesortdir.do?col=2").body;
        String desc = a.get("/jsp/changemessagesortdir.do?col=2").body;
        assertTrue(asc.indexOf("Editors meet") < asc.indexOf("Hello Alice")
            && desc.indexOf("Hello Alice") < desc.indexOf("Editors meet"));
        // Deleting by id leaves one message in the list.
        assertTrue(a.post("/jsp/deletemessage.do", "id", id).body.contains("Messages: 1"));

        // Switching to the outbox first makes the message list show sent messages with the
        // recipient's full name.
        sam.get("/jsp/outmessages.do");
        String sent = sam.get("/jsp/messagelist.do").body;
        assertTrue(sent, sent.contains("Hello Alice") && sent.contains("Alice Brown"));
    }
}
