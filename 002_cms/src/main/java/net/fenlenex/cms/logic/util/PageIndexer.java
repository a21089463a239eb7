/*
 * Builds a word index of page text and answers word searches ranked by relevance. Indexing strips
 * entities and tags from a page's content and its template's XSL, then buffers each lowercased
 * word with the set of page ID strings that contain it. The buffer is a static Hashtable shared by
 * every instance, and it is written to storage through ConnectionPool.persistIndex. Searching
 * combines the stored ID sets: withAll intersects them, withAny unions them and withNone subtracts
 * them. Each remaining page is scored by rendering it and counting weighted term matches, and the
 * IDs come back best first. updatePage deletes a page's stored entries before reindexing it and
 * its realizations.
 */
package net.fenlenex.cms.logic.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import jregex.MatchIterator;
import jregex.MatchResult;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.naming.TemplateTransformer;

/**
 * This class indexes page contents for seraching.
 */

public class PageIndexer implements Serializable {

	// data members
	private static Hashtable index = new Hashtable();

	// methods
	public Vector searchPages(Vector withAll, Vector withAny, Vector withNone,
			long siteID) throws DatabaseException {

		// Pages are referred to by ID strings, and each word is looked up on its own in the stored
		// index for siteID.
		ConnectionPool pool = ConnectionPool.getInstance();
		TreeSet all = new TreeSet();
		// Starts from the first word's IDs and drops any ID missing from a later word's set, so
		// only pages containing every word remain; for example {1,2,3} and {2,3,4} leave {2,3}.
		if (withAll.size() > 0) {
			all = pool.findWordIds((String) withAll.get(0), siteID);
			for (int i = 1; i < withAll.size(); i++) {
				TreeSet oneByOne = pool.findWordIds((String) withAll.get(i),
						siteID);
				Iterator iter = all.iterator();
				while (iter.hasNext()) {
					if (!oneByOne.contains(iter.next()))
						iter.remove();
				}
			}
		}

		TreeSet any = new TreeSet();
		if (withAny.size() > 0) {
			any = pool.findWordIds((String) withAny.get(0), siteID);
			for (int i = 1; i < withAny.size(); i++)
				any.addAll(pool.findWordIds((String) withAny.get(i), siteID));
		}
		// When withAll is non-empty, this keeps only the pages that also contain at least one
		// withAny word. When withAll is empty, the withAny union becomes the candidate set, and
		// with both empty the result is empty.
		Iterator iter = all.iterator();
		if (withAny.size() > 0)
			while (iter.hasNext())
				if (!any.contains(iter.next()))
					iter.remove();
		if (withAll.size() == 0)
			all = any;

		TreeSet none = new TreeSet();
		if (withNone.size() > 0) {
			none = pool.findWordIds((String) withNone.get(0), siteID);
			for (int i = 1; i < withNone.size(); i++)
				none.addAll(pool.findWordIds((String) withNone.get(i), siteID));
		}
		// Any page holding even one excluded word is removed.
		iter = all.iterator();
		while (iter.hasNext())
			if (none.contains(iter.next()))
				iter.remove();

		Vector results = new Vector();
		iter = all.iterator();
		Engine engine = Engine.getInstance();
		while (iter.hasNext()) {
			Page found;
			try {
				// IDs are stored as decimal strings; a cache failure leaves found null, and the
				// page is still scored and listed.
				found = (Page) engine.getEntity(Long.parseLong((String) iter.next()), siteID);
			} catch (CacheException e) {
				found = null;
			}
			double score;
			try {
				// Only the withAll terms are scored, so pages found through withAny alone score by
				// withAll matches only; any failure, including a null page, scores 0.
				score = scorePage(withAll, found, siteID);
			} catch (Exception e) {
				score = 0.0;
			}
			insertSorted(results, found, score);
		}

		// Each Pair is replaced by its page's ID string, and an entry whose page is null becomes
		// "0".
		for (int i = 0; i < results.size(); i++)
			try {
				results.set(i, ""
						+ ((Page) ((Pair) results.get(i)).getFirst()).getId());
			} catch (NullPointerException ex) {
				results.set(i, "0");
			}
		// insertSorted keeps the lowest score first; reversed, the best match comes first.
		Collections.reverse(results);
		return results;

	}
	
