package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Template;

public interface TemplateService {

	public Template getParentTemplate(Template template, long userId) throws DatabaseException;

	public boolean updateTemplate(Template template, long userId, long sectionId) throws DatabaseException;

	public boolean hasTemplate(long templateId, long userId) throws DatabaseException;

	public Template getTemplate(long templateId, long userId) throws DatabaseException;

	public Template[] listTemplatesBySection(long sectionId) throws DatabaseException;

	public Template[] listTemplates(long userId) throws DatabaseException;

	public Template[] listChildTemplates(Template template, long userId) throws DatabaseException;

	public Template saveTemplate(Template template, long sectionId) throws DatabaseException;

	public boolean hasTemplateName(String name, long sectionId, long userId) throws DatabaseException;

	public boolean removeTemplateByName(String name, long sectionId, long userId) throws DatabaseException;

	public boolean setTemplateName(long rname, String name) throws DatabaseException;

	/**
	 * Declares no DatabaseException, unlike the other methods here.
	 */
	public long createTemplate(String name, String language, long userId);

    /**
     * Same columns as TemplateBackupTable, except that table's id is lowercase "id" and it adds
     * dateOfBackup and userId. A column added here has no backup counterpart until added there.
     */
    static public class TemplateTable extends NameKeeper {
        public TemplateTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "template";
        }

		public static final String id = "ID";
        public static final String language = "language";
        public static final String name = "name";
        public static final String parent = "parent";
    }
}
