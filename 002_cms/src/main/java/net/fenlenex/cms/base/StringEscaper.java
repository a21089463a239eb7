package net.fenlenex.cms.base;

/**
 * StringEscaper escapes strings so they can be embedded into SQL statements of the storage database.
 */
public class StringEscaper {

    /**
     * All methods are static; an instance holds no state.
     */
    public StringEscaper() {
    }

    /**
     * Returns an escaped version of the input String. Backslashes, quotes and line breaks are prefixed with a backslash.
     * @param queryString The input String
     * @return An escaped String, or an empty String for null
     */
    public static String escape(String queryString) {
        String result = "";
        String tmp1 = "";
        String tmp2 = "";

        // null value cannot be replaced
        if (queryString == null) {
            // Null yields an empty string, never null.
            return "";
        } else {
            result = queryString;
        }

        // Each insertion adds one backslash and i then steps onto the original character, so
        // nothing is escaped twice; e.g. a'b becomes a\'b and a\b becomes a\\b.
        for (int i = 0; i < result.length(); i++) {
            // Backslash is checked first, so backslashes added for later characters are never
            // doubled.
            if (result.charAt(i) == '\\') {
                tmp1 = result.substring(0, i);
                tmp2 = result.substring(i + 1);
                result = tmp1 + "\\\\" + tmp2;
                i++;
            }
            if (result.charAt(i) == '\'') {
                tmp1 = result.substring(0, i);
                tmp2 = result.substring(i + 1);
                result = tmp1 + "\\'" + tmp2;
                i++;
            }
            if (result.charAt(i) == '\"') {
                tmp1 = result.substring(0, i);
                tmp2 = result.substring(i + 1);
                result = tmp1 + "\\\"" + tmp2;
                i++;
            }
            if (result.charAt(i) == '\n') {
                tmp1 = result.substring(0, i);
                tmp2 = result.substring(i + 1);
                result = tmp1 + "\\n" + tmp2;
                i++;
            }
            if (result.charAt(i) == '\r') {
                tmp1 = result.substring(0, i);
                tmp2 = result.substring(i + 1);
                result = tmp1 + "\\r" + tmp2;
                i++;
            }
        }
        return result;
    }
}
