package net.fenlenex.cms.logic.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Character trie in which a node's value is the keyword ending at it, or null. Keywords with a
 * common prefix share nodes.
 */
public class KeywordTrie {

    /**
     * Creates a keyword trie
     * @param keywords list of keywords in this trie
     */
    public KeywordTrie(Collection keywords) {
        for (Iterator iterator = keywords.iterator(); iterator.hasNext();) {
            // The stored key is the element's toString(). An empty keyword adds no nodes.
            String key = iterator.next().toString();
            TrieNode node = root;
            for (int i = 0; i < key.length(); i++) {
                Object value = i == key.length() - 1 ? key : null;
                node = node.addChild(new Character(key.charAt(i)), value);
            }
        }
    }
    /**
     * Get value for a key
     * @param content content where the key may match
     * @param start the start position of the key
     * @return the value associated with the key
     */
    public Object matchAt(String content, int start) {
        // Returns the value of the deepest node reached from start, or null if that node ends no
        // keyword. With keywords "sdf" and "sdfg", content "sdfh" gives "sdf". A start at or past
        // the end gives null.
        if (start > content.length() - 1) return null;
        TrieNode node = root;
        TrieNode parent = node;
        Object match = null;
        for (int i = start; i < content.length(); i++) {
            parent = node;
            node = node.getChild(new Character(content.charAt(i)));
            if (node != null) match = node.value;
            if (node == null) return match;
        }
        return node.value;
    }
    /**
     * Get value for a key
     * @param content content where the key may match
     * @param start the start position of the key
     * @return the value associated with the key
     */
    public Object matchAt(StringBuffer content, int start) {
        // Same as the String version, reading from a StringBuffer.
        if (start > content.length() - 1) return null;
        TrieNode node = root;
        TrieNode parent = node;
        Object match = null;
        for (int i = start; i < content.length(); i++) {
            parent = node;
            node = node.getChild(new Character(content.charAt(i)));
            if (node != null) match = node.value;
            if (node == null) return match;
        }
        return node.value;
    }

    /**
     * Gets all matches for keywords in this trie
     * @param content the text to search
     * @return list of matches
     */
    public ArrayList findMatches(String content) {
        // Scans left to right and jumps past each match, so matches never overlap. With the
        // keywords in main, "asdfghj" gives "sdfg:1-5;" and "hj:5-7;".
        ArrayList matches = new ArrayList();
        for (int i = 0; i < content.length(); i++) {
            Object match = matchAt(content, i);
            if (match != null) {
                TrieMatch trieMatch = new TrieMatch(i, match.toString());
                matches.add(trieMatch);
                i += match.toString().length() - 1;
            }
        }
        return matches;
    }

    /**
     * The root holds no character and no keyword. Lookups start from its children.
     */
    private TrieNode root = new TrieNode("", null);

    /**
     * Children are keyed by Character.
     */
    class TrieNode {

        Map children = new HashMap();
        Object value = null;
        Object key = null;

        /**
         * Creates a Trie node
         * @param key the character of this node
         * @param value the keyword ending at this node, or null
         */
        public TrieNode(Object key, Object value) {
            this.value = value;
            this.key = key;
        }
        /**
         * Adds a child to this node
         * @param key the child's character
         * @param value the child's value
         * @return the added node
         */
        public TrieNode addChild(Object key, Object value) {
            if (children.containsKey(key)) {
                TrieNode existing = (TrieNode)children.get(key);
                if (value != null) existing.value = value;
                return existing;
            }
            TrieNode child = new TrieNode(key, value);
            children.put(key, child);
            return child;
        }
        /**
         * Gets the child for the given key
         * @param key the key
         * @return the child associated with the key
         */
        public TrieNode getChild(Object key) {
            return (TrieNode)children.get(key);
        }

    }

    class TrieMatch {
   
        private String text;
        private int start;
   
        TrieMatch(int start, String text) {
            this.start = start;
            this.text = text;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return start + text.length();
        }

        public String getText() {
            return text;
        }
   
        /**
         * Moves the match by direction and returns the new start. The end moves with it because it
         * is derived from start.
         */
        public int shift(int direction) {
            return start += direction;
        }
        
        public String toString() {
            return text + ":" + start + "-" + getEnd() + ";";
        }
    }

    /**
     * Rough timing of trie build and search over a 2,500,000-character text, 25 characters
     * repeated 100000 times.
     */
    public static void main(String[] str) {
        
        ArrayList keywords = new ArrayList();
        keywords.add("sdf");
        keywords.add("sdfg");
        keywords.add("hj");
        keywords.add("cvn");
        keywords.add("tyuio");
        keywords.add("we");
        keywords.add("qwer");
        keywords.add("uiop");
        keywords.add("vbnm.");
        String text = TextUtils.repeat("asdfghjklqwertyuiopzxcvvb", 100000);
        java.lang.System.out.println("len=" + text.length());
        long t = java.lang.System.currentTimeMillis();
        KeywordTrie trie = new KeywordTrie(keywords);
        java.lang.System.out.println("1:" +(java.lang.System.currentTimeMillis()-t));
        t = java.lang.System.currentTimeMillis();
        Log.log("e:/temp/test", trie.findMatches(text));
        java.lang.System.out.println("2:" + (java.lang.System.currentTimeMillis()-t));
    }
   
}
