/*
 * Declares per-site template operations: create, update, delete, load, list, per-language
 * realizations and name checks. copyTemplateTable instead works on table names with an offset,
 * takes no siteId and declares no DatabaseException. TemplateTable holds four static names.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Template;

public interface TemplateService {

	public Template createTemplate(Template template, long siteId) throws DatabaseException;

	public boolean updateTemplate(Template template, long siteId, long userId) throws DatabaseException;

	public boolean deleteTemplate(long templateId, long siteId) throws DatabaseException;

	public Template getTemplate(long templateId, long siteId) throws DatabaseException;

	/**
	 * getTemplates and listTemplates share the same parameters and return type; the declarations
	 * alone do not tell them apart.
	 */
	public Template[] getTemplates(long siteId) throws DatabaseException;

	public Template[] listTemplates(long siteId) throws DatabaseException;

	public Template[] getTemplateRealizations(Template template, long siteId) throws DatabaseException;

	public Template loadTemplateRealization(Template template, long siteId) throws DatabaseException;

	public boolean checkTemplateName(String name, long templateId, long siteId) throws DatabaseException;

	public boolean hasTemplateLanguage(String language, long templateId, long siteId) throws DatabaseException;

	/**
	 * Takes siteId first, while checkTemplateName takes it last, after a templateId.
	 */
	public boolean hasTemplateName(long siteId, String name) throws DatabaseException;

	public long copyTemplateTable(String sourceTable, String targetTable, long tableOffset);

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
