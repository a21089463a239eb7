/*
 * For every id in the site table, creates per-site visitor, group and access tables and copies
 * that site's rows from the shared `visitors` table into the new visitor table, renaming
 * firstname, lastname and middlename to fname, lname and mname. Table names take the prefix "_" +
 * siteId + "_", so site 7 uses "_7_". When a site has copied visitors, they all go into one stored
 * group, and that group's id is paired with the ID of each protected section and page in the group
 * access table. The shared `visitors` table is dropped only after the loop has finished for every
 * site.
 */
package net.fenlenex.cms.base.update.realization;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.PageService;
import net.fenlenex.cms.base.SectionService;
import net.fenlenex.cms.base.VisitorAccessService;
import net.fenlenex.cms.base.VisitorService;
import net.fenlenex.cms.base.dao.mysql.VisitorDao;
import net.fenlenex.cms.base.dao.mysql.VisitorSiteAreaDao;
import net.fenlenex.cms.base.dao.mysql.VisitorsGroupStore;
import net.fenlenex.cms.base.update.UpdateContext;
import net.fenlenex.cms.base.update.Updater;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;

public class MySQLUpdater_699
  implements Updater
{
  public void update(UpdateContext context)
    throws Exception
  {
    Connection con = context.getConnection();
    Statement st = null;
    Statement statement = null;
    try
    {
      st = con.createStatement();
      ResultSet rs = st.executeQuery("SELECT id FROM site");
      VisitorDao visitorDao = new VisitorDao();
      VisitorsGroupStore groupStore = new VisitorsGroupStore();
      VisitorSiteAreaDao accessDao = new VisitorSiteAreaDao();
      while (rs.next())
      {
        long siteId = rs.getLong(1);
        // The per-site visitor table has to exist before the INSERT below fills it.
        visitorDao.createVisitorTable(siteId);
        groupStore.createGroupTables(siteId);
        statement = con.createStatement();
        // Copy the visitors of this site from the shared table into the per-site table
        statement.execute("INSERT INTO " + new VisitorService.VisitorTable("_" + siteId + "_").getTableName() + 
          " (" + "login" + "," + "password" + "," + "email" + "," + "enabled" + "," + "fname" + "," + "lname" + "," + "mname" + "," + "sex" + ") SELECT login,password,email,enabled,firstname,lastname,middlename,sex FROM `" + 
          "visitors" + "` WHERE siteId=" + siteId);

        accessDao.createAccessTables(siteId);
        // The visitors are read back from the per-site table after the copy, so the ids gathered
        // here are the ones in the new table.
        Visitor[] visitors = visitorDao.listVisitors(siteId);
        // A site with no copied visitors gets no group and no access rows, but its access tables
        // are still created.
        if (visitors.length > 0)
        {
          // Put all migrated visitors into one group and grant it access to every protected section and page
          VisitorsGroup visitorsGroup = new VisitorsGroup("updatedGroup");
          visitorsGroup.setSiteId(siteId);
          long[] ids = new long[visitors.length];
          for (int i = 0; i < visitors.length; i++) {
            ids[i] = visitors[i].getId();
          }
          visitorsGroup.setVisitorsIds(ids);
          // The group is stored here, before getId() is read and written into the access rows
          // below.
          groupStore.addVisitorsGroup(visitorsGroup);
          NameKeeper nameKeeper = new VisitorAccessService.VisitorGroupAccessTable("_" + siteId + "_");
          // Each row pairs the ID of one protected section, as siteAreaId, with the new group's
          // id; a site with no protected sections adds no rows.
          statement.execute("INSERT INTO " + nameKeeper.getTableName() + " (" + "siteAreaId" + "," + "visitorGroupId" + ")" + " SELECT " + "ID" + 
            "," + visitorsGroup.getId() + " FROM " + 
            "`" + new SectionService.SectionTable("_" + siteId + "_").getTableName() + "`" + " WHERE " + "protected" + "=1");

          // Protected pages go into the same access table as the sections.
          statement.execute("INSERT INTO " + nameKeeper.getTableName() + " (" + "siteAreaId" + "," + "visitorGroupId" + ")" + " SELECT " + "ID" + 
            "," + visitorsGroup.getId() + " FROM " + 
            "`" + new PageService.PageTable("_" + siteId + "_").getTableName() + "`" + " WHERE " + "protected" + "=1");
        }
        statement.close();
      }
      rs.close();
      // If any site fails earlier, the exception skips this line and the shared table is kept.
      st.execute("DROP TABLE IF EXISTS `" + "visitors" + "`");
      st.close();
    }
    finally {
      closeQuietly(statement);
      closeQuietly(st);
      // The connection is handed back to the context on both success and failure.
      context.setConnection(con);
    }
  }

  /**
   * Skips a null statement and swallows SQLException, so cleanup in the finally block cannot
   * replace the exception that is already propagating.
   */
  private static void closeQuietly(Statement s)
  {
    if (s == null) {
      return;
    }
    try {
      s.close();
    }
    catch (SQLException e) {
      // nothing more can be done here
    }
  }
}
