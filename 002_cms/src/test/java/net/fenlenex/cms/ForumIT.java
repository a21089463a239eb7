/*
 * Checks, on a server installed with the Personal edition, that the forum2 module type is neither
 * offered nor creatable, while feedback and subscribe2 stay in the type list.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The forum is a module of the editions above Personal: the Personal edition offers it in no list
 * of module types and refuses to create it.
 */
public class ForumIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("forum");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void forumNotInThePersonalEdition() throws Exception {
        Browser admin = cms.siteAdmin("fay", "fay-pw");
        admin.get("/jsp/modules.do");
        Page types = admin.get("/jsp/editmodule.do");
        assertTrue(types.body, types.body.contains("value=\"feedback\"") && types.body.contains("value=\"subscribe2\""));
        assertFalse(types.body, types.body.contains("value=\"forum2\""));
        // Creating forum2 through its URL is refused with the could-not-be-created message.
        assertTrue(admin.get("/jsp/createmodule.do?type=forum2").body.contains("The module could not be created."));
        // An empty module table for the localhost site shows that the refused request stored no
        // module.
        assertEquals(0, cms.queryLong("select count(*) from _" + cms.queryString("select ID from site where url = 'localhost'")
            + "_module"));
    }
}
