/*
 * Declares site-scoped module and style operations: list, load, save, find and delete modules,
 * list units through a ModuleFilterBean, and list, load, save and delete styles. Two NameKeeper
 * subclasses fix the "style" and "module" suffixes.
 */
package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModuleType;

public interface ModuleService {

	public ModuleType[] listModuleTypes(long siteId) throws DatabaseException;

	public AbstractModule getModule(long moduleId, long siteId) throws DatabaseException;

	/**
	 * Takes the module together with separate type, name and date values, and returns an
	 * AbstractModule.
	 */
	public AbstractModule saveModule(String type, String name, AbstractModule module, long siteId, long userId, long date) throws DatabaseException;

	public Unit[] listModuleUnits(long siteId, ModuleFilterBean moduleFilterBean) throws DatabaseException;

	public AbstractModule[] findModules(long siteId, String types[]) throws DatabaseException;

	public void deleteModule(long moduleId, long siteId) throws DatabaseException;

	public Style[] listStyles(long siteId) throws DatabaseException;

	public Style getStyle(long styleId, long siteId) throws DatabaseException;

	public Style saveStyle(Style style, long siteId) throws DatabaseException;

	/**
	 * Returns an int, while deleteModule returns nothing.
	 */
	public int deleteStyle(long styleId, long siteId) throws DatabaseException;
	
	/**
	 * Takes String prefixes and an offset instead of a siteId, and callers have no
	 * DatabaseException to catch here.
	 */
	public long copyModules(String sourcePrefix, String targetPrefix, long offset);

    /**
     * Declares no name constants, only its suffix().
     */
    static public class StyleTable extends NameKeeper {
        public StyleTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "style";
        }
    }

    /**
     * id holds upper-case "ID", unlike the lower-case ids of most backup tables; mainClass maps to
     * "main_class".
     */
    static public class ModuleTable extends NameKeeper {
        public ModuleTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "module";
        }

        public static final String id = "ID";
        public static final String type = "type";
        public static final String name = "name";
        public static final String content = "content";
        public static final String authorId = "authorId";
        public static final String date = "date";
        public static final String mainClass = "main_class";
    }

}
