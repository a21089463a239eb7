/*
 * Drives a site administrator's user and group screens over HTTP, checking replies and stored
 * rows. Users are made with main and advanced options and photos, a taken login is refused, and
 * the list is sorted and filtered. Rights are set by bit fields, groups are made, given rights and
 * members, renamed and deleted. Separate browsers then sign in to check menus and the guests list.
 * The steps share users and groups and run in one test, since each depends on what the ones before
 * left.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * Users and groups of a site, as its administrator manages them: two users with main and advanced
 * options and a photo, a login that is taken, the list sorted and filtered, rights, groups with
 * rights and members, membership, the guests list, sign-in with the menus the rights allow,
 * deleting a group and a user.
 */
public class UsersIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("users");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Encodes a blank 4 by 4 JPEG used as a photo upload.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void usersAndGroups() throws Exception {
        Browser sam = cms.siteAdmin("sam", "sam-pw");
        sam.get("/jsp/users.do");
        sam.get("/jsp/newuser.do");
        // The main options go to the advanced options screen, which answers with its own form (the
        // dep field); the user is stored only by the commit below.
        Page advanced = sam.upload("/jsp/useradvancedoptions.do", "photo", "a.jpg", jpeg(), "role", "5",
            "login", "alice", "passwd", "alice-pw", "firstname", "Alice", "lastname", "Brown", "gender", "false",
            "email", "alice@example.org", "termfrom", "Jan 5, 2024", "enable", "true");
        assertTrue(advanced.body, advanced.body.contains("name=\"dep\""));
        assertTrue(sam.post("/jsp/commituser.do", "mark", "advanced", "position", "Editor in chief", "dep", "News")
            .body.contains("<h1>Users</h1>"));
        sam.get("/jsp/newuser.do");
        // The second user is committed from the main options directly, with no advanced step.
        sam.upload("/jsp/commituser.do?mark=main", "photo", "b.jpg", jpeg(), "role", "7", "login", "bob",
            "passwd", "bob-pw", "firstname", "Bob", "lastname", "Carter", "gender", "true",
            "email", "bob@example.org", "enable", "true");
        String alice = cms.queryString("select ID from users where login = 'alice'");
        String bob = cms.queryString("select ID from users where login = 'bob'");
        assertEquals("Editor in chief", cms.queryString("select position from users where ID = ?", alice));
        // The photo column holds a positive ID once a photo was uploaded.
        assertTrue(cms.queryLong("select photo from users where ID = ?", bob) > 0);

        sam.get("/jsp/usermainoptions.do?uid=" + alice);
        // Alice's main options are saved with the login bob and an empty photo; the taken login is
        // refused and only one bob remains.
        Page taken = sam.upload("/jsp/commituser.do?mark=main", "photo", "", new byte[0], "role", "5",
            "login", "bob", "passwd", "alice-pw", "firstname", "Alice", "lastname", "Brown",
            "email", "alice@example.org", "enable", "true");
        assertTrue(taken.body, taken.body.contains("A user with this login already exists."));
        sam.get("/jsp/users.do");
        assertEquals(1, cms.queryLong("select count(*) from users where login = 'bob'"));

        // The same column is requested twice; the assertion expects the first request to sort up
        // and the second to sort down.
        String asc = sam.get("/jsp/filterusers.do?col=2").body;
        String desc = sam.get("/jsp/filterusers.do?col=2").body;
        assertTrue(asc, asc.indexOf(">alice<") < asc.indexOf(">bob<") && desc.indexOf(">bob<") < desc.indexOf(">alice<"));
        // b* matches bob and not alice; the other filters are left at 0 and -1.
        String filtered = sam.post("/jsp/filterusers.do", "loginfilter", "b*", "namefilter", "", "rolefilter", "0",
            "enablefilter", "-1", "onlinefilter", "-1").body;
        assertTrue(filtered, filtered.contains(">bob<") && !filtered.contains(">alice<"));

