package net.fenlenex.cms.view.support;

import java.util.Comparator;
import java.util.Locale;

/**
 *
 * This comparator compare two strings containing a language code.
 * The comparison compare their natural language names.
 *
 */
public class LocaleNameComparator implements java.util.Comparator {

    /**
     * Display locale for the language names; the order depends on which locale is given.
     */
    private Locale locale = null;

    private LocaleNameComparator() { }

    public LocaleNameComparator(Locale l) {
        locale = l;
    }

    public int compare(Object a, Object b) {

        // Each argument must be a language code String. The codes are compared by their language
        // names, not by the codes themselves.
        Locale localeA = new Locale((String)a);
        Locale localeB = new Locale((String)b);
        String nameA = localeA.getDisplayLanguage(locale);
        String nameB = localeB.getDisplayLanguage(locale);
        // Lowercasing ignores case, so "english" and "English" compare as equal.
        return nameA.toLowerCase().compareTo(nameB.toLowerCase());

    }

}
