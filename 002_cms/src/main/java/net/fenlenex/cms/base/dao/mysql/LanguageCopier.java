/*
 * Copies a section-language table by running one CREATE TABLE ... SELECT. It reads sectionid,
 * language and name from the source table and writes them into the table named for dbName. Its
 * pooled connection is borrowed for the call and given back in the finally block.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.Statement;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.SectionLanguageIndex;
import net.fenlenex.cms.logic.util.Log2;

public class LanguageCopier implements SectionLanguageIndex {
    /**
     * Shared pool instance; every call borrows one connection from it and releases it.
     */
    private ConnectionPool database;

    public LanguageCopier() {
        this.database = ConnectionPool.getInstance();
    }

    /**
     * Copies the section-language rows into dbName with each sectionid shifted by sectionIdOffset.
     * Nothing is copied if that table exists. Returns 0 on success and on failure alike.
     */
    public long createSectionLanguageTable(String srcName, String dbName, long sectionIdOffset) {
        Connection connection = null;
        Statement st = null;
        try {
            connection = this.database.getConnection();
            st = connection.createStatement();

            SectionLanguageIndex.SectionReallangTable destTable = new SectionLanguageIndex.SectionReallangTable(dbName);
            // The source table is srcName followed by the destination table's suffix. With offset
            // 500, sectionid 12 is copied as 512.
            String sql = new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(destTable.getTableName()).append(" ").append("SELECT ").append("sectionid").append(" + ").append(sectionIdOffset).append(" AS sectionid").append(", ").append("language").append(", ").append("name").append(" FROM ").append(srcName).append(destTable.suffix()).toString();

            st.executeUpdate(sql);

            // The finally block closes st a second time; under JDBC, closing a closed Statement
            // has no effect.
            st.close();
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
            return 0L;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                    Log2.logError(getClass(), e);
                }
            }
            // The finally block runs even when the catch block returns, so the connection goes
            // back to the pool on every path.
            this.database.releaseConnection(connection);
        }
        return 0L;
    }
}
