package net.fenlenex.cms.base;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Token;

/**
 * ContentService provides management of Contents.
 */
public interface ContentService {
    /**
     * Adds a content into database.
     * @param content Content to be stored.
     * @param siteID Current site identifier.
     * @return Created content.
     */
    Token saveContent(Token content, long siteID) throws DatabaseException;

	/**
     * Returns the content stored with a given identifier and assigned to a site.
     * @param contentID Content identifier.
     * @param siteID Current site identifier
     * @return Loaded content.
     */
    Token getContent(long contentID, long siteID) throws DatabaseException;

	/**
     * Updates the content in the database.
     * @param update New version of a content.
     * @param siteId Site identifier.
     * @param adminID Administrator identifier
     * @return True on the success.
     */
    boolean updateContent(Token update, long siteId, long adminID) throws DatabaseException;

	/**
     * Removes content from the Site.
     * @param contentID Identifier of content to be deleted
     * @param siteId Site identifier
     * @return True if deleted
     */
    boolean deleteContent(long contentID, long siteId) throws DatabaseException;

	/**
	 * Returns list of contents on the site.
	 * @param siteID
	 * @return
	 */
	ArrayList listContents(long siteID) throws DatabaseException;

	/**
	 * Contents.
	 */
	public static class ContentTable extends NameKeeper {
		/**
		 * Column names of the content table, both lower case.
		 */
		public static final String ID = "id";
		public static final String TEXT = "text";

		/**
		 * E.g. prefix "a_" gives table "a_content".
		 */
		public ContentTable(String namePrefix) {
			super(namePrefix);
		}

		/**
		 * Called from the NameKeeper constructor, so it must return a constant.
		 */
		public String suffix() {
			return "content";
		}

	}

	/**
	 * Creates the content table of the site with table prefix targetPrefix as a copy of the one with
	 * sourcePrefix, its ids shifted by offset.
	 */
	public long createContentTable(String sourcePrefix, String targetPrefix, long offset);

}
