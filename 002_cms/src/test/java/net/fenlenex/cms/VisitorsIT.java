/*
 * Drives the visitor screens of one site as its administrator, sam, and checks the results in the
 * per-site tables. A protected area is also tested with plain HTTP requests that carry Basic
 * credentials. The helpers group and visitor open the screens that lead to a form, fill it in and
 * commit it. Ids are then read back from the database by name or login. All tests share one
 * database, so each uses names and logins of its own.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The visitors of a site, as its administrator manages them: groups and visitors (a login that is
 * taken), membership, a protected section as a site area that a group is given; on the site a page
 * of that area asks for a sign-in and shows itself only to a visitor of the group.
 */
public class VisitorsIT {

    private static WebTestSupport cms;
    private static Browser sam;
    private static String site;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("visitors");
        sam = cms.siteAdmin("sam", "sam-pw");
        // The only site of this database; its id prefixes tables such as _ID_visitors and
        // _ID_section.
        site = cms.queryString("select ID from site");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    /**
     * Opens the list and the edit screen before committing; gid 0 asks for a new group. The id is
     * read back with the name as a bound parameter; for a name that already exists this gives the
     * first matching row.
     */
    private static String group(String name) throws Exception {
        sam.get("/jsp/visitorsgroups.do");
        sam.get("/jsp/editvisitorsgroups.do");
        sam.post("/jsp/commitvisitorsgroup.do", "gid", "0", "name", name, "notes", name + " of the club");
        return cms.queryString("select id from _" + site + "_visitorsGroup where name = ?", name);
    }

    /**
     * gid 0 makes a new visitor; any other value goes to both screens as gid and names the visitor
     * being edited, as editAndDeleteVisitor does with carl's id. The password is always the login
     * plus -pw, which visit relies on; the page after the commit is returned so callers can look
     * for the duplicate-login message.
     */
    private static Page visitor(String gid, String login, String first) throws Exception {
        sam.get("/jsp/editvisitors.do" + (gid.equals("0") ? "" : "?gid=" + gid));
        return sam.post("/jsp/commitvisitors.do", "gid", gid, "login", login, "passwd", login + "-pw",
            "firstname", first, "middlename", "", "lastname", "Visitor", "gender", "0",
            "email", login + "@example.org", "enabled", "true");
    }

