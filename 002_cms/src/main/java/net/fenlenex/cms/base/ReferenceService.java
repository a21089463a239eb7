/*
 * Declares site-scoped operations on stored Links tied to content and page ids: save one Link,
 * delete by content or by page, list by content, get a page's owners and fetch links by page and
 * content. Only createReferenceTables takes String names and an offset instead of a siteId. Two
 * NameKeeper subclasses hold the static names.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Link;

public interface ReferenceService {

	public void saveReference(long siteId, long contentId, long pageId, Link link) throws DatabaseException;

	public void deleteReferences(long siteId, long contentId) throws DatabaseException;

	public void deleteReferencesToPage(long siteId, long pageId) throws DatabaseException;

	public Link[] listReferences(long siteId, long contentId) throws DatabaseException;

	/**
	 * Returns a long[] rather than Link objects like the other lookups.
	 */
	public long[] getLinkOwners(long siteId, long pageId) throws DatabaseException;

	public Link[] getLinks(long siteId, long pageId, long contentId) throws DatabaseException;

	/**
	 * Declares no DatabaseException. site and target are Strings while add is long.
	 */
	public long createReferenceTables(String site, String target, long add);

    static public class ReferencesDateTable extends NameKeeper {
        public ReferencesDateTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "references_date";
        }

        public static final String dataId = "dataID";
        public static final String date = "date";
    }

    /**
     * Three start/end pairs: start and end, altStart and altEnd holding "start2" and "end2", and
     * urlStart and urlEnd; contentId's value is "contentID" but pageId's is "pageId".
     */
    static public class ReferencesTable extends NameKeeper {
        public ReferencesTable(String tableName) {
            super(tableName);
        }

		public String suffix() {
            return "references";
        }

		public static final String id = "id";
		public static final String contentId = "contentID";
		public static final String pageId = "pageId";
        public static final String start = "start";
        public static final String end = "end";
        public static final String altStart = "start2";
        public static final String altEnd = "end2";
		public static final String urlStart = "urlStart";
		public static final String urlEnd = "urlEnd";
		public static final String url = "url";
    }

}
