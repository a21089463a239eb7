/*
 * Declares backup operations for pages, content, templates and data, plus nested NameKeeper
 * subclasses that each fix a suffix() string and hold static name constants. The get methods each
 * take a site id and a long date, and createBackup, getDataBackup and getRollbackContent also take
 * a userId. Most of the table classes repeat the names of the matching live table from
 * PageService, XmlService or TemplateService and add dateOfBackup and userId. Each constructor
 * only forwards tableName to NameKeeper, and each suffix() returns a literal whatever tableName
 * was given. The constants are static, so they are read without an instance.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.view.beans.BackupBean;

public interface BackupService {

	/**
	 * Interface fields are implicitly public static final, so 5 is a compile-time constant inlined
	 * into callers; changing it needs those callers recompiled.
	 */
	public static final int MAX_BACKUPS = 5;
	/**
	 * Two distinct int codes that, like MAX_BACKUPS, are compile-time constants inlined wherever
	 * they are used.
	 */
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;

	/**
	 * id is long while type and orderField are int.
	 */
	public BackupBean[] listBackups(long id, int type, int orderField, boolean ascending, long siteId, String language) throws DatabaseException;

	/**
	 * Page and template backups also take a language String. Content and data backups do not.
	 */
	public Page getPageBackup(long pageId, long siteId, long date, String language) throws DatabaseException;

	public Token getContentBackup(long contentId, long siteId, long date) throws DatabaseException;

	public Template getTemplateBackup(long templateId, long siteId, long date, String language) throws DatabaseException;

	/**
	 * Takes an existing Data alongside the date and userId and returns a Data, rather than loading
	 * by id as the other lookups do.
	 */
	public Data getDataBackup(long siteId, Data data, long date, long userId) throws DatabaseException;

	/**
	 * siteId and contentId come in the other order than in getContentBackup.
	 */
	public Token getRollbackContent(long siteId, long contentId, long date, long userId) throws DatabaseException;

	/**
	 * Receives the Entity together with its content Token and, for a template, its summary Token.
	 */
	public void createBackup(long siteId, Entity entity, Token content, Token summary, long userId) throws DatabaseException;

	/**
	 * Works from two String prefixes and a long offset and takes no site id, unlike every other
	 * method in this interface.
	 */
	public long copyBackups(String sourcePrefix, String targetPrefix, long offset) throws DatabaseException;

    /**
     * sectionId here holds "sectionId", while PageBackupTable's holds "sectionID", and adminId
     * holds "adminID"; refer to the constants instead of retyping the strings, since case differs
     * between tables.
     */
    static public class SectionBackupTable extends NameKeeper {
        public SectionBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "section_backup";
        }

        public static final String id = "id";
        public static final String sectionId = "sectionId";
        public static final String name = "name";
        public static final String link = "link";
        public static final String status = "status";
        public static final String adminId = "adminID";
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
        public static final String protectedFlag = "protected";
        public static final String zIndex = "z_index";
    }

    /**
     * Holds every PageTable name plus dateOfBackup, userId and state, which PageTable lacks; id is
     * lower-case "id" here but "ID" in PageTable.
     */
    static public class PageBackupTable extends NameKeeper {
        public PageBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "page_backup";
        }

        public static final String id = "id";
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
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
        public static final String protectedFlag = "protected";
        public static final String zIndex = "z_index";
        public static final String isErrorPage = "iserrorpage";
        public static final String state = "state";
    }

    /**
     * Mirrors the names of XmlService.XslTable and adds dateOfBackup and userId; id differs in
     * case from the "ID" that XslTable holds.
     */
    static public class XslBackupTable extends NameKeeper {
        public XslBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "xsl_backup";
        }

        public static final String id = "id";
        public static final String contentId = "contentID";
        public static final String language = "language";
        public static final String dataId = "dataID";
        public static final String xmlId = "xmlID";
        public static final String authorId = "authorID";
        public static final String notes = "notes";
        public static final String draft = "draft";
        public static final String lastModified = "last_modified";
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
    }

    /**
     * Holds the fourteen names of XmlService.XmlTable plus dateOfBackup and userId, with id in
     * lower case where XmlTable uses "ID".
     */
    static public class XmlBackupTable extends NameKeeper {
        public XmlBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "xml_backup";
        }

        public static final String id = "id";
        public static final String contentId = "contentID";
        public static final String language = "language";
        public static final String dataId = "dataID";
        public static final String state = "state";
        public static final String status = "status";
        public static final String beginDate = "begin_date";
        public static final String endDate = "end_date";
        public static final String authorId = "authorID";
        public static final String summary = "summary";
        public static final String title = "title";
        public static final String lastModified = "last_modified";
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
        public static final String realName = "realname";
        public static final String shadowPageId = "shadowPageId";
    }

    /**
     * TemplateTable's four names plus dateOfBackup and userId; parent keeps the same value in
     * both, but id is "id" here and "ID" there.
     */
    static public class TemplateBackupTable extends NameKeeper {
        public TemplateBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "template_backup";
        }

        public static final String id = "id";
        public static final String language = "language";
        public static final String name = "name";
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
        public static final String parent = "parent";
    }

    /**
     * Holds id and text plus the same dateOfBackup and userId values the other backup tables use.
     */
    static public class ContentBackupTable extends NameKeeper {
        public ContentBackupTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "content_backup";
        }

        public static final String id = "id";
        public static final String text = "text";
        public static final String dateOfBackup = "date_of_backup";
        public static final String userId = "userID";
    }
}
