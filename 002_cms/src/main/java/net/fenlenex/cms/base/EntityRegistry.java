/*
 * Declares one table-copy call taking source and destination names and an id offset, and a
 * NameKeeper subclass whose suffix() is always "entity".
 */
package net.fenlenex.cms.base;

public interface EntityRegistry {

	public long createEntityTable(String sourceTableName, String destinationTableName, long entityIdOffset);

    static public class EntityTable extends NameKeeper {
        public EntityTable(String tableName) {
            super(tableName);
        }

        public String suffix() {
            return "entity";
        }

		public static final String id = "id";
		public static final String tableName = "table_name";
    }
}
