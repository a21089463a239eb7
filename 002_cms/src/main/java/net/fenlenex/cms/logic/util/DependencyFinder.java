/*
 * Gathers the ids of entities that a page, template or resource refers to. Text comes from the
 * Engine singleton: a page's XML part, a template's XML part and XSL token, or a resource's
 * content. That text is scanned with the patterns below, and templates also yield module ids. Ids
 * are collected as decimal strings in a HashSet, so repeats count once, and are parsed to longs at
 * the end. Lookup failures are logged, and the ids gathered so far are returned.
 */
package net.fenlenex.cms.logic.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class DependencyFinder {
    
    private static final int RESOURCE_TYPE = 1;
    private static final int PAGE_TYPE = 2;
    private static final int TEMPLATE_TYPE = 3;

    /**
     * Group 1 is the module id. The pattern has no leading "<" and ends at "--", so it matches
     * both a plain module comment and one escaped as "&lt;!-- ... --&gt;".
     */
    private static final Pattern MODULE_PATTERN = Pattern.compile("!--\\s*module\\s*id\\s*=\\s*\"(\\d+)\".*?--");

    /**
     * Group 1 is the digits after "id" in a resource path, and the character before "id" must not
     * be "s". So "resource/img_id42" gives 42, while "resource/sid5" on its own matches nothing.
     */
    private static final Pattern RESOURCE_ID_PATTERN = Pattern.compile("resource/(?:.*?[^s]id|id)(\\d+)");

    private static final Pattern RES_PATH_PATTERN = Pattern.compile("res/(?:\\w|[/._])*");

    /**
     * The "w" is optional, and group 1 is the id; for example, "rsview?id=7" gives 7. The same
     * non-"s" rule applies before "id=" as in RESOURCE_ID_PATTERN.
     */
    private static final Pattern RSVIEW_PATTERN = Pattern.compile("rsview?(?:.*?[^s]id=|id=)(\\d+)");


    public static long[] collectPageIds(Page page, long siteId) {
        DependencyFinder i = new DependencyFinder();
        return i.toLongArray(i.collectEntityIds(page, siteId, PAGE_TYPE));
    }

    /**
     * Adds module ids from the template's XML and XSL sections to the ids found by
     * collectEntityIds, fetching both sections a second time.
     */
    public static long[] collectTemplateIds(Template template, long siteId) {
        AbstractCollection ids = new HashSet();
        Engine e = Engine.getInstance();
        DependencyFinder i = new DependencyFinder();
        try {
            ids.addAll(i.collectEntityIds(template, siteId, TEMPLATE_TYPE));

            Token xslSection = e.getToken(e.getLimits(template.getXSLID(), siteId).getMaxCount(), siteId);
            i.addMatches(MODULE_PATTERN, ids, xslSection.getValue());

            Token xmlSection = e.getToken(e.getXmlPart(template.getXMLID(), siteId).getContentID(), siteId);
            i.addMatches(MODULE_PATTERN, ids, xmlSection.getValue());
        } catch (CacheException ex) {
            Log2.logError(DependencyFinder.class, ex);
        } catch (DatabaseException ex) {
            Log2.logError(DependencyFinder.class, ex);
        }
        return i.toLongArray(ids);
    }

    public static long[] collectResourceIds(Resource resource, long siteId) {
        DependencyFinder i = new DependencyFinder();
        return i.toLongArray(i.collectEntityIds(resource, siteId, RESOURCE_TYPE));
    }

    /**
     * A type selector that does not fit the entity's class throws ClassCastException. That
     * exception, like any other, is logged and the partial set is returned.
     */
    private HashSet collectEntityIds(Entity e, long siteId, int type) {
        HashSet list = new HashSet();
        Engine engine = Engine.getInstance();
        String text = "";
        try {
            Token xmlSection = null;
            DependencyFinder i = new DependencyFinder();
            switch (type) {
                case RESOURCE_TYPE:
                    text = new String(((Resource) e).getContent());
                    break;
                case PAGE_TYPE:
                    xmlSection = engine.getToken(engine.getXmlPart(((Page) e).getXMLID(), siteId).getContentID(), siteId);
                    text = xmlSection.getValue();
                    break;
                case TEMPLATE_TYPE:
                    xmlSection = engine.getToken(engine.getXmlPart(((Template) e).getXMLID(), siteId).getContentID(), siteId);
                    // Template XML is scanned here. The XSL text set below goes to the shared scan
                    // after the switch, so both sections feed the same set.
                    i.collectFromText(list, xmlSection.getValue(), siteId);

                    Token xslSection = engine.getToken(engine.getLimits(((Template) e).getXSLID(), siteId).getMaxCount(), siteId);
                    text = xslSection.getValue();
                    break;
            }

            i.collectFromText(list, text, siteId);

        } catch (Exception ex) {
            Log2.logError(DependencyFinder.class, ex);
        }
        return list;
    }

    /**
     * Each element must be a decimal string, and the array follows the set's iteration order.
     */
    private long[] toLongArray(Collection ids) {
		long[] result = new long[ids.size()];
		Iterator it = ids.iterator();
		int i = 0;
		while (it.hasNext()) {
			result[i] = Long.parseLong((String) it.next());
			i++;
		}
        return result;
    }

    /** Adds ids referenced in the text by id patterns and by resource paths resolved through the engine. */
    private void collectFromText(Collection ids, String text, long siteId) {
        addMatches(RESOURCE_ID_PATTERN, ids, text);

        addMatches(RSVIEW_PATTERN, ids, text);

        Matcher m = RES_PATH_PATTERN.matcher(text);

        Engine engine = Engine.getInstance();

        while (m.find()) {
            StringBuffer id = new StringBuffer();
            // The match is prefixed with the front-office context and a slash before it is
            // resolved, for example CONTEXT + "/res/img/logo.png". An unresolved path or a
            // DatabaseException is logged, and scanning continues.
            id.append(FrontOffice.CONTEXT).append("/").append(m.group(0));
            try {
                Entity entity = engine.resolveUrl(id.toString(), siteId);
                if (entity != null) ids.add(String.valueOf(entity.getId()));
                else Log2.log(Log2.WARN_LEVEL, getClass(), "Resource \"" + id + "\" not found");
            } catch (DatabaseException ignored) {Log2.logError(getClass(), ignored);}
        }
    }

	private void addMatches(Pattern p, Collection ids, String text) {
		Matcher m = p.matcher(text);
		while (m.find()) ids.add(m.group(1));
	}

}
