/*
 * Declares two parallel sets of per-site calls, one for Limits documents and one for XMLPart
 * parts: save, update with a userId, delete, load by id, and load a realization by dataId and
 * language. The owner lookups take siteId before contentId, and createXml works on a source table
 * name and suffix with a step. XslTable and XmlTable hold the static names for each kind.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.XMLPart;

/**
 * XSL documents are passed as Limits, XML parts as XMLPart.
 */
public interface XmlService {

	/**
	 * Save returns a Limits, while update and delete return only a boolean.
	 */
	public Limits saveDocument(Limits document, long siteId) throws DatabaseException;

	public boolean updateDocument(Limits document, long siteId, long userId) throws DatabaseException;

	public boolean deleteDocument(long id, long siteId) throws DatabaseException;

	public Limits getDocument(long id, long siteId) throws DatabaseException;

	/**
	 * Looks up by dataId and language rather than by the document's own id.
	 */
	public Limits getLimitsRealization(long dataId, String language, long siteId) throws DatabaseException;

	public XMLPart saveXmlPart(XMLPart xmlPart, long siteId) throws DatabaseException;

	public boolean updateXmlPart(XMLPart xmlPart, long siteId, long userId) throws DatabaseException;

	public boolean deleteXmlPart(long id, long siteId) throws DatabaseException;

	public XMLPart getXmlPart(long id, long siteId) throws DatabaseException;

	public XMLPart getXmlPartRealization(long dataId, String language, long siteId) throws DatabaseException;

	/**
	 * Declares no DatabaseException. sourceTable is a String here.
	 */
	public long createXml(String sourceTable, String tableSuffix, long step);

	public long getOwnerElementId(long siteId, long contentId) throws DatabaseException;

	public long getOwnerDataId(long siteId, long contentId) throws DatabaseException;

    /**
     * Carries xmlId, notes and draft, which XmlTable lacks; id is "ID" here but "id" in
     * XslBackupTable.
     */
    static public class XslTable extends NameKeeper {
		public static final String id = "ID";
		public static final String contentId = "contentID";
		public static final String language = "language";
		public static final String dataId = "dataID";
		public static final String xmlId = "xmlID";
		public static final String authorId = "authorID";
		public static final String notes = "notes";
		public static final String draft = "draft";
		public static final String lastModified = "last_modified";

        public XslTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "xsl";
        }
    }

    /**
     * Carries state, status, begin and end dates, summary, title, realName and shadowPageId;
     * XmlBackupTable holds the same names plus the backup date and user.
     */
    static public class XmlTable extends NameKeeper {
        public XmlTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "xml";
        }

		public static final String id = "ID";
		public static final String contentId = "contentID";
		public static final String language = "language";
		public static final String dataId = "dataID";
		public static final String authorId = "authorID";
		public static final String state = "state";
		public static final String status = "status";
		public static final String beginDate = "begin_date";
		public static final String endDate = "end_date";
		public static final String summary = "summary";
		public static final String title = "title";
		public static final String lastModified = "last_modified";
		public static final String realName = "realname";
		public static final String shadowPageId = "shadowPageId";
    }

}
