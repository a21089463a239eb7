/*
 * Builds a language switcher as HTML: beginBlockStyle, then one copy of languageStyle per
 * configured entry with its link, name and image placeholders filled, then endBlockStyle. Each
 * entry in languages is read as display name, language code and image path. execute first collects
 * the languages in which the current page or template has a published realization. Those entries
 * link to the same item in that language, and the others fall back to the home page's realization.
 * previewLanguage builds the same markup with every link set to "#" and no engine lookups.
 */
package net.fenlenex.cms.modules.languages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

public class Languages extends AbstractModule implements DisabledInStandard {

    static final long serialVersionUID = 7360503820327886799L;
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.languages.module";

    private String widthSeparator = "1";

    /**
     * Placeholders replaced in languageStyle by execute and previewLanguage; whatever an entry
     * leaves unfilled is cleared afterwards, with LINK_TAG becoming "#" and the others becoming
     * empty.
     */
    private final String LINK_TAG = "<language_link/>";
    private final String LANGUAGE_NAME_TAG = "<language/>";
    private final String IMAGE_LINK = "<image_link/>";
    private final String IMAGE_ALT = "<image_alt/>";

    private String beginBlockStyle = "<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\"> <tr>";
    private String endBlockStyle = "</tr></table>";
    private String languageStyle = "<td> <a href=\"" + LINK_TAG + "\">" + LANGUAGE_NAME_TAG + "</a> </td>"
            + "<td><a href=\"" + LINK_TAG + "\"><img src=\"" + IMAGE_LINK + "\" alt=\"" + IMAGE_ALT + "\" border=\"0\" ></a></td> ";

    /**
     * One row per language: index 0 is the display name, index 1 the language code used for
     * lookups and URLs, and index 2 the image path, where an empty path means no image. Every row
     * needs all three, since both renderers read each index.
     */
    private String[][] languages = new String[0][3];

    public Languages() {
        setName("newlanguage");
    }

    @Override
    public void setConfiguration(Map map) {

        HashMap paramsMap = new HashMap();
        if (map != null) {
            paramsMap.putAll(map);
        }

        // Each option is a String array whose first element is used, and absent options keep their
        // current value. When no languages array is supplied, the current one is written into the
        // stored parameter map so that map still carries a languages entry.
        if (map.containsKey("name")) {
            setName(NameSanitizer.sanitize(((String[]) map.get("name"))[0]));
        }

        if (map.containsKey("width")) {
            setWidthSeparator(((String[]) map.get("width"))[0]);
        }

        if ((String[][]) map.get("languages") != null) {
            setLanguages((String[][]) map.get("languages"));
        } else {
            paramsMap.put("languages", getLanguages());
        }

        if (map.containsKey("beginBlockStyle")) {
            setBeginBlockStyle(((String[]) map.get("beginBlockStyle"))[0]);
        }

        if (map.containsKey("endBlockStyle")) {
            setEndBlockStyle(((String[]) map.get("endBlockStyle"))[0]);
        }

        if (map.containsKey("languageStyle")) {
            setLanguageStyle(((String[]) map.get("languageStyle"))[0]);
        }

        setParamsMap(paramsMap);
    }

