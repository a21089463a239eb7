/*
 * Builds a small two-language site as the site admin, checks it from an anonymous browser, then
 * talks to the monitor servlet. Pages are created and published through the back office forms, and
 * German is added as a site, template and page language. The visitor's requests cover the index
 * redirect, paths, a followed link, redirect.do and the 404 page. The monitor exchange sends a map
 * of commands and reads back a map of answers.
 */
package net.fenlenex.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenlenex.cms.WebTestSupport.Browser;
import net.fenlenex.cms.WebTestSupport.Page;

/**
 * The site "localhost" as visitors see it: its index page, a page by its path, in its second
 * language and by the link of another page, redirect.do, a path without a page, the page view of the back office with its
 * browser check, and the monitor's commands.
 */
public class FrontOfficeIT {

    private static WebTestSupport cms;

    @BeforeClass
    public static void up() throws Exception {
        cms = WebTestSupport.startInstalled("frontoffice");
    }

    @AfterClass
    public static void down() throws Exception {
        cms.stop();
    }

    @Test
    public void frontOffice() throws Exception {
        Browser anna = cms.siteAdmin("anna", "anna-pw");
        String site = cms.queryString("select ID from site");
        // publishedPage returns the new page's id, which is used below as pid.
        String about = cms.publishedPage(anna, "about",
            "<html><body><p>About us</p><a href=\"/en/home\">Home page</a></body></html>");
        anna.get("/jsp/newpage.do");
        // The attributes are sent as a multipart upload with an empty image. The start date is
        // today in the English medium date format, and main is true, so this is the page the index
        // later leads to.
        anna.upload("/jsp/changepageattr.do?pid=0", "image", "", new byte[0], "name", "home", "link1", "home",
            "title", "Welcome", "section", site, "datefrom", java.text.DateFormat.getDateInstance(
            java.text.DateFormat.MEDIUM, java.util.Locale.ENGLISH).format(new java.util.Date()), "datetill", "", "publicity", "true", "main", "true",
            "zindex", "0", "summary", "");
        anna.post("/jsp/newpage.do", "pid", "0", "tid", cms.queryString("select ID from _" + site + "_template"),
            "ok", "Create page");
        String home = cms.queryString("select ID from _" + site + "_page where name = 'home'");
        // Publishing in English lets /en/ and the index serve this page.
        anna.get("/jsp/viewedit.do?pid=" + home + "&publish=1&language=en");

        anna.get("/jsp/sitelanguages.do");
        anna.post("/jsp/addsiterealization.do", "lang", "de");
        String tid = cms.queryString("select ID from _" + site + "_template");
        anna.get("/jsp/templates.do");
        anna.get("/jsp/templatelanguage.do?tid=" + tid);
        // A German version of the template is created and given its own body, which is what
        // /de/about shows.
        anna.get("/jsp/tlanguageparam.do?newtemplate=true&language=de");
        anna.post("/jsp/savetemplatelanguage.do", "language", "de", "create", "true", "notes", "", "status", "false");
        anna.post("/templateeditor", "data", "<html><body><p>Ueber uns</p></body></html>", "name", tid,
            "type", "template", "language", "de");
        anna.get("/jsp/pagelanguage.do?pid=" + about);
        anna.get("/jsp/newpagelanguage.do");
        anna.post("/jsp/changepagelanguageattr.do", "newpage", "true", "language", "", "slanguage", "de", "name",
            "about", "title", "Ueber", "datefrom", "", "datetill", "", "publicity", "true");
        anna.get("/jsp/viewedit.do?pid=" + about + "&publish=1&language=de");

        Browser visitor = cms.newBrowser();
        assertTrue(visitor.get("/de/about").body.contains("Ueber uns"));
        Page index = visitor.get("/");
        // The bare root ends at /en/ once the server's redirects have been followed.
        assertTrue(index.url, index.url.endsWith("/en/"));
        assertTrue(index.body, index.body.contains("<title>Welcome</title>"));
        Page page = visitor.get("/en/about");
        assertTrue(page.body, page.body.contains("About us"));
        // The href before "Home page" is cut out of the body with a (?s) regex and followed, which
        // reaches the home page through its link.
        assertTrue(visitor.get(page.body.replaceAll("(?s).*<a href=\"([^\"]*)\">Home page.*", "$1")).body
            .contains("<title>Welcome</title>"));
        assertTrue(visitor.get("/jsp/redirect.do?pid=" + about + "&sid=" + site).body.contains("About us"));
        Page missing = visitor.get("/en/no-such-page");
        assertEquals(404, missing.status);
        assertTrue(missing.body, missing.body.contains("Page not found"));
        assertEquals(200, visitor.get("/en/rsview").status);
        // A page id of 0 through redirect.do gives the same not-found page.
        assertTrue(visitor.get("/jsp/redirect.do?pid=0&sid=" + site).body.contains("Page not found"));

        Page view = anna.get("/jsp/viewpage.do?pid=" + about);
        // The back office view wraps the page with a call to the browser check, which answers with
        // a link to itself that carries an r parameter.
        assertTrue(view.body, view.body.contains("About us") && view.body.contains("/jsp/clientchecking"));
        assertTrue(visitor.get("/jsp/clientchecking").body.contains("/jsp/clientchecking?r="));

        // Keys name the monitor commands and values are their arguments; cmdGetLog gets a time
        // range from 0 to now, in milliseconds.
        Map commands = new HashMap();
        commands.put("licenseNumber", null);
        commands.put("cmdGetLog", new Long[] {0L, System.currentTimeMillis()});
        commands.put("fullDescriptionForUsersInSystem", null);
        Map answer = monitor(commands);
        assertTrue(answer.toString(), ((String)answer.get("licenseNumber")).length() > 0);
        assertTrue(answer.get("cmdGetLog") instanceof String);
        assertTrue(answer.toString(), ((String)answer.get("fullDescriptionForUsersInSystem")).contains("(anna) site - Site"));
        // Once isWorking is added, the monitor answers with an empty map.
        commands.put("isWorking", new ArrayList());
        assertEquals(0, monitor(commands).size());
    }

    private static Map monitor(Map commands) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream in try-with-resources also finishes the GZIP stream, so its
        // trailer is in the bytes before they are sent.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(commands);
        }
        // The gzipped serialized map is the raw POST body to /monitor, and the reply is read back
        // the same way, as a gzipped serialized Map.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(cms.base() + "/monitor")).POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray()))
            .build(), HttpResponse.BodyHandlers.ofByteArray());
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(
            new ByteArrayInputStream(response.body())))) {
            return (Map)in.readObject();
        }
    }
}
