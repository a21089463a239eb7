package net.fenlenex.cms.logic.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads back a list written by List.toString, such as "[12, 15]".
 */
public class ListParser {

    private ListParser() {
    }

    /**
     * Returns the items as trimmed strings in their order; the brackets are optional, empty items
     * are left out, and "[]" gives an empty list.
     */
    public static List parse(String text) {
        ArrayList items = new ArrayList();
        String s = text.trim();
        if (s.startsWith("[")) {
            s = s.substring(1);
        }
        if (s.endsWith("]")) {
            s = s.substring(0, s.length() - 1);
        }
        StringTokenizer tokens = new StringTokenizer(s, ",");
        while (tokens.hasMoreTokens()) {
            String item = tokens.nextToken().trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }
}