    @Override
    public String execute(Map params, long dataId, String languageCode) {

        // draft skips the language check, so every entry falls through to the home-page branch; it
        // is set when the item is neither a page nor a template, or when loading it fails.
        // createLink is cleared for templates, which keeps every link at "#".
        boolean draft = false;
        boolean createLink = true;

        Engine engine = Engine.getInstance();

        ArrayList realLanguages = new ArrayList(0);
        Data data = null;
        try {
            data = engine.getData(dataId, getSiteId());
            if (data != null && !data.isPage() && !data.isTemplate()) {
                draft = true;
            }
            if (data != null && data.isTemplate()) {
                createLink = false;
            }
        } catch (CacheException | DatabaseException e) {
            draft = true;
        }


        if (!draft) {

            try {
                Site site = engine.getSite(getSiteId());

                if (data != null && data.isPage()) {

                    // The page is loaded in the site's language and its other-language
                    // realizations are listed; the code of each one that passes the flag check and
                    // has status true is collected.
                    Page page = engine.getPage(dataId, getSiteId(), site.getLanguage());
                    Page[] subPage = engine.getPageRealizations(page, getSiteId());

                    // a page counts only when both state flags 0x08 and 0x20 are set
                    if (((page.getState() & 0x28) == 0x28) && page.getStatus() == true) {
                        realLanguages.add(page.getLanguage());
                    }

                    for (int nCounter = 0; nCounter < subPage.length; nCounter++) {
                        if (((subPage[nCounter].getState() & 0x28) == 0x28) && subPage[nCounter].getStatus() == true) {
                            realLanguages.add(subPage[nCounter].getLanguage());
                        }
                    }

                } else {
                    if (data != null && data.isTemplate()) {
                        // For templates only the draft flag is checked: the main template and each
                        // realization that is not a draft contribute their language.
                        Template template = engine.getTemplate(dataId, getSiteId(), site.getLanguage());
                        Template[] subTemplate = engine.getTemplateRealizations(template, getSiteId());

                        if (template.isDraft() == false) {
                            realLanguages.add(template.getLanguage());
                        }
                        for (int nCounter = 0; nCounter < subTemplate.length; nCounter++) {
                            if (subTemplate[nCounter].isDraft() == false) {
                                realLanguages.add(subTemplate[nCounter].getLanguage());
                            }
                        }

                    }
                }

            } catch (DatabaseException databaseException) {
                Log2.logError(getClass(), databaseException);
            }
        }

        String draw = "";
        Engine engineForLinks = Engine.getInstance();

        String link = "#";
        String img = "";
        String alt = "";
        String flag = "";
        // language holds the markup built so far. Each pass fills a fresh copy of languageStyle
        // and appends it. Placeholders an entry leaves unfilled are cleared after the loop.
        String language = getBeginBlockStyle();
        for (int nCounter = 0; nCounter < languages.length; nCounter++) {

            draw = getLanguageStyle();

            // An entry whose code is among realLanguages links to the current item's URL in that
            // code. Otherwise link points at the home page in that code, but it is inserted only
            // when a realization of the home page in that exact code passes the same 0x28 and
            // status check; if none does, LINK_TAG is left in place and later becomes "#". A
            // failed URL lookup is logged and leaves link as "#".
            if (!draft && isRealLanguage(languages[nCounter][1], realLanguages)) {
                link = "#";
                try {
                    if (createLink) {
                        link = engineForLinks.getEntityUrl(dataId, getSiteId(), languages[nCounter][1]);
                    }
                } catch (Exception e) {
                    Log2.logError(getClass(), e);
                }
                draw = TextUtils.replaceAll(draw, LINK_TAG, link);
            } else {
                Page home = engine.getHomePage(getSiteId(), getSiteId());
                if (home != null) {
                    try {
                        Page[] subPage = engine.getPageRealizations(home, getSiteId());
                        try {
                            link = "#";
                            if (createLink) {
                                link = engineForLinks.getEntityUrl(home.getId(), getSiteId(), languages[nCounter][1]);
                            }
                        } catch (Exception e) {
                            Log2.logError(getClass(), e);
                        }
                        for (int nSubCounter = 0; nSubCounter < subPage.length; nSubCounter++) {
                            if (subPage[nSubCounter] != null && subPage[nSubCounter].getLanguage().compareTo(languages[nCounter][1]) == 0
                                    && ((subPage[nSubCounter].getState() & 0x28) == 0x28) && subPage[nSubCounter].getStatus() == true) {
                                draw = TextUtils.replaceAll(draw, LINK_TAG, link);
                            }
                        }
                    } catch (DatabaseException databaseException) {
                        Log2.logError(getClass(), databaseException);
                    }
                }
            }

            // Image placeholders are filled only when a path is set. For a row {"Deutsch", "de",
            // "flags/de.png"}, alt becomes "DE" and the image source becomes the path.
            if (!languages[nCounter][2].equals("")) {
                alt = languages[nCounter][1].toUpperCase();
                img = languages[nCounter][2];
                draw = TextUtils.replaceAll(draw, IMAGE_ALT, alt);
                draw = TextUtils.replaceAll(draw, IMAGE_LINK, img);
            }

            // Only the display name passes through NameSanitizer; the link, alt text and image
            // path are inserted as they are.
            draw = TextUtils.replaceAll(draw, LANGUAGE_NAME_TAG, NameSanitizer.sanitize(languages[nCounter][0]));
            language += draw;
        }

        // Clearing runs before endBlockStyle is added, so placeholders inside the configured
        // footer are left as written.
        draw = TextUtils.replaceAll(language, LANGUAGE_NAME_TAG, "");
        draw = TextUtils.replaceAll(draw, IMAGE_ALT, "");
        draw = TextUtils.replaceAll(draw, IMAGE_LINK, "");
        draw = TextUtils.replaceAll(draw, LINK_TAG, "#");

        draw += getEndBlockStyle();

        return draw;
    }

