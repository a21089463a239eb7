/*
 * Builds a questionnaire and a vote module on their editor screens and places both on one
 * published page. Three visitors then use that page, and the results screens are checked as the
 * site administrator. Each visitor is a fresh browser with its own cookies, so a vote stays with
 * the browser that cast it. Fields on the site page are named m, the module id, an underscore and
 * the field name, so each module's id is read from the per-site tables once the module is saved.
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
 * A questionnaire and a vote built on their screens and placed on a page: visitors fill in the
 * questionnaire and vote, a browser that has voted is shown the results in place of the vote, and
 * the results screens count the answers and votes.
 */
public class VotingIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("voting");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void answersAndVotesCounted() throws Exception {
        Browser admin = cms.siteAdmin("vera", "vera-pw");
        // The site that siteAdmin made for localhost; its id prefixes the module, page and answer
        // tables.
        String site = cms.queryString("select ID from site where url = 'localhost'");
        admin.get("/jsp/createmodule.do?type=questionnaire");
        admin.post("/jsp/previewquestionnairebanner.do", "name", "Survey", "heading", "", "buttontext", "Send",
            "mode", "builder");
        admin.get("/jsp/ques_ifr_htmlelements.jsp");
        // The test later posts this field as m, the id and _Your name, and the results list it as
        // Your name.
        admin.post("/jsp/savenewhtmlelement.do", "newelementtype", "textfield", "inscription", "Your name",
            "value", "", "maxlength", "40", "class_textfield", "");
        // The options come one per line, so Red and Green are two choices.
        admin.post("/jsp/savenewhtmlelement.do", "newelementtype", "popupmenu", "inscription", "Colour",
            "class_popupmenu", "", "optionsoflist", "Red\nGreen");
        admin.get("/jsp/deletehtmlelement.do?id=2");
        admin.post("/jsp/savemoduleconfiguration.do", "name", "Survey", "heading", "", "buttontext", "Send");
        String survey = cms.queryString("select ID from _" + site + "_module where type = 'questionnaire'");

        admin.get("/jsp/createmodule.do?type=voting");
        // Every step of the vote editor posts to this one path and differs by mode; the steps
        // build on each other until mode save stores the module.
        String v = "/jsp/moduleVotingPreview.do";
        assertTrue(admin.post(v, "name", "Poll", "selectview", "2", "button_name", "Vote", "href_name", "All",
            "mode", "edit").body.contains("iframe"));
        admin.post(v, "mode", "addquery", "name", "Fruit", "query", "Which fruit?");
        // qid 0 addresses the question just added, as the listing of its answers containing Pear
        // shows.
        admin.post(v, "mode", "addansw", "qid", "0", "name", "Apple");
        admin.post(v, "mode", "addansw", "qid", "0", "name", "Pear");
        assertTrue(admin.post(v, "mode", "listansw", "qid", "0").body.contains("Pear"));
        admin.post(v, "mode", "ok", "pChoice", "false", "pChoiceName", "");
        admin.post(v, "name", "Poll", "selectview", "2", "button_name", "Vote", "href_name", "All", "mode", "save");
        String poll = cms.queryString("select ID from _" + site + "_module where type = 'voting'");
        // The answer ids that the vote form posts are found by name once the module is saved.
        String apple = cms.queryString("select answid from _" + site + "_votinganswers where name = 'Apple'");
        String pear = cms.queryString("select answid from _" + site + "_votinganswers where name = 'Pear'");

        cms.publishedPage(admin, "poll", "<html><body><!-- module id=\"" + survey + "\" --><!-- module id=\""
            + poll + "\" --></body></html>");
        // The questionnaire is sent through redirect.do with site, page and language in the query
        // string, while votes are posted straight to /en/poll.
        String q = "/en/redirect.do?sid=" + site + "&pid=" + cms.queryString("select ID from _" + site
            + "_page where name = 'poll'") + "&language=en&m" + survey + "_questionnaire=off";
        String vote = "m" + poll + "_answid";
        // Each row is a visitor's name, colour and answer id; both vote Apple.
        for (String[] visit : new String[][] {{"Ann", "Red", apple}, {"Bob", "Green", apple}}) {
            Browser visitor = cms.newBrowser();
            assertTrue(visitor.get("/en/poll").body.contains("Which fruit?"));
            visitor.post(q, "m" + survey + "_Your name", visit[0], "m" + survey + "_Colour", visit[1]);
            Page voted = visitor.post("/en/poll", "m" + poll + "_voteid", "1", vote, visit[2]);
            // After one vote Apple has 1 of 1 and after two it has 2 of 2, both 100%.
            assertTrue(voted.body, voted.body.contains("100%") || voted.body.contains("50%"));
        }
        Browser cora = cms.newBrowser();
        // cora votes Pear without filling in the questionnaire, so three votes are cast but only
        // two questionnaires.
        cora.post("/en/poll", "m" + poll + "_voteid", "1", vote, pear);
        Page again = cora.get("/en/poll");
        // A later visit from the same browser gets the results and no radio buttons; Pear has 1 of
        // 3 votes, shown as 33%.
        assertTrue(again.body, again.body.contains("33%") && !again.body.contains("type=\"radio\""));

        Page answers = admin.get("/jsp/visualizingmoduledata.do?mid=" + survey);
        // Ann and Bob filled in the questionnaire and cora did not, so the count is 2.
        assertTrue(answers.body, answers.body.contains("Questionnaires filled in: 2")
            && answers.body.contains("Colour: Green") && answers.body.contains("Your name: Ann"));
        assertTrue(admin.get("/jsp/visualizingmoduledata.do?mid=" + poll).body.contains("Fruit"));
        Page votes = admin.get("/jsp/moduleVotingDataTable.do?mid=" + poll + "&voteid=1");
        // Apple has 2 of 3 votes, 66.67%, shown as 66% with the fraction cut off rather than
        // rounded.
        assertTrue(votes.body, votes.body.contains("&nbsp;Apple</td>") && votes.body.contains("66%"));
        // The answers column holds the count itself: 1 for Pear.
        assertEquals(1, cms.queryLong("select answers from _" + site + "_votinganswers where name = 'Pear'"));
        // the results screens, shown more often than the pool holds connections, still answer
        for (int i = 0; i < 20; i++) {
            assertTrue(admin.get("/jsp/visualizingmoduledata.do?mid=" + survey).body.contains("Your name: Ann"));
            assertTrue(admin.get("/jsp/visualizingmoduledata.do?mid=" + poll).body.contains("Fruit"));
            // Each round expects the same text as the checks above, so a screen that stops
            // answering fails in the round where it happens.
            assertTrue(admin.get("/jsp/moduleVotingDataTable.do?mid=" + poll + "&voteid=1").body.contains("66%"));
        }
    }
}