        sam.get("/jsp/userrights.do?uid=" + alice);
        // Each right is posted as e<bit>=1. The query masks rightEnabled with these bits and 32,
        // and the result must be their sum 17432576, so those three bits are set and bit 32 is
        // clear.
        sam.post("/jsp/changeuserrights.do", "uid", alice, "e16777216", "1", "e131072", "1", "e524288", "1");
        assertEquals(16777216L + 131072L + 524288L,
            cms.queryLong("select rightEnabled & (16777216 + 131072 + 524288 + 32) from users where ID = ?", alice));

        String editors = cms.newGroup(sam, "Editors");
        String authors = cms.newGroup(sam, "Authors");
        // Field 4 posted as 1 stores rights 4 for the group.
        sam.post("/jsp/changegrouprights.do", "gid", editors, "4", "1");
        assertEquals(4, cms.queryLong("select rights from _" + site() + "_group_of_user where ID = ?", editors));
        sam.get("/jsp/addusertogroup.do?number=" + editors + "&pid=" + alice);
        sam.get("/jsp/addusertogroup.do?number=" + editors + "&pid=" + bob);
        assertTrue(sam.get("/jsp/groupuserslist.do?gid=" + editors).body.contains(">bob<"));
        // Removing a member answers with the group's member list, which must keep alice and lose
        // bob.
        String members = sam.get("/jsp/deleteuserfromgroup.do?number=" + editors + "&pid=" + bob).body;
        assertTrue(members, members.contains(">alice<") && !members.contains(">bob<"));
        assertTrue(sam.get("/jsp/membership.do?uid=" + alice).body
            .contains("value=\"" + editors + "\" checked"));
        // The membership form puts bob into Authors; the check goes through that group's member
        // list.
        sam.post("/jsp/changemembership.do", "uid", bob, "back", "users.do", "groupsin", authors);
        assertTrue(sam.get("/jsp/groupuserslist.do?gid=" + authors).body.contains(">bob<"));

        Browser a = cms.newBrowser();
        String menu = a.login("alice", "alice-pw").body;
        // Alice's rights show the users and site menus after sign-in; bob, without those rights,
        // gets no users menu.
        assertTrue(menu, menu.contains("href=\"users.do\"") && menu.contains("href=\"site.do\""));
        Browser b = cms.newBrowser();
        assertFalse(b.login("bob", "bob-pw").body.contains("href=\"users.do\""));
        sam.get("/jsp/guests.do");
        String guests = sam.get("/jsp/guestslist.do").body;
        assertTrue(guests, guests.contains(">alice<") && guests.contains(">bob<"));
        // The guests list shows signed-in users, so bob leaves it after signing out.
        b.logout();
        assertFalse(sam.get("/jsp/guestslist.do").body.contains(">bob<"));

        sam.get("/jsp/editgroup.do?gid=" + editors);
        sam.post("/jsp/editgroup.do", "mark", "main", "name", "Editorial team", "notes", "");
        sam.get("/jsp/groups.do");
        sam.get("/jsp/deletegroup.do?pid=" + authors);
        // group_concat returns only Editorial team, so the rename was stored and Authors is gone.
        assertEquals("Editorial team", cms.queryString("select group_concat(name) from _" + site() + "_group_of_user"));
        sam.get("/jsp/users.do");
        sam.post("/jsp/deleteuser.do", "uid", bob);
        assertEquals(0, cms.queryLong("select count(*) from users where login = 'bob'"));

        String samId = cms.queryString("select ID from users where login = 'sam'");
        // The system administrator's browser saves the site administrator with a photo; the join
        // checks that the user's photo is a file of the site.
        cms.browser().get("/jsp/users.do");
        cms.browser().get("/jsp/usermainoptions.do?uid=" + samId);
        cms.browser().upload("/jsp/commituser.do?mark=main", "photo", "s.jpg", jpeg(), "role", "2", "login", "sam",
            "passwd", "sam-pw", "firstname", "Site", "lastname", "Admin", "gender", "true",
            "email", "sam@example.org", "enable", "true");
        assertEquals(1, cms.queryLong("select count(*) from _" + site() + "_file f join users u on u.photo = f.ID"
            + " where u.ID = ?", samId));
    }

    /**
     * Reads the ID from the site table with no filter, so the installation has one site.
     */
    static String site() throws Exception {
        return cms.queryString("select ID from site");
    }
}
