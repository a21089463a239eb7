/*
 * Builds a JavaScript drop-down menu, preceded by a hidden block of plain HTML links, from a list
 * of pages and sections of a site. setConfiguration reads a parameter map into the fields, keeping
 * the current value and recording it whenever a key is missing or has the wrong type, and turns
 * the "source" id string into entities; getConfiguration turns them back into ids. execute resets
 * the shared link buffers and isFirstLevel, then getJavaScriptCode writes the tuning variables and
 * calls getSubCode. getSubCode emits one addmenu call per menu, cloning a menu for each section
 * with children while maxDepth allows and recursing into it, so sub menus follow their parent in
 * the script.
 */
package net.fenlenex.cms.modules.simplemenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.ListParser;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.resource.ResourceReader;

/**
 * This class handles the Simple Menu Module functionality
 *
 */

public class SimpleMenu extends AbstractModule
        implements
            Cloneable, DisabledInStandard {

    /*
     * Module properties
     */

    /** The unique identifier for serializing objects */
    static final long serialVersionUID = 7106706408667784659L;

    /**
     * Maximal levels depth.
     * When maxDepth = 0 only the top level links are generated
     */

    int maxDepth = 0;

    /**
     * Array of identifiers for the children menus.
     * Each item correspond to a cascading level 0 to 4 with the corresponding
     * index.
     * Example with maxDepth = 3
     *  child[0] is the menu for level 1
     *  child[1] is the menu for level 2
     *  child[2] is the menu for level 3
     *  child[3] is the menu for level 4
     */
    long[] child = { 0, 0, 0, 0, 0 };

    boolean isPreparedForFrontOffice = true;

    /**
     * Selects the full or the simple JavaScript menu template
     */
    boolean fullFunctionalMenu = true;

    /** Parameters start here */

    /** The name of the properties RESOURCE_BUNDLE */
    private static final String RESOUCE_BASE = "net.fenlenex.cms.resource.simplemenu";

    /**
     * These parameters are written as variables of the JavaScript menu
     */
    int timeGap = 500;
    int followSpeed = 5;
    int followRate = 40;
    int subOffsetTop = 0;
    /**
     * subOffsetTop and subOffsetLeft are written straight into the script by getJavaScriptCode
     * rather than through getValue, so -1 appears literally instead of as an empty argument.
     */
    int subOffsetLeft = -1;

    /*
     * The coordinates of the menu
     */
    int top = 0;
    /**
     * top and left are stored and reported in the configuration map; child menus built as clones
     * of this one get -1 for both.
     */
    int left = 0;

    int width = 0;

    /**
     * Should we show border
     */
    int border = 1;

    /**
     * Colon-separated; getSubCode strips one trailing and one leading colon from this field before
     * emitting it, and the field keeps the trimmed value.
     */
    String position = "";

    /**
     * Style to use
     */
    Style style = new Style();

    /*
     1 = Always visible
     0 = show on mouseover
     -1 = show/hide on click
     */
    int alwaysVisible = 1;

    /**
     * justify, left, right, center
     */
    String textAlignment = "left";

    /**
     * NO EFFECT - no drop shadow
     * "progid:DXImageTransform.Microsoft.DropShadow(Strength=5,Positive=1,offX=3,offY=3)"
     */
    String effect = "";

    int scroll = 1;

    int horisontal = 1;

    /**
     * For scroll, horisontal, keepAlive, rightToLeft, openOnClick and divId, the value -1 makes
     * getValue(int) emit an empty argument slot, while 0 and other values are written as numbers.
     */
    int keepAlive = -1;

    /**
     * none, left, middle, right
     */
    String topSImagePosition = "";

    /**
     * When false, getSubCode writes an empty slot where extraWidth would go.
     */
    boolean width100percent = false;

    /**
     * Only if [width100percent] = true
     */
    int extraWidth = 1;

    /**
     * Only for vertical menu(horisontal = 0)
     * 0=right, 1=left
     */
    int rightToLeft = -1;

    /**
     * When is set true the menu will make a clik link
     */
    int openOnClick = -1;

    /**
     * This is the main menu only, <.div ID>
     */
    int divId = -1;

    /*
     * Entities (pages and sections) the menu shows links to
     */
    Vector source;

    /**
     * Parameters end here
     */

    int separator;

    /*
     * HTML template block for the DIV tag
     */
    private String beginDiv = "<div style=\"position: absolute; top: -500; left: -500; width: 10; height: 10; overflow: hidden;\">\n";
    /**
     * HTML closing DIV tag
     */
    private String endDiv = "</div>\n";

    /*
     * Blocks for building the hidden HTML links
     */
    private String beginLink = "<a href=\"";
    private String middleLink = "\">";
    /**
     * Set from a child menu's htmlDiv plus tempHtmlDiv after that child is built; execute places
     * it after tempHtmlDiv inside the hidden div.
     */
    private String htmlDiv = "";
    /**
     * Gets one hidden anchor for each emitted item whose url does not contain show-menu; execute
     * clears it before each run.
     */
    private String tempHtmlDiv = "";
    private String endLink = "</a>";

    /**
     * execute sets it true; getSubCode sets it false once it builds a child menu, and a menu whose
     * flag is false sorts its source before emitting items.
     */
    private boolean isFirstLevel;

    /*
     * Defines the module language strings
     */
    protected ResourceBundle getResourceBundle(String lang) {
        // The locale has the language code and an empty country, so "de" looks up the bundle for
        // plain German, falling back to less specific bundles as ResourceBundle does.
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(lang, ""));
    }

    /**
     * Sets the configuration of the SimpleMenu and stores the parameters map.
     *
     */

    public void setConfiguration(Map configuration) {
        // h starts as a copy of the incoming map, so keys this method does not know survive into
        // the params map, and each failed read adds the field's current value under its key.
        HashMap h = new HashMap();

        if (configuration != null) {
            h.putAll(configuration);
        }

        try {
            // A failed maxDepth read is only logged; no fallback value goes into h, unlike most
            // other parameters.
            maxDepth = ((Integer) configuration.get("maxDepth")).intValue();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        try {
            // An absent key keeps the current array; a value of another type fails the cast and is
            // logged.
            child = configuration.get("child") != null ? (long[]) configuration.get("child") : child;
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        try {
            // A missing key makes get return null and the unboxing throw, so it is handled like a
            // wrong type: the field keeps its value and that value is written into h.
            isPreparedForFrontOffice = ((Boolean) configuration
                    .get("isPreparedForFrontOffice")).booleanValue();
        } catch (Exception e) {
            h.put("isPreparedForFrontOffice", new Boolean(
                    isPreparedForFrontOffice));
            Log2.logError(this.getClass(), e);
        }
        try {
            fullFunctionalMenu = ((Boolean) configuration
                    .get("fullFunctionalMenu")).booleanValue();
        } catch (Exception e) {
            h.put("fullFunctionalMenu", new Boolean(fullFunctionalMenu));
            Log2.logError(this.getClass(), e);
        }

        try {
            timeGap = ((Integer) configuration.get("timeGap")).intValue();
        } catch (Exception e) {
            h.put("timeGap", new Integer(timeGap));
            Log2.logError(this.getClass(), e);
        }
        try {
            followSpeed = ((Integer) configuration.get("followSpeed"))
                    .intValue();
        } catch (Exception e) {
            h.put("followSpeed", new Integer(followSpeed));
            Log2.logError(this.getClass(), e);
        }
        try {
            followRate = ((Integer) configuration.get("followRate"))
                    .intValue();
        } catch (Exception e) {
            h.put("followRate", new Integer(followRate));
            Log2.logError(this.getClass(), e);
        }
        try {
            subOffsetTop = ((Integer) configuration.get("subOffsetTop"))
                    .intValue();
        } catch (Exception e) {
            h.put("subOffsetTop", new Integer(subOffsetTop));
            Log2.logError(this.getClass(), e);
        }
        try {
            subOffsetLeft = ((Integer) configuration.get("subOffsetLeft"))
                    .intValue();
        } catch (Exception e) {
            h.put("subOffsetLeft", new Integer(subOffsetLeft));
            Log2.logError(this.getClass(), e);
        }
        try {
            top = ((Integer) configuration.get("top")).intValue();
        } catch (Exception e) {
            h.put("top", new Integer(top));
            Log2.logError(this.getClass(), e);
        }
        try {
            left = ((Integer) configuration.get("left")).intValue();
        } catch (Exception e) {
            h.put("left", new Integer(left));
            Log2.logError(this.getClass(), e);
        }
        try {
            width = ((Integer) configuration.get("width")).intValue();
        } catch (Exception e) {
            h.put("width", new Integer(width));
            Log2.logError(this.getClass(), e);
        }
        try {
            border = ((Integer) configuration.get("border")).intValue();
        } catch (Exception e) {
            h.put("border", new Integer(border));
            Log2.logError(this.getClass(), e);
        }
        try {
            // toString on a missing key throws, so position keeps its value and that value is
            // recorded.
            position = configuration.get("position").toString();
        } catch (Exception e) {
            h.put("position", position);
            Log2.logError(this.getClass(), e);
        }
        try {
            // styleID must be a Long; an Integer fails the cast and takes the generic catch rather
            // than the DatabaseException one.
            style = Engine.getInstance().getStyle(
                    ((Long) configuration.get("styleID")).longValue(),
                    this.getSiteID());
        } catch (DatabaseException ex) {
            // A DatabaseException from loading falls back to a fresh default Style without logging or
            // recording styleID. Any other failure keeps the previous style and records its id.
            style = new Style();
        } catch (Exception e) {
            h.put("styleID", new Long(style.getId()));
            Log2.logError(this.getClass(), e);
        }
        // Only a String value rebuilds source; for any other value source keeps whatever it held
        // before this call.
        if ((configuration.get("source") != null)
                && (configuration.get("source") instanceof String)) {
            // ListParser.parse splits the string into id tokens, and the loop then replaces each
            // token in place by its entity.
            source = new Vector(ListParser.parse(configuration.get("source")
                    .toString()));
            long currentEntityId;
            for (int i = 0; i < source.size(); i++) {
                // The token is converted outside the inner try, so a token that is not a number
                // throws NumberFormatException out of setConfiguration and skips every later
                // parameter.
                currentEntityId = new Long(source.get(i).toString())
                        .longValue();
                try {
                    source.set(i, Engine.getInstance().getEntity(
                            currentEntityId, this.getSiteID()));
                } catch (Exception ex) {
                    // An entity that fails to load is removed and i is stepped back so the element
                    // that moved into slot i is not skipped; ids [3, 7, 9] with 7 failing give
                    // [entity 3, entity 9].
                    source.remove(i);
                    i--;
                    continue;
                }
            }
        }

        try {
            alwaysVisible = ((Integer) configuration.get("alwaysVisible")).intValue();
        } catch (Exception e) {
            h.put("alwaysVisible", new Integer(alwaysVisible));
            Log2.logError(this.getClass(), e);
        }
        try {
            textAlignment = configuration.get("textAlignment").toString();
        } catch (Exception e) {
            h.put("textAlignment", textAlignment);
            Log2.logError(this.getClass(), e);
        }
        try {
            effect = configuration.get("effect").toString();
        } catch (Exception e) {
            h.put("effect", effect);
            Log2.logError(this.getClass(), e);
        }

        try {
            // A name of another type fails the String cast and is only logged, with no fallback
            // recorded.
            this.setName((String) configuration.get("name"));
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }

        try {
            scroll = ((Integer) configuration.get("scroll")).intValue();
        } catch (Exception e) {
            h.put("scroll", new Integer(scroll));
            Log2.logError(this.getClass(), e);
        }

        try {
            horisontal = ((Integer) configuration.get("horisontal"))
                    .intValue();
        } catch (Exception e) {
            h.put("horisontal", new Integer(horisontal));
            Log2.logError(this.getClass(), e);
        }

        try {
            keepAlive = ((Integer) configuration.get("keepAlive")).intValue();
        } catch (Exception e) {
            h.put("keepAlive", new Integer(keepAlive));
            Log2.logError(this.getClass(), e);
        }
        try {
            topSImagePosition = configuration.get("topSImagePosition")
                    .toString();
        } catch (Exception e) {
            h.put("topSImagePosition", topSImagePosition);
            Log2.logError(this.getClass(), e);
        }

        try {
            width100percent = ((Boolean) configuration.get("width100percent"))
                    .booleanValue();
        } catch (Exception e) {
            h.put("width100percent", new Boolean(width100percent));
            Log2.logError(this.getClass(), e);
        }

        try {
            extraWidth = ((Integer) configuration.get("extraWidth"))
                    .intValue();
        } catch (Exception e) {
            h.put("extraWidth", new Integer(extraWidth));
            Log2.logError(this.getClass(), e);
        }

        try {
            rightToLeft = ((Integer) configuration.get("rightToLeft"))
                    .intValue();
        } catch (Exception e) {
            h.put("rightToLeft", new Integer(rightToLeft));
            Log2.logError(this.getClass(), e);
        }

        try {
            openOnClick = ((Integer) configuration.get("openOnClick"))
                    .intValue();
        } catch (Exception e) {
            h.put("openOnClick", new Integer(openOnClick));
            Log2.logError(this.getClass(), e);
        }

        try {
            divId = ((Integer) configuration.get("divId")).intValue();
        } catch (Exception e) {
            h.put("divId", new Integer(divId));
            Log2.logError(this.getClass(), e);
        }

        // Stored after every read so the map holds both the values passed in and the fallbacks
        // recorded on failure.
        this.setParamsMap(h);

    }

    /**
     * Returns the module configuration in a HashMap. The source entities are
     * replaced by their identifiers.
     *
     */

    public Map getConfiguration() {

        HashMap h = new HashMap();

        // Lists the identifiers of the source entities; source itself keeps the entities.
        Vector ids = new Vector();
        for (int i = 0; i < source.size(); i++) {
            ids.add(new Long(((Entity) source.get(i)).getId()));
        }

        h.put("name", this.getName());
        h.put("maxDepth", new Integer(maxDepth));
        h.put("child", child);
        h.put("getSiteID()", new Long(this.getSiteID()));
        h.put("isPreparedForFrontOffice", new Boolean(isPreparedForFrontOffice));
        h.put("fullFunctionalMenu", new Boolean(fullFunctionalMenu));
        h.put("timeGap", new Integer(timeGap));
        h.put("followSpeed", new Integer(followSpeed));
        h.put("followRate", new Integer(followRate));
        h.put("top", new Integer(top));
        h.put("left", new Integer(left));
        h.put("width", new Integer(width));
        h.put("border", new Integer(border));
        h.put("position", position);
        h.put("styleID", new Long(style.getId()));
        h.put("alwaysVisible", new Integer(alwaysVisible));
        h.put("textAlignment", textAlignment);
        h.put("effect", effect);
        h.put("scroll", new Integer(scroll));
        h.put("horisontal", new Integer(horisontal));
        h.put("keepAlive", new Integer(keepAlive));
        h.put("topSImagePosition", topSImagePosition);
        h.put("width100percent", new Boolean(width100percent));
        h.put("extraWidth", new Integer(extraWidth));
        h.put("rightToLeft", new Integer(rightToLeft));
        h.put("openOnClick", new Integer(openOnClick));
        h.put("divId", new Integer(divId));
        // source is stored as a String, the list form of ids such as "[12, 15]", because a String
        // is the only form setConfiguration turns back into entities.
        h.put("source", ids.toString());
        h.put("separator", new Integer(separator));
        h.put("subOffsetTop", new Integer(subOffsetTop));
        h.put("subOffsetLeft", new Integer(subOffsetLeft));
        return h;
    }

    /*
     * This is the entry point of the module
     */
    public String execute(Map configuration, long siteId, String lang) {
        String templateEngineJavaScript;
        // Reset on each call so that a reused instance starts again at the top level.
        isFirstLevel = true;
        // The hidden links are collected anew on every call.
        htmlDiv = "";
        tempHtmlDiv = "";

        try {
            /* let's define the language for this instance */
            configuration.put("language", lang);

            templateEngineJavaScript = "<script>"
                    + this.getJavaScriptCode(configuration) + "\n"
                    + this.getJavaScriptTemplate() + "</script>";

            // tempHtmlDiv and htmlDiv are filled only while getJavaScriptCode runs getSubCode
            // above, so this concatenation must come after the script is built.
            templateEngineJavaScript = beginDiv + tempHtmlDiv + htmlDiv
                    + endDiv + templateEngineJavaScript;

            return templateEngineJavaScript;
        } catch (DatabaseException ex) {
            // A DatabaseException is returned inside an HTML comment rather than thrown; other
            // exception types propagate to the caller.
            return "<!--" + ex.toString() + "-->";
        }

    }

    /**
     * We use this method to build the JavaScript value to set between the
     * parentheses in the JavaScript menu script
     *
     * @param value
     *            the value to quote; null or empty gives an empty argument
     * @return String
     */
    public String getValue(String value) {
        // Each getValue form returns a leading comma plus one argument, so consecutive calls build
        // an argument list; null and empty give a bare comma, and "left" gives ,"left" after
        // toScriptText.
        if (value == null) {
            return ",";
        }
        if (value.length() == 0) {
            return ",";
        }

        String v;
        v = TextUtils.toScriptText(value);

        return "," + "\"" + v + "\"";
    }

    public String getValue(int value) {
        // -1 gives an empty slot; any other value, including 0, is written as a number, so 3 gives
        // ,3.
        if (value == -1) {
            return ",";
        }
        return "," + value + "";
    }

    public String getValue(boolean value) {
        // true gives ,1 and false ,0; this form never produces an empty slot.
        return "," + (value ? 1 : 0) + "";
    }

    /**
     * Builds the JavaScript code with the menu variables and all menu levels
     */

    public String getJavaScriptCode(Map configuration) throws DatabaseException {

        // The script is the header resource, the five tuning variables, every addmenu call from
        // getSubCode, and a final dumpmenus(); getSubCode also fills tempHtmlDiv and htmlDiv as it
        // goes.
        StringBuffer p = new StringBuffer();
        p.append(ResourceReader.readResource("header.part"));
        p.append("\n timegap=" + timeGap);
        p.append("\n followspeed=" + followSpeed);
        p.append("\n followrate=" + followRate);
        p.append("\n suboffset_top=" + subOffsetTop);
        p.append("\n suboffset_left=" + subOffsetLeft);
        p.append("\n" + this.getSubCode(configuration));
        p.append("\ndumpmenus();");
        return new String(p);
    }

    /**
     * Prepares the string containing the JavaScript code to generate the menu
     * based on the module configuration
     *
     * @param configuration
     *            HashMap to get the configuration parameters from
     * @return String containing next menu or sub menus code
     * @throws DatabaseException
     */
    public String getSubCode(Map configuration) throws DatabaseException {

        StringBuffer buffer = new StringBuffer();

        /* common */

        buffer.append(style.toString());
        // Child menus are named "mid" plus the section id, and their parent items carry show-menu
        // urls built from that same string through extractWords, which links item to sub menu.
        buffer.append("\n addmenu(menu=[\""
                + TextUtils.extractWords(this.getName(), "", false, false) + "\"");
        // Three empty slots follow the name before the border value.
        buffer.append(",,,");
        buffer.append(this.getValue(border));

        // Strips one trailing then one leading colon, so ":10:20:" becomes "10:20"; the field is
        // changed, so later calls see the trimmed value.
        if (position.endsWith(":")) {
            position = position.substring(0, position.length() - 1);
        }

        if (position.startsWith(":")) {
            position = position.substring(1);
        }

        buffer.append(this.getValue(position));
        // The style name is written bare, without quotes or getValue, so it appears in the script
        // as an identifier.
        buffer.append("," + TextUtils.extractWords(style.getName(), "", false, false));
        buffer.append(this.getValue(alwaysVisible));
        buffer.append(this.getValue(textAlignment));
        buffer.append(this.getValue(effect));
        buffer.append(this.getValue(scroll));
        buffer.append(this.getValue(horisontal));
        buffer.append(this.getValue(keepAlive));
        buffer.append(this.getValue(topSImagePosition));

        if (width100percent) {
            buffer.append(this.getValue(extraWidth));
        } else {
            buffer.append(",");
        }

        buffer.append(this.getValue(rightToLeft));
        buffer.append(this.getValue(openOnClick));
        buffer.append(this.getValue(divId));
        // Four empty slots close the menu settings; the item entries follow.
        buffer.append(",,,,");

        /* individual section  */
        StringBuffer childrenCode = new StringBuffer();

        Engine kernel = Engine.getInstance();

        Entity currentEntity;
        String language;
        Site site = kernel.getSite(this.getSiteID());

        // A missing language is logged as a warning and replaced by the site's default language.
        try {
            language = configuration.get("language").toString();
        } catch (Exception e) {
            Log2.log(Log2.WARN_LEVEL, this.getClass(), "<menu> warning: out of parameter 'language'; using default");
            language = kernel.getSite(this.getSiteID()).getLanguage();
        }

        /*
         * Lower level menus are sorted; the first level keeps the configured
         * order.
         */
        if (!isFirstLevel) {
            // Sorting is in place, so the Vector held in source is reordered; its elements must be
            // Comparable with one another.
            Collections.sort(source);
        }

        for (int i = 0; i < source.size(); i++) {

            // Every source element must be a Data; a page or a section is handled below, and
            // anything else is still emitted with empty title and url.
            currentEntity = (Data) source.get(i);

            String url = "";
            String title = "";
            String linkHover = "";

            /*
             * Pages link directly; sections link to their main page or open
             * a sub menu
             */
            if (currentEntity instanceof Page) {

                ((Page) currentEntity).setLanguage(language);
                // The page is replaced by its realization in the chosen language, which is what
                // the state, status and name checks below read.
                currentEntity = kernel.loadPageRealization((Page) currentEntity,
                        this.getSiteID());

                // Both bits of the mask 0x28 must be set: a state of 0x2C passes, while 0x08 or
                // 0x20 alone skips the page.
                if ((((Page) currentEntity).getState() & 0x28) != 0x28) {
                    continue;
                }
                if (!((Page) currentEntity).getStatus()) {
                    continue;
                }

                if (!kernel.hasPageLanguage(currentEntity.getId(), language,
                        site.getId())) {
                    continue;
                }

                String path = "";

                // A failing URL lookup is logged and leaves the url empty, but the item is still
                // emitted.
                try {
                    path = kernel.getEntityUrl(
                            currentEntity.getId(), this.getSiteID(), language);

                } catch (Exception e) {
                    Log2.logError(this.getClass(), e);
                }

                url = path;

                title = TextUtils.toScriptText(kernel.getPageRealName(this.getSiteID(),
                        currentEntity.getId(), language));

                // One trailing .htm or .html is dropped, checked case-insensitively: "Index.htm"
                // becomes "Index", and "About.HTML" fails the first test but passes the second,
                // becoming "About".
                if (title.toLowerCase().endsWith(".htm")) {
                    title = title.substring(0, title.length() - 4);
                }

                if (title.toLowerCase().endsWith(".html")) {
                    title = title.substring(0, title.length() - 5);
                }

                linkHover = "";

            }

            if (currentEntity instanceof Section) {

                // For a non-default language, a section without a name in it or whose translated
                // name equals its base name counts as untranslated and is skipped.
                if ((!site.getLanguage().equals(language))
                        && (((Section) currentEntity).getNameOnLanguage(language) == null
                        || ((Section) currentEntity)
                                .getNameOnLanguage(language).equals(
                                        currentEntity.getName()))) {
                    continue;
                }

                if (!((Section) currentEntity).getStatus()) {
                    continue;
                }

                // A section is listed only if at least one of its children of type 4 is an active
                // page that passes the state mask and has the language; the loop keeps scanning
                // after a match.
                boolean isAtLeastOnePresent = false;
                Data[] pages = kernel.getChildrenOfType(currentEntity.getId(),
                        this.getSiteID(), 4L);

                for (int k = 0; k < pages.length; k++) {
                    if (!((Page) pages[k]).getStatus()) {
                        continue;
                    }
                    if ((((Page) pages[k]).getState() & 0x28) != 0x28) {
                        continue;
                    }
                    if (!kernel.hasPageLanguage(pages[k].getId(), language,
                            this.getSiteID())) {
                        continue;
                    }
                    isAtLeastOnePresent = true;
                }

                if (!isAtLeastOnePresent) {
                    continue;
                }

                // At depth 0 a section becomes a plain link to its home page; deeper menus give it
                // a sub menu instead.
                if (maxDepth < 1) {

                    // The inner try logs a failed lookup and leaves path empty; the outer one only
                    // resets url if anything else throws.
                    try {
                        String path = "";
                        try {
                            path = kernel.getEntityUrl(
                                    kernel.getSectionHomePage(
                                                    (Section) currentEntity,
                                                    this.getSiteID()).getId(),
                                    this.getSiteID(), language);
                        } catch (Exception e) {
                            Log2.logError(this.getClass(), e);
                        }
                        url = path;
                    } catch (Exception e) {
                        url = "";
                    }

                    // If the language lookup or its conversion throws, the section's base name is
                    // used as the title.
                    try {
                        title = TextUtils.toScriptText(((Section) currentEntity)
                                .getNameOnLanguage(language));
                    } catch (Exception e) {
                        title = TextUtils.toScriptText(((Section) currentEntity)
                                .getName());
                    }
                    linkHover = "";
                } else {
                    // A show-menu url opens the sub menu of that name rather than navigating, and
                    // it also keeps the item out of the hidden link block.
                    url = "show-menu="
                            + TextUtils.extractWords("mid" + currentEntity.getId(), "", false,
                                    false);
                    try {
                        title = TextUtils.toScriptText(((Section) currentEntity)
                                .getNameOnLanguage(language));
                    } catch (Exception e) {
                        title = TextUtils.toScriptText(((Section) currentEntity)
                                .getName());
                    }

                    // linkHover holds the home page URL, giving the section item a direct link
                    // next to its sub menu; it stays empty unless that page has the language, is
                    // active and passes the 0x28 state check.
                    try {
                        Page mainPage = kernel.getSectionHomePage(
                                (Section) currentEntity, this.getSiteID());

                        if (kernel.hasPageLanguage(mainPage.getId(), language,
                                this.getSiteID())) {
                            if (mainPage.getStatus()
                                    && (mainPage.getState() & 0x28) == 0x28) {
                                String path = "";
                                try {
                                    path = kernel.getEntityUrl(
                                            mainPage.getId(), this.getSiteID(),
                                            language);
                                } catch (Exception e) {
                                    Log2.logError(this.getClass(), e);
                                }
                                linkHover = path;
                            }
                        } else {
                            linkHover = "";
                        }
                    } catch (Exception e) {
                        linkHover = "";
                    }

                    SimpleMenu childMenu = null;

                    try {
                        try {
                            // 0 in child[0] means no external child module; this
                            // NullPointerException, or one raised when a missing module comes back
                            // null, switches to a clone of this menu turned into a pop-up with
                            // alwaysVisible 0, horisontal 0, top and left -1 and no position.
                            if (child[0] == 0) {
                                throw new NullPointerException(
                                        "child is undefined");
                            }
                            childMenu = (SimpleMenu) ((SimpleMenu) Engine
                                    .getInstance().getModule(
                                            child[0], this
                                                    .getSiteID())).clone();
                        } catch (NullPointerException ex) {
                            /* this menu do not refer to the external child menu */
                            childMenu = (SimpleMenu) this.clone();
                            childMenu.setAlwaysVisible(0);
                            childMenu.setHorisontal(0);
                            childMenu.setLeft(-1);
                            childMenu.setTop(-1);
                            childMenu.setPosition("");
                        }

                        // Depth drops by one per level, so with maxDepth 2 the children get 1 and
                        // the grandchildren 0, where sections become plain links and recursion
                        // stops.
                        childMenu.setMaxDepth(maxDepth - 1);

                        // Shifts the level identifiers so that the child's level k uses this
                        // menu's level k+1; child[4] is not carried over. The clone shares the
                        // array, so the child gets its own copy first.
                        childMenu.setChild((long[]) childMenu.getChild().clone());
                        // For example, with a child array of {5, 6, 7, 8, 9} on a clone of this
                        // menu, the child menu ends with {6, 7, 8, 9, 9}, its last entry left from
                        // the copy.
                        for (int k = 0; k < 4; k++) {
                            childMenu.getChild()[k] = child[k + 1];
                        }

                        // The child's source is every child entity of the section; the child's own
                        // getSubCode filters pages and sections the same way as here.
                        Vector tempVector = CollectionUtils.toVector(kernel
                                .getChildren(currentEntity.getId(),
                                        this.getSiteID()));
                        childMenu.setSource(tempVector);

                        // A section with no children keeps its title but loses the show-menu url,
                        // so it is emitted with an empty url and also gets a hidden link.
                        if (childMenu.getSource().size() == 0) {
                            url = "";
                        } else {
                            childMenu.setName("mid" + currentEntity.getId());
                            // clone copies only fields declared in this class, so the name and
                            // site id held by AbstractModule are set explicitly before the child
                            // runs.
                            childMenu.setSiteID(this.getSiteID());

                            /* next level menu won't be first */
                            isFirstLevel = false;

                            // The child's addmenu code is collected apart and appended after this
                            // menu's closing bracket, so each sub menu follows its parent in the
                            // script.
                            childrenCode.append(childMenu
                                    .getSubCode(configuration));

                            htmlDiv = childMenu.getHtmlDiv()
                                    + childMenu.getTempHtmlDiv();
                        }

                    } catch (Exception e) {
                        Log2.logError(this.getClass(), e);
                    }
                }

            }

            // An empty linkHover leaves the third item slot empty; title "News" with url
            // "news.html" gives ,"News","news.html",,"News",1.
            if (linkHover.length() == 0) {
                buffer.append("," + "\"" + title + "\",\"" + url
                        + "\",,\"" + title + "\",1");
            } else {
                buffer.append("," + "\"" + title + "\",\"" + url
                        + "\",\"" + linkHover + "\",\"" + title + "\",1");
            }

            buffer.append("\n");

            // Items that open a sub menu get no hidden link; every other item, including those
            // with an empty url, does.
            if (url.indexOf("show-menu") == -1) {
                tempHtmlDiv = tempHtmlDiv + beginLink + url + middleLink
                        + title + endLink + "<br>" + "\n";
            }

        }
        // "])" closes the item array and the addmenu call, and then all sub menu code built in
        // this loop follows.
        buffer.append("])\n" + childrenCode.toString());

        return buffer.toString();
    }

    /**
     * Replaces the source entities by the entities whose identifiers are
     * shifted by the "increment_id" value of the data map
     */
    public void updateData(Map data) {
        // Only an increment_id key triggers work: each id from the stored source string is shifted
        // by the increment and loaded, so id 12 with increment 100 puts entity 112 into source
        // slot 0.
        if (data.containsKey("increment_id")) {
            HashMap configuration = (HashMap) super.getConfiguration();
            new ArrayList(0);
            String[] ids = new String[0];
            if (configuration.containsKey("source")) {
                try {
                    ids = (String[]) new ArrayList(ListParser.parse(configuration
                            .get("source").toString())).toArray(new String[0]);
                } catch (Exception e) {
                    Log2.logError(this.getClass(), e);
                }
            }
            long increment = 0;
            try {
                // A missing or non-Long increment is logged and the shift stays 0, so the original
                // ids are reloaded.
                increment = ((Long) data.get("increment_id")).longValue();
            } catch (Exception e) {
                Log2.logError(this.getClass(), e);
            }
            for (int i = 0; i < ids.length; i++) {
                try {
                    long id = new Long(ids[i]).longValue();
                    Entity entity = Engine.getInstance().getEntity(
                            id + increment, this.getSiteId());
                    if (entity != null) {
                        // A null entity leaves the old element; a failed load or a slot past the
                        // end of source is swallowed by the empty catch.
                        source.set(i, entity);
                    }
                } catch (Exception e) {
                }
            }
            return;
        }
    }

    /** Following are getters and setters for all settings */

    public int getAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(int alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
    }

    public int getBorder() {
        return border;
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public long[] getChild() {
        return child;
    }

    public void setChild(long[] child) {
        this.child = child;
    }

    public int getDivId() {
        return divId;
    }

    public void setDivId(int divId) {
        this.divId = divId;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public int getExtraWidth() {
        return extraWidth;
    }

    public void setExtraWidth(int extraWidth) {
        this.extraWidth = extraWidth;
    }

    public int getFollowRate() {
        return followRate;
    }

    public void setFollowRate(int followRate) {
        this.followRate = followRate;
    }

    public int getFollowSpeed() {
        return followSpeed;
    }

    public void setFollowSpeed(int followSpeed) {
        this.followSpeed = followSpeed;
    }

    public int getHorisontal() {
        return horisontal;
    }

    public void setHorisontal(int horisontal) {
        this.horisontal = horisontal;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setOpenOnClick(int openOnClick) {
        this.openOnClick = openOnClick;
    }

    public int getOpenOnClick() {
        return openOnClick;
    }

    public String getPosition() {
        return position;
    }

    public int getRightToLeft() {
        return rightToLeft;
    }

    public int getScroll() {
        return scroll;
    }

    public int getSeparator() {
        return separator;
    }

    public long getSiteID() {
        // Delegates to the site id held by AbstractModule, so both spellings read the same value.
        return this.getSiteId();
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setRightToLeft(int rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    public void setSeparator(int separator) {
        this.separator = separator;
    }

    public void setSiteID(long siteID) {
        this.setSiteId(siteID);
    }

    public Vector getSource() {
        return source;
    }

    public Style getStyle() {
        return style;
    }

    public void setSource(Vector source) {
        this.source = source;
    }

    public void setStyle(Style style) {
        this.style = style;
        // The new style is given this module's site and current fullFunctionalMenu flag;
        // setFullFunctionalMenu also updates the style, so the two stay in step in either order.
        this.style.setSiteID(this.getSiteID());
        this.style.setFullFunctionalMenu(fullFunctionalMenu);
    }

    public int getSubOffsetLeft() {
        return subOffsetLeft;
    }

    public int getSubOffsetTop() {
        return subOffsetTop;
    }

    public String getTextAlignment() {
        return textAlignment;
    }

    public int getTimeGap() {
        return timeGap;
    }

    public int getTop() {
        return top;
    }

    public String getTopSImagePosition() {
        return topSImagePosition;
    }

    public int getWidth() {
        return width;
    }

    public boolean isWidth100percent() {
        return width100percent;
    }

    public void setSubOffsetLeft(int subOffsetLeft) {
        this.subOffsetLeft = subOffsetLeft;
    }

    public void setSubOffsetTop(int subOffsetTop) {
        this.subOffsetTop = subOffsetTop;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public void setTimeGap(int timeGap) {
        this.timeGap = timeGap;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setTopSImagePosition(String topSImagePosition) {
        this.topSImagePosition = topSImagePosition;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setWidth100percent(boolean width100percent) {
        this.width100percent = width100percent;
    }

    public String toString() {
        String s = this.getClass().toString()
                + "\n Accesible fields:\n-----------------------------------------------------------------------\n";
        boolean show = false;
        // Lists every declared field with its runtime class and value; a field whose type name
        // ends in SimpleMenu shows a placeholder instead of its value, avoiding a walk into
        // another menu's toString.
        Field[] methods = this.getClass().getDeclaredFields();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getType().getName().endsWith("SimpleMenu")) {
                try {
                    s = s + methods[i].getName() + ":"
                            + methods[i].get(this).getClass() + "=<"
                            + methods[i].get(this) + ">\n";
                    show = true;
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
            } else {
                try {
                    s = s + methods[i].getName() + ":"
                            + methods[i].get(this).getClass() + "=<"
                            + "cannot evaluate:can throw out of memory" + ">\n";
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }
        // show is set only when at least one field was printed with its value, so a class whose
        // fields all fail or are menus gets the none marker.
        if (!show) {
            s = s + "<--none-->  ";
        }

        return s
                + "\n---------------------------------------------------\n";
    }

    /**
     * Copies every declared field value into a new instance
     */
    public Object clone() {
        // Values are copied by reference, so child, source and style are shared with the original,
        // which is why getSubCode copies child before editing it; setting a static final field
        // such as serialVersionUID throws and that field is skipped.
        SimpleMenu instance = new SimpleMenu();
        Field[] fiels = this.getClass().getDeclaredFields();

        for (int i = 0; i < fiels.length; i++) {
            try {
                fiels[i].set(instance, fiels[i].get(this));
            } catch (Exception e) {
                continue;
            }
        }

        return instance;
    }

    /**
     * This method is used to generate menu item
     *
     * @return MenuItem
     */
    public MenuItem toMenuItem() {
        // Only the name and id are carried over into the MenuItem.
        MenuItem mi = new MenuItem();
        mi.setName(this.getName());
        mi.setId(this.getId());
        return mi;
    }

    /**
     * This method is used to deliver menu template to the browser
     *
     * @return JavaScript lines, which will be added to the code
     */

    public String getJavaScriptTemplate() {
        // fullFunctionalMenu chooses between the full and the simple template resource; the choice
        // also goes to the style through setFullFunctionalMenu and setStyle.
        if (this.fullFunctionalMenu) {
            return ResourceReader.readResource("mmenu.js");
        } else {
            return ResourceReader.readResource("mmenu_simple.js");
        }
    }

    public boolean isPreparedForFrontOffice() {
        return isPreparedForFrontOffice;
    }

    public void setPreparedForFrontOffice(boolean isPreparedForFrontOffice) {
        this.isPreparedForFrontOffice = isPreparedForFrontOffice;
    }

    public boolean isFullFunctionalMenu() {
        return fullFunctionalMenu;
    }

    public void setFullFunctionalMenu(boolean fullFunctionalMenu) {
        this.fullFunctionalMenu = fullFunctionalMenu;
        style.setFullFunctionalMenu(fullFunctionalMenu);
    }

    /**
     * Returns the data path of an (arbitrary) entity
     *
     * @param mainEntity the entity's serial identifier
     * @param siteId the site's serial ID
     *
     * @return String data path, or an empty string on failure
     */
    public static String getDataPath(long mainEntity, long siteId) {
        try {
            return Engine.getInstance().getPath(mainEntity, siteId);
        } catch (DatabaseException ex) {
            // A DatabaseException gives an empty path instead of propagating.
            return "";
        }
    }

    /**
     * Alias for Engine.getInstance().getModule(...)
     *
     * @param id the module's serial identifier
     * @param siteId the site's serial ID
     *
     * @return AbstractModule loaded module by ID, or null on failure
     */
    public static AbstractModule getModule(long id, long siteId) {
        try {
            return Engine.getInstance().getModule(id, siteId);
        } catch (DatabaseException ex) {
            // A DatabaseException gives null, so callers must check the result.
            return null;
        }
    }

    public void notify(int message, long sender, long target,
            String message_data) {
    }

    public int[] getListenerMessage() {
        // Returns an empty array, so this module names no message types.
        return new int[] {};
    }

    public void init() {
    }

    public void destroy() {
    }

    /**
     * Returns the div block
     *
     * @return String
     */
    public String getHtmlDiv() {
        return htmlDiv;
    }

    /**
     * Returns the temporarily generated links
     *
     * @return String
     */
    public String getTempHtmlDiv() {
        // A parent menu reads this after running the child's getSubCode and copies it into its own
        // htmlDiv.
        return tempHtmlDiv;
    }

}