	private static void insertSortedPage(Vector list, Page page, double score) {
		try {
			if (((Double) ((Pair) list.firstElement()).getSecond()).doubleValue() >= score) {
				list.add(0, new Pair(page, new Double(score)));
				return;
			}
			if (((Double) ((Pair) list.lastElement()).getSecond()).doubleValue() <= score) {
				list.add(new Pair(page, new Double(score)));
				return;
			}	
		} catch (Exception ex1) {
		}
		int start = 0;
		int end = list.size();
		boolean startFound = false;
		boolean endFound = false;
		Pair startFoundRow = null;
		Pair endFoundRow = null;
		while (true) {
			startFoundRow = null;
			endFoundRow = null;
			
			int middle = (start + end) / 2;
			try {
				startFoundRow = (Pair)(list.get(middle));
			} catch (Exception ex) {
				startFound = true;
			}
			try {
				endFoundRow = (Pair)(list.get(middle + 1));
			} catch (Exception ex) {
				endFound = true;
			}
			
			if (startFound & endFound) {
				list.add(middle, new Pair(page, new Double(score)));
				return;
			}

			if (((Double)(startFoundRow.getSecond())).doubleValue() <= score)
				startFound = true;
			if (((Double)(endFoundRow.getSecond())).doubleValue() >= score)
				endFound = true;
			
			if (startFound & endFound) {
				list.add(middle, new Pair(page, new Double(score)));
				return;
			}			
			if (!startFound) end = middle;
			if (!startFound) start = middle;
		}

	}

	/**
	 * Returns the word's page ID strings in the iteration order of the set from the pool.
	 */
	public Vector lookupWord(String word, long siteID) throws DatabaseException {
		ConnectionPool pool = ConnectionPool.getInstance();
		return new Vector(pool.findWordIds(word, siteID));
	}

	/**
	 * Persists everything buffered for siteID, then swaps in an empty table; because the table is
	 * static, this empties the buffer for every instance.
	 */
	private void clearIndex(long siteID) throws DatabaseException {
		Date time = new Date();
		ConnectionPool pool = ConnectionPool.getInstance();
		pool.persistIndex(index, siteID);
		index = new Hashtable();
	}

	public void updatePage(Page page, long siteID) throws DatabaseException,
			CacheException {
		ConnectionPool pool = ConnectionPool.getInstance();
		// Stored entries for this page ID are deleted first so that words no longer on the page
		// stop pointing at it.
		pool.removeEntries("" + page.getId(), siteID);
		indexPageTree(page, siteID);
		clearIndex(siteID);
	}

	public void removePageEntries(long pageID, long siteID)
			throws DatabaseException {
		ConnectionPool pool = ConnectionPool.getInstance();
		pool.removeEntries("" + pageID, siteID);
	}

	private void indexPages(Page[] pages, long siteID) throws DatabaseException,
			CacheException {
		Engine engine = Engine.getInstance();
		for (int i = 0; i < pages.length; i++) {

			// preparing text
			Page page = pages[i];
			// The indexed text is the page's XML content token plus its template's XSL token,
			// reached through the Limits entity whose getMaxCount value is used as the token ID.
			XMLPart part = engine.getXmlPart(page.getXMLID(), siteID);
			Token contentToken = engine.getToken(part.getContentID(), siteID);
			String content = contentToken.getValue();
			Template template = engine.getTemplate(page.getTemplateID(), siteID, page.getLanguage());
			Limits xslPart = engine.getLimits(template.getXSLID(), siteID);
			Token tokenXsl = engine.getToken(xslPart.getMaxCount(), siteID);
			String xsl = tokenXsl.getValue();
			// Entities and tags become spaces instead of being deleted, so the words on either
			// side stay separate.
			content = HtmlPatterns.PROTECTED_AMP.replacer(" ").replace(content);
			xsl = HtmlPatterns.AMP_ENTITY.replacer(" ").replace(xsl);
			content = HtmlPatterns.PROTECTED_TAG.replacer(" ").replace(content);
			content = HtmlPatterns.TAG.replacer(" ").replace(content);
			xsl = HtmlPatterns.TAG.replacer(" ").replace(xsl);
			xsl = HtmlPatterns.ESCAPED_TAG_ENTITY.replacer(" ").replace(xsl);
			String document = content + " " + xsl;

			// indexing words
			MatchIterator matches = HtmlPatterns.WORD_UNICODE.matcher(document).findAll();
			while (matches.hasMore()) {
				// The buffer is flushed once it holds more than 10000 distinct words, checked
				// before each new word is added.
				if (index.size() > 10000) clearIndex(siteID);
				MatchResult match = matches.nextMatch();
				String word = document.substring(match.start(), match.end());
				// Words are keyed in lower case, so different casings of a word share one ID set.
				word = word.toLowerCase();
				TreeSet pageList = (TreeSet) index.get(word);
				if (pageList != null) {
					pageList.add("" + page.getId());
					index.put(word, pageList);
				} else {
					pageList = new TreeSet();
					pageList.add(new Long(page.getId()+"").toString());
					index.put(word, pageList);
				}
			}

			// Flushing after every page means each page's words are persisted before the next page
			// is read.
			clearIndex(siteID);
		}
	}