    /** The status of a page of the site, fetched with an HTTP sign-in (none when login is null). */
    private static int visit(String path, String login) throws Exception {
        // A new HttpClient with no cookie handler, so a call carries no session and is judged only
        // by its Authorization header; the default client follows no redirects, so the status is
        // the server's first answer.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(cms.base() + path));
        if (login != null) {
            // For anna the header carries Base64 of anna:anna-pw, the password that visitor set.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + login + "-pw").getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    public void deleteGroup() throws Exception {
        String former = group("Former");
        sam.get("/jsp/visitorsgroups.do?visitor_mode=list");
        // delete_us with the group id in mid removes it, so a count by its name must be zero.
        sam.post("/jsp/visitorsgroups.do", "visitor_mode", "delete_us", "mid", former);
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_visitorsGroup where name = 'Former'"));
    }

    @Test
    public void visitorsAndSiteAreas() throws Exception {
        String members = group("Members");
        String staff = group("Staff");
        assertTrue(sam.get("/jsp/visitorsgroups.do?visitor_mode=list").body.contains(">Staff</a>"));
        visitor("0", "anna", "Anna");
        visitor("0", "bob", "Bob");
        // A third commit with the login anna is refused, and the count of 2 below shows no row was
        // added for it.
        assertTrue(visitor("0", "anna", "Other").body.contains("A visitor with this login already exists."));
        String anna = cms.queryString("select id from _" + site + "_visitors where login = 'anna'");
        assertEquals(2, cms.queryLong("select count(*) from _" + site + "_visitors"));

        // The membership screen is opened with anna's id passed as gid.
        sam.get("/jsp/visitormembership.do?visitor_mode=group&gid=" + anna);
        // groupsin is given once per group, since post keeps repeated names; this first commit
        // puts anna in both Members and Staff.
        sam.post("/jsp/visitorchangemembership.do", "uid", anna, "mode", "user", "back", "visitors.do",
            "groupsin", members, "groupsin", staff);
        // The second commit lists only Members, so Staff is dropped; the back value with
        // selected=anna leads to the list2 link for anna.
        Page out = sam.post("/jsp/visitorchangemembership.do", "uid", anna, "mode", "user",
            "back", "visitors.do?selected=" + anna, "groupsin", members);
        assertTrue(out.body, out.body.contains("visitors.do?visitor_mode=list2&amp;id=" + anna));
        // queryString reads the first row only; with Staff removed, the Members row is the one
        // left.
        assertEquals(members, cms.queryString("select groupId from _" + site + "_visitorsOfGroup"));
        String inGroup = sam.get("/jsp/visitorsgroups.do?visitor_mode=list2&id=" + members).body;
        // bob was made but never added, so the Members list shows anna alone.
        assertTrue(inGroup, inGroup.contains(">anna<") && !inGroup.contains(">bob<"));

        sam.get("/jsp/sections.do");
        sam.get("/jsp/tree.do?id=" + site);
        sam.get("/jsp/newsection.do");
        // A section Club under the site, with the link club and sam as its administrator; its id
        // is read back by name.
        sam.post("/jsp/changesectionattr.do", "name", "Club", "link1", "club", "admin",
            cms.queryString("select ID from users where login = 'sam'"), "zindex", "1", "publicity", "1");
        String club = cms.queryString("select ID from _" + site + "_section where name = 'Club'");
        String page = cms.publishedPage(sam, "news", "<html><body><p>Club news</p></body></html>");
        sam.get("/jsp/copymove.do?pid=" + page);
        // move=1 moves the page published in the root into Club instead of copying it, which puts
        // it at /en/club/news.
        sam.post("/jsp/copydata.do", "pid", page, "destid", club, "move", "1");

        sam.get("/jsp/visitorsareas.do");
        // change marks the area protected, and the section's protected column then holds 1.
        sam.post("/jsp/visitorsareas.do", "visitor_mode", "change", "did", club);
        assertEquals(1, cms.queryLong("select protected from _" + site + "_section where ID = " + club));
        assertTrue(sam.post("/jsp/visitorsareas.do", "visitor_mode", "rights", "did", club).body
            .contains("Access to the site area: Club"));
        // Gives the Members group access to Club, with vid as g followed by its id; the answer is
        // the area's tree, where Members lists anna as gv plus her id, with her full name.
        String tree = sam.get("/jsp/visitorsareas.do?visitor_mode=add_visitor&vid=g" + members + "&did=" + club
            + "&areaId=" + club).body;
        assertTrue(tree, tree.contains("['g" + members + "', 'Members', 12, 0, '', 1, ['gv" + anna + "', 'Anna Visitor'"));
        assertTrue(sam.get("/jsp/visitorsgroups.do?visitor_mode=regions&id=" + members).body.contains("<td>Club</td>"));

        // Without credentials the page asks for a sign-in with 401; anna, in Members, gets 200,
        // and bob, outside the group, still gets 401.
        assertEquals(401, visit("/en/club/news", null));
        assertEquals(200, visit("/en/club/news", "anna"));
        assertEquals(401, visit("/en/club/news", "bob"));
    }

    @Test
    public void editAndDeleteVisitor() throws Exception {
        Page created = visitor("0", "carl", "Carl");
        assertFalse(created.body, created.body.contains("already exists"));
        String carl = cms.queryString("select id from _" + site + "_visitors where login = 'carl'");
        // Editing carl with his own id as gid and his same login is not taken for a duplicate, and
        // his first name becomes Carlos.
        assertFalse(visitor(carl, "carl", "Carlos").body.contains("already exists"));
        assertEquals("Carlos", cms.queryString("select fname from _" + site + "_visitors where id = " + carl));
        // Guests is made once by the helper, so a second commit under that name is refused.
        group("Guests");
        sam.get("/jsp/editvisitorsgroups.do");
        assertTrue(sam.post("/jsp/commitvisitorsgroup.do", "gid", "0", "name", "Guests", "notes", "").body
            .contains("A group with this name already exists."));
        // Visitors are deleted like groups, with delete_us and the id in mid, but on the visitors
        // screen.
        sam.post("/jsp/visitors.do", "visitor_mode", "delete_us", "mid", carl);
        assertEquals(0, cms.queryLong("select count(*) from _" + site + "_visitors where login = 'carl'"));
    }
}
