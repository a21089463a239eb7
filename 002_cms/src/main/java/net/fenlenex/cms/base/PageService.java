/*
 * Declares page operations: create, load, update and delete, lookups by link, section, date,
 * template or search terms, per-language realizations and name checks. Every method but
 * copyPageTable takes a siteId; copyPageTable works on table names with an id offset and old and
 * new section ids, and declares no DatabaseException. PageTable holds the static names and fixes
 * suffix() at "page".
 */
package net.fenlenex.cms.base;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Page;

/**
 * Page operations. Each method takes the siteId of the site whose tables it works on.
 */
public interface PageService {

	public Page createPage(Page pg, long siteId) throws DatabaseException;

	public Page getPage(long pageId, long siteId) throws DatabaseException;

	/**
	 * Unlike createPage, update takes the acting userId and answers with a boolean rather than the
	 * Page.
	 */
	public boolean updatePage(Page pg, long siteId, long userId) throws DatabaseException;

	public boolean deletePage(long pageId, long siteId) throws DatabaseException;

	public Page[] findPagesByLink(String pageLink, String sectionLink, long siteId) throws DatabaseException;

	/**
	 * Takes sectionId before siteId, while listPagesPublishedOn and listPageNames put siteId
	 * first.
	 */
	public Page[] listPagesBySection(long sectionId, long siteId) throws DatabaseException;

	public Page[] getPages(long siteId) throws DatabaseException;

	public Page[] listPagesPublishedOn(long date, long siteId, long sectionId) throws DatabaseException;

	public Page[] listPagesInRange(long from, long to, long siteId) throws DatabaseException;

	public Page[] getPagesByTemplate(long templateId, long siteId) throws DatabaseException;

	public Page[] searchPages(String name, String sectionName, String authorName, int status, long siteId, int sortMode, boolean ascending) throws DatabaseException;

	/**
	 * Puts siteId first, then pageId and a language String, unlike getPage.
	 */
	public String getPageRealName(long siteId, long pageId, String language) throws DatabaseException;

	public Page[] getPageRealizations(Page pg, long siteId) throws DatabaseException;

	/**
	 * Takes a Page and returns a single Page, while getPageRealizations returns an array for the
	 * same input.
	 */
	public Page loadPageRealization(Page pg, long siteId) throws DatabaseException;

	public boolean checkPageName(String name, String link, long pageId, long sectionId, long siteId) throws DatabaseException;

	public boolean hasPageLanguage(String language, long pageId, long siteId) throws DatabaseException;

	public long copyPageTable(String sourceTable, String targetPrefix, long oldSectionId, long newSectionId, long idOffset);

	/**
	 * Raw ArrayList, so the element type is not fixed by the signature and callers cast each
	 * element. language is a String, while the ids are long.
	 */
	public ArrayList listPageNames(long siteId, long sectionId, String language)
			throws DatabaseException;

	/**
	 * The same raw ArrayList return as listPageNames, but with no section id.
	 */
	public ArrayList listPagesOf(long siteId, String language)
			throws DatabaseException;

    /**
     * The same names as PageBackupTable minus dateOfBackup, userId and state; id is "ID" here but
     * "id" there.
     */
    static public class PageTable extends NameKeeper {
		public static final String id = "ID";
        public static final String sectionId = "sectionID";
        public static final String name = "name";
        public static final String link = "link";
        public static final String templateId = "templateID";
        public static final String language = "language";
        public static final String news = "news";
        public static final String main = "main";
        public static final String lastModified = "lastmodified";
        public static final String hasImage = "hasimage";
        public static final String hasSummary = "hassummary";
        public static final String imageId = "imageID";
        public static final String protectedFlag = "protected";
        public static final String zIndex = "z_index";
        public static final String isErrorPage = "iserrorpage";

        public PageTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "page";
        }
    }

}
