package net.fenlenex.cms.logic.util;

/**
 * Makes names and texts given by users safe to be shown inside HTML: the characters that HTML
 * gives a meaning to are replaced by their entities, so "a<b" becomes "a&lt;b".
 */
public class NameSanitizer {

    private NameSanitizer() {
    }

    /**
     * Escapes &amp;, &lt;, &gt;, the double and the single quote. Null is returned as null.
     */
    public static String sanitize(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
