package net.fenlenex.cms.modules.calendar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Links the calendar module to the rest of the system: the year range in the script's form, the
 * script's language and theme files under the web root, section names and the days on which the
 * news of the source sections are published.
 */
public class CalendarAdapter implements Serializable {

    static final long serialVersionUID = -2018574530381245561L;

    /** Folder of the script's language files, under the web root. */
    private static final String LANG_DIR = "/jsp/js/jsCalendar/lang/";
    /** Folder of the script's stylesheets, under the web root. */
    private static final String THEME_DIR = "/jsp/js/jsCalendar/theme/";

    /**
     * Turns a year range as the editor gives it ("2000-2009", "2000, 2009", "[2000, 2009]") into
     * the script's form "[2000, 2009]". One year gives a range of that year alone, none the
     * current year.
     */
    public String adaptRangeDate(String range) {
        ArrayList years = new ArrayList();
        if (range != null) {
            StringBuffer digits = new StringBuffer();
            for (int i = 0; i <= range.length(); i++) {
                char c = i < range.length() ? range.charAt(i) : ' ';
                if (Character.isDigit(c)) {
                    digits.append(c);
                } else if (digits.length() > 0) {
                    years.add(new Integer(digits.toString()));
                    digits.setLength(0);
                }
            }
        }
        int first;
        int last;
        if (years.size() == 0) {
            first = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
            last = first;
        } else {
            first = ((Integer) years.get(0)).intValue();
            last = ((Integer) years.get(years.size() > 1 ? 1 : 0)).intValue();
        }
        if (first > last) {
            int t = first;
            first = last;
            last = t;
        }
        return "[" + first + ", " + last + "]";
    }

    /**
     * Turns the script's form "[2000, 2009]" back into the editor's form "2000-2009".
     */
    public String getAdaptRangeDate(String range) {
        if (range == null) {
            return "";
        }
        String r = range.trim();
        if (r.startsWith("[")) {
            r = r.substring(1);
        }
        if (r.endsWith("]")) {
            r = r.substring(0, r.length() - 1);
        }
        int comma = r.indexOf(',');
        if (comma == -1) {
            return r.trim();
        }
        return r.substring(0, comma).trim() + "-" + r.substring(comma + 1).trim();
    }

    /**
     * The script's language files under the web root: file name to the name of its language in
     * the given locale (the file name where it names no known language).
     */
    public Map getLanguages(Locale defaultLocale, String rootPath) {
        Map languages = new TreeMap();
        String[] files = listFiles(rootPath + LANG_DIR, ".js");
        for (int i = 0; i < files.length; i++) {
            // "calendar-en.js" holds the language "en"
            String code = files[i].substring(0, files[i].length() - 3);
            int dash = code.indexOf('-');
            if (dash != -1) {
                code = code.substring(dash + 1);
            }
            String[] parts = code.split("[-_]");
            Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            String display = locale.getDisplayName(defaultLocale);
            if (display == null || display.length() == 0 || display.equalsIgnoreCase(code)) {
                display = files[i];
            }
            languages.put(files[i], display);
        }
        return languages;
    }

    /**
     * The script's stylesheets under the web root: file name to theme name (the file name
     * without ".css").
     */
    public Map getThemes(String rootPath) {
        Map themes = new TreeMap();
        String[] files = listFiles(rootPath + THEME_DIR, ".css");
        for (int i = 0; i < files.length; i++) {
            themes.put(files[i], files[i].substring(0, files[i].length() - 4));
        }
        return themes;
    }

    /**
     * The name of the section, or an empty string when it can't be read.
     */
    public String getSectionName(long sectionId, long siteId) {
        try {
            Entity section = Engine.getInstance().getEntity(sectionId, siteId);
            if (section != null) {
                return section.getName();
            }
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        return "";
    }

    /**
     * The days, in order and each once, on which a published news page of the source sections
     * begins its publication. The source holds the sections or their ids.
     */
    public CalendarDate[] getPublicationDateArray(ArrayList source, long siteId) {
        Map dates = new TreeMap();
        if (source == null) {
            return new CalendarDate[0];
        }
        Engine engine = Engine.getInstance();
        long now = System.currentTimeMillis();
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            try {
                long sectionId = item instanceof Entity
                        ? ((Entity) item).getId()
                        : Long.parseLong(item.toString());
                Data[] children = engine.getChildren(sectionId, siteId);
                for (int k = 0; children != null && k < children.length; k++) {
                    if (!(children[k] instanceof Page)) {
                        continue;
                    }
                    Page page = (Page) children[k];
                    if (!page.isNews() || !page.getStatus()
                            || (page.getState() & Page.PAGE_PUBLISHED) != Page.PAGE_PUBLISHED) {
                        continue;
                    }
                    if (page.getUnpublicationTime() != 0 && page.getUnpublicationTime() < now) {
                        continue;
                    }
                    if (page.getPublicationTime() <= 0) {
                        continue;
                    }
                    CalendarDate date = new CalendarDate(page.getPublicationTime());
                    dates.put(new Long(date.getMls()), date);
                }
            } catch (Exception e) {
                Log2.logError(getClass(), e);
            }
        }
        return (CalendarDate[]) dates.values().toArray(new CalendarDate[0]);
    }

    /**
     * Names of the files in the folder that end with the suffix, in order.
     */
    private String[] listFiles(String dir, String suffix) {
        File[] files = new File(dir).listFiles();
        ArrayList names = new ArrayList();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(suffix)) {
                names.add(files[i].getName());
            }
        }
        java.util.Collections.sort(names);
        return (String[]) names.toArray(new String[0]);
    }
}
