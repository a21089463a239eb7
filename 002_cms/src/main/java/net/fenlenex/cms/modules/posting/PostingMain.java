package net.fenlenex.cms.modules.posting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;

/**
 * Posting module: shows a list of themes, each with links to the sections posted under it. The
 * themes and links are rows {theme, section id, section name}; a theme without links is the row
 * {theme, "", ""}.
 */
public class PostingMain extends AbstractModule {

    static final long serialVersionUID = -6021788145379310147L;

    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.posting.module";

    /** Key of the themes and links in the module's configuration. */
    private static final String THEMS = "themsAndLinks";

    private String[][] themsAndLinks = new String[0][0];

    public PostingMain() {
        super();
        setName("newposting");
    }

    /**
     * Takes the name from the form when it sends one; the themes and links come with the stored
     * configuration and are kept when the form doesn't send them.
     */
    public void setConfiguration(Map map) {
        Map param = new HashMap();
        if (map != null) {
            param.putAll(map);
        }
        if (map != null && map.get("name") != null) {
            setName(NameSanitizer.sanitize(((String[]) map.get("name"))[0]));
        }
        if (map != null && map.get(THEMS) instanceof String[][]) {
            themsAndLinks = (String[][]) map.get(THEMS);
        }
        param.put(THEMS, themsAndLinks);
        setParamsMap(param);
    }

    public String[][] getThemsAndLinks() {
        return themsAndLinks;
    }

    public void setThemsAndLinks(String[][] themsAndLinks) {
        this.themsAndLinks = themsAndLinks == null ? new String[0][0] : themsAndLinks;
        getConfiguration().put(THEMS, this.themsAndLinks);
    }

    /**
     * Writes each theme, in the order of its first row, with the links of all its rows to the
     * sections in the given language. A module that isn't stored yet has no site: the preview
     * actions pass the site's id in place of the page's.
     */
    public String execute(Map params, long pageId, String language) {
        ArrayList themes = new ArrayList();
        for (int i = 0; i < themsAndLinks.length; i++) {
            if (!themes.contains(themsAndLinks[i][0])) {
                themes.add(themsAndLinks[i][0]);
            }
        }
        long siteId = getSiteId() != 0L ? getSiteId() : pageId;
        Engine engine = Engine.getInstance();
        StringBuffer html = new StringBuffer();
        html.append("<table class=\"posting\">\n");
        for (int t = 0; t < themes.size(); t++) {
            String theme = (String) themes.get(t);
            html.append("<tr><th>").append(NameSanitizer.sanitize(theme)).append("</th></tr>\n");
            html.append("<tr><td>\n");
            for (int i = 0; i < themsAndLinks.length; i++) {
                String[] row = themsAndLinks[i];
                if (!theme.equals(row[0]) || row[1] == null || row[1].length() == 0) {
                    continue;
                }
                try {
                    String link = engine.getLink(Long.parseLong(row[1]), siteId, language);
                    html.append("<a href=\"").append(link).append("\">")
                        .append(NameSanitizer.sanitize(row[2])).append("</a><br>\n");
                } catch (Exception e) {
                    // a section that is gone or can't be read is left out
                    Log2.logError(this.getClass(), e);
                }
            }
            html.append("</td></tr>\n");
        }
        html.append("</table>\n");
        return html.toString();
    }

    protected ResourceBundle getResourceBundle(String lang) {
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(lang, ""));
    }

    public void notify(int message, long sender, long target, String messageData) {
        // listens to no messages (see getListenerMessage)
    }

    public int[] getListenerMessage() {
        return new int[0];
    }

    public void init() {
        // nothing to prepare: the themes come with the configuration
    }

    public void destroy() {
        // nothing to release
    }
}