    @Override
    protected ResourceBundle getResourceBundle(String languageCode) {
        // Bundles are looked up by language code alone, with an empty country, under this module's
        // base name.
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(languageCode, ""));
    }

    public void setWidthSeparator(String widthSeparator) {
        this.widthSeparator = widthSeparator;
    }

    public String getWidthSeparator() {
        return widthSeparator;
    }

    /**
     * Linear scan with String.equals, so a language collected more than once still matches, and an
     * empty list always returns false.
     */
    private boolean isRealLanguage(String lang, ArrayList realLangs) {
        for (int nLanguage = 0; nLanguage < realLangs.size(); nLanguage++) {

            if (lang.equals((String) realLangs.get(nLanguage))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the outer array into a new one of the same length. The rows themselves are shared
     * with the caller, so later changes to a row show up here, and the three-element rows
     * allocated first are replaced by the copy.
     */
    public void setLanguages(String[][] languages) {
        this.languages = new String[languages.length][3];
        System.arraycopy(languages, 0, this.languages, 0, languages.length);
    }

    public String[][] getLanguages() {
        return languages;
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

    public String getBeginBlockStyle() {
        return beginBlockStyle;
    }

    public void setBeginBlockStyle(String beginBlockStyle) {
        this.beginBlockStyle = beginBlockStyle;
    }

    public String getEndBlockStyle() {
        return endBlockStyle;
    }

    public void setEndBlockStyle(String endBlockStyle) {
        this.endBlockStyle = endBlockStyle;
    }

    public String getLanguageStyle() {
        return languageStyle;
    }

    public void setLanguageStyle(String languageStyle) {
        this.languageStyle = languageStyle;
    }

    public String previewLanguage() {

        String link;
        String img;
        String alt;
        String draw = "";

        String language = getBeginBlockStyle();

        for (int nCounter = 0; nCounter < languages.length; nCounter++) {

            // Unlike execute, each pass appends languageStyle to the accumulated markup and runs
            // the replacements over the whole string. LINK_TAG is set to "#" directly, and no
            // engine or site data is read.
            draw = language + getLanguageStyle();
            link = "#";

            draw = TextUtils.replaceAll(draw, LINK_TAG, link);

            if (!languages[nCounter][2].equals("")) {
                alt = languages[nCounter][1].toUpperCase();
                img = languages[nCounter][2];
                draw = TextUtils.replaceAll(draw, IMAGE_ALT, alt);
                draw = TextUtils.replaceAll(draw, IMAGE_LINK, img);
            }

            draw = TextUtils.replaceAll(draw, LANGUAGE_NAME_TAG, NameSanitizer.sanitize(languages[nCounter][0]));
            language = draw;
        }

        draw = TextUtils.replaceAll(language, LANGUAGE_NAME_TAG, "");
        draw = TextUtils.replaceAll(draw, IMAGE_ALT, "");
        draw = TextUtils.replaceAll(draw, IMAGE_LINK, "");
        draw = TextUtils.replaceAll(draw, LINK_TAG, "#");

        draw += getEndBlockStyle();

        return draw;
    }
}
