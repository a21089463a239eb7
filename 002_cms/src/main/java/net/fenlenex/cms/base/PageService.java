package net.fenlenex.cms.base;

import java.util.ArrayList;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Page;

/**
 * Page operations. Most methods take the acting userId. findPagesByName, listPagesByTemplate,
 * listPagesInRange, getPageUrl and hasPageName take none.
 */
public interface PageService {

	public Page getNextPage(Page pg, long userId) throws DatabaseException;

	public Page getPage(long pageId, long userId) throws DatabaseException;

	public boolean movePage(Page pg, long sectionId, long userId) throws DatabaseException;

	public boolean deletePage(long pageId, long userId) throws DatabaseException;

	public Page[] findPagesByName(String name, String language, long pageId) throws DatabaseException;

	public Page[] listPagesBySection(long sectionId, long userId) throws DatabaseException;

	public Page[] listPagesByTemplate(long templateId) throws DatabaseException;

	public Page[] listPagesInRange(long sectionId, long startDate, long endDate) throws DatabaseException;

	public Page[] listChildPages(long pageId, long startDate, long userId) throws DatabaseException;

	public Page[] listPagesOfLanguage(long sectionId, long userId) throws DatabaseException;

	public Page[] searchPages(String PARENT, String LANGUAGE, String TEMPLATE, int MAIN, long userId, int protectedFlag, boolean checkEndDate) throws DatabaseException;

	public String getPageUrl(long pageId, long sectionId, String language) throws DatabaseException;

	public Page[] getChildPages(Page pg, long userId) throws DatabaseException;

	public Page getParentPage(Page pg, long userId) throws DatabaseException;

	public boolean copyPage(String user_name, String user_group, long sectionId, long userId, long pageId) throws DatabaseException;

	public boolean hasPageName(String name, long sectionId, long pageId) throws DatabaseException;

	/**
	 * Unlike the other methods here, declares no DatabaseException.
	 */
	public long createPage(String name, String language, long parentId, long userId, long sectionId);

	/**
	 * Raw ArrayList, so the element type is not fixed by the signature and callers cast each
	 * element. userGroupId is a String, while the other ids are long.
	 */
	public ArrayList listPageNames(long sectionId, long languageId, String userGroupId)
			throws DatabaseException;

	public ArrayList listPageIds(long sectionId, String userGroupId)
			throws DatabaseException;

    /**
     * Column names for the table with suffix "page". id is "ID" here but lowercase "id" in
     * PageBackupTable, so the two constants are not interchangeable.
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

        /**
         * Each NameKeeper subclass in this package returns its own fixed suffix.
         */
        public String suffix() {
            return "page";
        }
    }

}
