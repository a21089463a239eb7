package net.fenlenex.cms.modules.delegate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;

/**
 * Module that hands each page on to another module: it holds a table of page paths and the id of
 * the module that each of these pages shows in its place. A page that the table doesn't name
 * shows nothing.
 */
public class Delegate extends AbstractModule {

    static final long serialVersionUID = 3318740562190874425L;

    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.delegate.module";

    /** Key of the table in the module's configuration. */
    private static final String TABLE = "delegateTable";

    /** Page path -> Long id of the module shown on that page. */
    private HashMap table = new HashMap();

    public Delegate() {
        super();
        setName("newdelegate");
    }

    /**
     * Takes the name from the form; the table comes with the stored configuration and is kept
     * when the form doesn't send it.
     */
    public void setConfiguration(Map map) {
        Map param = new HashMap();
        if (map != null) {
            param.putAll(map);
        }
        try {
            setName(NameSanitizer.sanitize(((String[]) map.get("name"))[0]));
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        if (map != null && map.get(TABLE) instanceof Map) {
            table = new HashMap((Map) map.get(TABLE));
        }
        param.put(TABLE, table);
        setParamsMap(param);
    }

    /**
     * Puts a page into the table, shown by the module with the given id.
     */
    public void addToList(String pagePath, Long moduleId) {
        table.put(pagePath, moduleId);
        getConfiguration().put(TABLE, table);
    }

    /**
     * Takes a page out of the table.
     */
    public void delFromTable(String pagePath) {
        table.remove(pagePath);
        getConfiguration().put(TABLE, table);
    }

    /**
     * Runs the module that the table names for this page (by the page's path, else by its id)
     * and returns its output.
     */
    public String execute(Map params, long pageId, String language) {
        Long moduleId = null;
        try {
            String path = Engine.getInstance().getDataPath(pageId, getSiteId(), language);
            moduleId = (Long) table.get(path);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        if (moduleId == null) {
            moduleId = (Long) table.get(String.valueOf(pageId));
        }
        if (moduleId == null || moduleId.longValue() == getId()) {
            return "";
        }
        try {
            AbstractModule module = Engine.getInstance().getModule(moduleId.longValue(), getSiteId());
            if (module == null || module instanceof Delegate) {
                return "";
            }
            return module.execute(params, pageId, language);
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            return "";
        }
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
        // nothing to prepare: the table comes with the configuration
    }

    public void destroy() {
        // nothing to release
    }
}
