/*
 * Renders one piece of page header information as text behind a leading HTML comment marker: the
 * page title, its author's name or its publication date, chosen by the descript value.
 * setConfiguration reads name and descript from String-array parameters. execute resolves the
 * target page, which is the current data item or, when that item is not a page, a page id passed
 * as module_pageId. It then formats the selected field through NameSanitizer. Any other descript
 * value, a target that is still not a page, or a cache or database failure yields an empty string.
 */
package net.fenlenex.cms.modules.headers;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;

public class HeaderDesc extends AbstractModule {

    static final long serialVersionUID = -7153880401071387332l;
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.headers.module";

    /**
     * Selector values for descript: 1 renders the title, 2 the author and 3 the publication date;
     * execute renders nothing for any other value.
     */
    private final int CAPTION = 1;
    private final int AUTHOR = 2;
    private final int DATA = 3;

    private int descript = CAPTION;
    private String name = "newheader";

    @Override
    public void setConfiguration(Map map) {
        HashMap paramsMap = new HashMap();
        if (map != null) {
            paramsMap.putAll(map);
        }

        // Both keys must be present for either to apply; with only one of them, the previous name
        // and descript stay. Only the first element of each String array is read, and a
        // non-numeric descript such as "abc" falls back to CAPTION.
        if (map != null && map.containsKey("name") && map.containsKey("descript")) {
            setName(((String[]) map.get("name"))[0]);
            try {
                setDescript(Integer.parseInt(((String[]) map.get("descript"))[0]));
            } catch (NumberFormatException e) {
                setDescript(CAPTION);
            }
        }
        setParamsMap(paramsMap);
    }

    @Override
    public String execute(Map params, long dataId, String languageCode) {
        String result = "";
        try {
            Engine engine = Engine.getInstance();
            Site site = engine.getSite(getSiteId());
            Data data = engine.getData(dataId, getSiteId());
            // For a non-page item, module_pageId can name the page to describe instead. A value
            // that fails to parse is logged and leaves pageId at -1, so data stays the original
            // item and nothing is rendered.
            if (data.isPage() == false) {

                if (params.containsKey("module_pageId")) {

                    long pageId = -1;

                    try {
                        pageId = Long.parseLong(((String[]) params.get("module_pageId"))[0]);
                    } catch (Exception e) {
                        Log2.logError(getClass(), e);
                    }

                    if (pageId != -1) {
                        data = engine.getData(pageId, getSiteId());
                    }
                }
            }

            if (data.isPage() == true) {
                Page page = engine.getPage(data.getId(), getSiteId(), languageCode);
                switch (descript) {
                    case CAPTION:
                        result = "<!-- Caption -->"
                                + NameSanitizer.sanitize(page.getTitle());
                        break;

                    case AUTHOR:
                        // The author name is resolved with the JVM default locale, not with
                        // languageCode.
                        result = "<!-- Author -->" + NameSanitizer.sanitize(engine.getAuthorName(page, getSiteId(), Locale.getDefault()));
                        break;

                    case DATA:
                        // The date is formatted in full style for the site's language rather than
                        // the requested languageCode, while the title and author come from the
                        // page fetched in languageCode.
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, new Locale(site.getLanguage(), ""));
                        result = "<!-- Publication date -->" + NameSanitizer.sanitize(dateFormat.format(new Date(page.getPublicationTime())));
                        break;

                    default:
                        break;
                }
            }
        } catch (CacheException CacheException) {
            Log2.logError(getClass(), CacheException);
        } catch (DatabaseException databaseException) {
            Log2.logError(getClass(), databaseException);
        }

        return result;
    }

    @Override
    protected ResourceBundle getResourceBundle(String languageCode) {
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(languageCode, ""));
    }

    public void setName(String name) {
        this.name = NameSanitizer.sanitize(name);
    }

    public String getName() {
        return name;
    }

    public void setDescript(int descript) {
        this.descript = descript;
    }

    public int getDescript() {
        return descript;
    }

    @Override
    public void notify(int message, long sender, long target, String message_data) {
    }

    @Override
    public int[] getListenerMessage() {
        return new int[0];
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }
}