	private void indexPageTree(Page page, long siteID) throws DatabaseException,
			CacheException {
		Engine engine = Engine.getInstance();
		ArrayList allPages = new ArrayList();
		allPages.add(page);
		// The page comes first, followed by the realizations the engine returns for it.
		allPages.addAll(Arrays.asList(engine.getPageRealizations(page, siteID)));
		indexPages((Page[]) allPages.toArray(new Page[0]), siteID);
	}

	public static double scorePage(Vector term, Page page, long siteID)
			throws CacheException, DatabaseException {

		// loading page data & composing XHTML
		double score = 0.0;
		// The page is rendered by TemplateTransformer from its template's XSL token and its
		// content token, and this rendered XHTML is what gets scored.
		Engine engine = Engine.getInstance();
		String xhtml = "";
		try {
			XMLPart part = (XMLPart) engine.getEntity(page.getXMLID(), siteID);
			Template template = (Template) engine.getEntity(page.getTemplateID(), siteID);
			// A template without XSL throws here, and the catch below turns that into a score of
			// 0.
			if (template.getXSLID() == 0) throw new ProcessingException();
			Limits xsl = (Limits) engine.getEntity(template.getXSLID(), siteID);
			TemplateTransformer transformer = new TemplateTransformer(
					((Token) engine.getEntity(xsl.getMaxCount(), siteID)).getValue(),
					((Token) engine.getEntity(part.getContentID(), siteID)).getValue());
			xhtml = transformer.render(siteID, true);
			// The title is appended as a title element, so term matches in the page title earn the
			// title weight.
			xhtml += "<title>" + page.getTitle() + "</title>";
		} catch (Exception ex) {
			return 0;
		}

		// init state vars
		String[] tag = { "<h1", "<h2", "<h3", "<h4", "<h5", "<h6", "<title",
				"<strong", "<em", "<b", "<i" };
		// The arrays are parallel: index k names the same tag in tag, endTag, tagPos, endTagPos,
		// tagMode and weight, and tagPos holds how many characters of each tag have matched so
		// far.
		int[] tagPos = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		boolean[] tagMode = { false, false, false, false, false, false, false,
				false, false, false, false };
		String[] endTag = { "</h1", "</h2", "</h3", "</h4", "</h5", "</h6",
				"</title", "</strong", "</em", "</b", "</i" };
		int[] endTagPos = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		double[] weight = { 6, 5, 4, 3, 2, 1, 20, 5, 2, 4, 3 };
		String[] searchTerm = new String[term.size()];
		term.toArray(searchTerm);
		int[] termPos = new int[searchTerm.length];
		for (int i = 0; i < termPos.length; i++)
			termPos[i] = 0;
		boolean tagContMode = false;
		boolean scriptContMode = false;
		String scriptTag = "<script";
		int scriptTagPos = 0;
		String scriptEndTag = "</script";
		int scriptEndTagPos = 0;
		int matchesNo = 0;

		// parsing and scoring
		char future = xhtml.charAt(0);
		// The text is scanned one character at a time with one character of lookahead. Past the
		// end, the lookahead is a space, so a tag name ending the text still counts as bounded.
		for (int i = 0; i < xhtml.length(); i++) {

			char current = future;
			try {
				future = xhtml.charAt(i + 1);
			} catch (Exception e) {
				future = ' ';
			}
			// A tag name is recognised only when the next character is a boundary, so "<b>" opens
			// bold while "<br>" and "<body" do not.
			boolean isTagBound = isTagBoundary(future);

			// Between '<' and '>' the scanner is inside markup, and terms matched there are
			// ignored.
			if (current == '<')
				tagContMode = true;
			if (current == '>')
				tagContMode = false;

			// Everything between "<script" and "</script" is skipped for tag and term matching.
			// The end tag is checked before the skip below, so it can still close the script.
			if (current == scriptTag.charAt(scriptTagPos)) {
				if ((scriptTagPos == scriptTag.length() - 1) && isTagBound) {
					scriptTagPos = 0;
					scriptContMode = true;
				}
				scriptTagPos++;
				if (scriptTagPos == scriptTag.length())
					scriptTagPos = 0;
			} else
				scriptTagPos = 0;

			if (current == scriptEndTag.charAt(scriptEndTagPos)) {
				if ((scriptEndTagPos == scriptEndTag.length() - 1)
						&& isTagBound) {
					scriptEndTagPos = 0;
					scriptContMode = false;
				}
				scriptEndTagPos++;
				if (scriptEndTagPos == scriptEndTag.length())
					scriptEndTagPos = 0;
			} else
				scriptEndTagPos = 0;

			if (scriptContMode)
				continue;

			// A mismatch restarts that tag's match at its first character.
			for (int k = 0; k < tag.length; k++)
				if (current == tag[k].charAt(tagPos[k])) {
					if ((tagPos[k] == tag[k].length() - 1) && isTagBound) {
						tagPos[k] = 0;
						tagMode[k] = true;
					}
					tagPos[k]++;
					if (tagPos[k] == tag[k].length())
						tagPos[k] = 0;
				} else
					tagPos[k] = 0;

			for (int k = 0; k < endTag.length; k++)
				if (current == endTag[k].charAt(endTagPos[k])) {
					if ((endTagPos[k] == endTag[k].length() - 1) && isTagBound) {
						endTagPos[k] = 0;
						tagMode[k] = false;
					}
					endTagPos[k]++;
					if (endTagPos[k] == endTag[k].length())
						endTagPos[k] = 0;
				} else
					endTagPos[k] = 0;

			if (!tagContMode) {
				// Terms are compared character by character with case kept, and each full match
				// adds the weight of every open tag plus one to matchesNo. For example, a term
				// inside h2 and strong scores 5+5 plus 1, which is 11.
				for (int k = 0; k < searchTerm.length; k++) {
					if (current == searchTerm[k].charAt(termPos[k])) {
						if (termPos[k] == searchTerm[k].length() - 1) {
							termPos[k] = 0;
							for (int t = 0; t < tagMode.length; t++)
								if (tagMode[t])
									score += weight[t];
							matchesNo++;
						} else
							termPos[k]++;

					} else
						termPos[k] = 0;
				}
			}
		}

		// returning
		return score + matchesNo;
	}

