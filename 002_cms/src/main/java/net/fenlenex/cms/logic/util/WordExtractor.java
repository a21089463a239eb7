/*
 * Splits text into lowercase runs of Unicode word characters using WORD_UNICODE. wordSet keeps
 * them sorted and distinct, while wordList keeps their order and repeats, so "The cat the" gives
 * [cat, the] and [the, cat, the]. An exception while matching is logged, and the words found so
 * far are returned.
 */
package net.fenlenex.cms.logic.util;

import java.util.TreeSet;
import java.util.Vector;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;

public class WordExtractor {

    public static TreeSet wordSet(String text) {
        Matcher m = HtmlPatterns.WORD_UNICODE.matcher(text);
        MatchIterator mi = m.findAll();
        TreeSet words = new TreeSet();
        try {
            while (mi.hasMore()) {
                MatchResult mr = mi.nextMatch();
                words.add(text.substring(mr.start(), mr.end()).toLowerCase());
            }
        } catch (Exception e) {
            Log2.logError(WordExtractor.class, e);
        }
        return words;
    }

    public static Vector wordList(String text) {
        Matcher m = HtmlPatterns.WORD_UNICODE.matcher(text);
        MatchIterator mi = m.findAll();
        Vector words = new Vector();
        try {
            while (mi.hasMore()) {
                MatchResult mr = mi.nextMatch();
                words.add(text.substring(mr.start(), mr.end()).toLowerCase());
            }
        } catch (Exception e) {
            Log2.logError(WordExtractor.class, e);
        }
        return words;
    }

}
