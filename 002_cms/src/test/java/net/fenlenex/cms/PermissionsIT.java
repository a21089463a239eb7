/*
 * Integration test of rights on one section, run as the site administrator sam. Alice, in the
 * Editors group, gets her rights through the group; bob gets a direct grant. Each grant follows
 * the same order: pick from the list of those not yet granted, post the rights on the entry, then
 * commit. Signing in alice and bob after the grants shows edit access allowed, then refused once
 * the rights are cut or removed. Finally the action log records bob's grant.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;

/**
 * Rights on a section: a user and a group granted from the lists of those not yet granted, their
 * rights changed and removed; users signed in afterwards may edit the section only while the rights
 * allow it, and no one changes rights without that right. The rights are reached from the
 * section's screen.
 */
public class PermissionsIT {

    /**
     * One server for the class; up starts it and down stops it.
     */
    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("permissions");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void rightsOnASection() throws Exception {
        Browser sam = cms.siteAdmin("sam", "sam-pw");
        cms.newUser(sam, "5", "alice", "alice-pw", "Alice", "Brown");
        cms.newUser(sam, "7", "bob", "bob-pw", "Bob", "Carter");
        String alice = cms.queryString("select ID from users where login = 'alice'");
        String bob = cms.queryString("select ID from users where login = 'bob'");
        // Bob's user-wide rights are kept to check that a grant on a section leaves them
        // unchanged.
        String bobRights = cms.queryString("select rightEnabled from users where ID = ?", bob);
        String editors = cms.newGroup(sam, "Editors");
        sam.get("/jsp/addusertogroup.do?number=" + editors + "&pid=" + alice);
        // The group's own rights are posted with field "4" set, and the rights column later reads
        // 4.
        sam.post("/jsp/changegrouprights.do", "gid", editors, "4", "1");
        String site = cms.queryString("select ID from site");
        sam.get("/jsp/sections.do");
        sam.get("/jsp/tree.do");
        sam.get("/jsp/newsection.do");
        sam.post("/jsp/changesectionattr.do", "name", "News", "link1", "news", "zindex", "0", "publicity", "1",
            "admin", cms.queryString("select ID from users where login = 'sam'"));
        String news = cms.queryString("select ID from _" + site + "_section where name = 'News'");

        // The permission screen is reached through the link on the section's own screen, not by a
        // typed address.
        Matcher link = Pattern.compile("href=\"(datapermission\\.do[^\"]*)\"")
            .matcher(sam.get("/jsp/editsectionattr.do?sid=" + news).body);
        assertTrue(link.find());
        assertTrue(sam.get("/jsp/" + link.group(1)).body.contains("adddatarightuser.do?did=" + news + "&"));
        sam.get("/jsp/adddatarightuser.do?fromrights=1&did=" + news);
        // bob is first offered among users not yet granted, then leaves that list once added.
        assertTrue(sam.get("/jsp/adduserlisttodata.do?did=" + news).body.contains(">bob<"));
        sam.get("/jsp/adddatarightuser.do?did=" + news + "&pid=" + bob);
        assertFalse(sam.get("/jsp/adduserlisttodata.do?did=" + news).body.contains(">bob<"));
        assertTrue(sam.get("/jsp/datauserpermission_list.do").body.contains(">bob<"));
        // Entry id 0 is posted here with change=1 and two flags set, then committed by the next
        // post.
        sam.post("/jsp/datauserpermission_rights.do", "id", "0", "change", "1", "e4194304", "1", "e1048576", "1");
        sam.post("/jsp/changedatauserpermission.do");
        String rights = "select rightEnabled from _" + site + "_user_data_right where dataID = ? and userID = ?";
        // The two flags add up: 4194304 + 1048576 = 5242880.
        assertEquals("5242880", cms.queryString(rights, news, bob));
        assertEquals(bobRights, cms.queryString("select rightEnabled from users where ID = ?", bob));

        sam.get("/jsp/datagrouppermission.do");
        sam.get("/jsp/adddatarightgroup.do?fromrights=1&did=" + news);
        assertTrue(sam.get("/jsp/addgroupslist.do?did=" + news).body.contains(">Editors<"));
        sam.get("/jsp/adddatarightgroup.do?did=" + news + "&pid=" + editors);
        assertFalse(sam.get("/jsp/addgroupslist.do?did=" + news).body.contains(">Editors<"));
        sam.post("/jsp/datagrouppermission_rights.do", "id", "0", "change", "1", "e4194304", "1", "e1048576", "1");
        sam.post("/jsp/changedatagrouppermission.do");
        String groupRights = "select rights from _" + site + "_group_data_right where dataID = ? and groupID = ?";
        // The group's row holds the same sum, 5242880, as bob's.
        assertEquals("5242880", cms.queryString(groupRights, news, editors));
        sam.post("/jsp/changegrouprights.do", "gid", editors, "4", "1");
        // Posting the group's own rights again leaves them at 4.
        assertEquals("4", cms.queryString("select rights from _" + site + "_group_of_user where ID = ?", editors));

        Browser a = cms.newBrowser();
        a.login("alice", "alice-pw");
        assertTrue(a.get("/jsp/editsectionattr.do?sid=" + news).body.contains("value=\"News\""));
        // The group grant lets alice edit the section but not change its rights.
        assertTrue(a.get("/jsp/datapermission.do?kind=section&pid=" + news).body
            .contains("You have no right to change the rights of this item."));
        Browser b = cms.newBrowser();
        b.login("bob", "bob-pw");
        assertTrue(b.get("/jsp/editsectionattr.do?sid=" + news).body.contains("value=\"News\""));

        sam.get("/jsp/datapermission.do?kind=section&pid=" + news);
        sam.get("/jsp/datagrouppermission.do");
        sam.post("/jsp/datagrouppermission_rights.do", "id", "0", "change", "1", "e4194304", "1");
        sam.post("/jsp/changedatagrouppermission.do");
        // With only the first flag left, the group's rights drop to 4194304.
        assertEquals("4194304", cms.queryString(groupRights, news, editors));
        sam.get("/jsp/deletedatarightuser.do?did=" + news + "&pid=" + bob);
        assertFalse(sam.get("/jsp/datauserpermission_list.do").body.contains(">bob<"));
        // Deleting bob's grant removes his row, so the query returns null.
        assertEquals(null, cms.queryString(rights, news, bob));

        String refused = a.get("/jsp/editsectionattr.do?sid=" + news).body;
        // Alice and bob are refused with different messages.
        assertTrue(refused, refused.contains("You have no right to edit this page."));
        refused = b.get("/jsp/editsectionattr.do?sid=" + news).body;
        assertTrue(refused, refused.contains("You have no right to do this."));

        // Polls up to 50 times, 100 ms apart (about 5 seconds), for a history row with eventId 6
        // before the log is read.
        for (int i = 0; i < 50 && cms.queryLong("select count(*) from history where eventId = 6") < 1; i++) {
            Thread.sleep(100);
        }
        sam.get("/jsp/actionlog.do");
        String log = sam.get("/jsp/actionloglist.do").body;
        // The log lists bob's grant by his full name and login, and the section's name.
        assertTrue(log, log.contains("Bob Carter (bob) was given rights on section News"));
    }
}