	/**
	 * A boundary is '>', a space, CR or LF.
	 */
	private static boolean isTagBoundary(char bound) {
		return bound == '>' || bound == ' ' || bound == '\r' || bound == '\n';
	}

	/**
	 * Keeps the list in ascending score order, and ties go to the front. An empty list makes
	 * firstElement throw, so the entry is simply appended.
	 */
	static void insertSorted(Vector list, Object object, double score) {
		try {
			if (((Double) ((Pair) list.firstElement()).getSecond())
					.doubleValue() >= score) {
				list.add(0, new Pair(object, new Double(score)));
				return;
			}
			if (((Double) ((Pair) list.lastElement()).getSecond()).doubleValue() <= score) {
				list.add(new Pair(object, new Double(score)));
				return;
			}
		} catch (Exception ex1) {
			list.add(new Pair(object, new Double(score)));
			return;
		}
		// the list runs from the lowest score up: the entry goes between a lower and a higher one
		for (int i = 0; i < list.size() - 1; i++) {
			// For example, with scores [1,3,5] and score 4, the loop stops at i=1 because 3 <= 4
			// <= 5, and inserts at index 2, giving [1,3,4,5].
			Pair startFound = (Pair) list.get(i + 1);
			Pair endFound = (Pair) list.get(i);
			if (((Double) startFound.getSecond()).doubleValue() >= score
					&& ((Double) endFound.getSecond()).doubleValue() <= score) {
				list.add(i + 1, new Pair(object, new Double(score)));
				return;
			}
		}
	}

}
