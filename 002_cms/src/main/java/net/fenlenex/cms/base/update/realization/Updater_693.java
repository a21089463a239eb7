/*
 * Moves file bodies out of the database: for each site it creates the site directory, writes every
 * non-null `text` value of the site's _<id>_file table to a file named by the row id, and then
 * drops the `text` column. The step refuses to run unless the resources directory is empty.
 */
package net.fenlenex.cms.base.update.realization;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.base.update.UpdateContext;
import net.fenlenex.cms.base.update.Updater;

public class Updater_693
    implements Updater
{
    public void update(UpdateContext context)
        throws Exception
    {
        // This check runs before any statement is opened, so a failure here leaves the database
        // unchanged.
        if (new File(FileUtil.RESOURCES_DIR).list().length > 0) {
            throw new Exception("Can't execute update step 693. Resource directoly is not empty.");
        }
        Statement st = context.getConnection().createStatement();
        try {
        ResultSet rs = st.executeQuery("SELECT id FROM site");
        while (rs.next()) {
            long siteId = rs.getLong(1);
            FileUtil.createSiteDir(siteId);
            String sql = "SELECT id, sectionID, text FROM _" + siteId + "_file";
            Statement st2 = context.getConnection().createStatement();
            try {
            ResultSet rs2 = st2.executeQuery(sql);
            // Write each stored file body out to the site's directory, named by the file id
            for (; rs2.next();) {
                long fId = rs2.getLong(1);
                // For example, site 3 and file id 15 give getSitePath(3) + SEPARATOR + "15".
                String absolutePath = FileUtil.getSitePath(siteId) + FileUtil.SEPARATOR + 
                    fId;
                byte[] body = rs2.getBytes(3);
                // Rows with a null body produce no file.
                if (body != null) {
                    FileUtil.writeBytes(absolutePath, body);
                }
            }
            rs2.close();
            } finally {
                st2.close();
            }
        }
        // This runs once, after the loop has written the files for every site.
        context.executeSqls(new String[] { "ALTER TABLE _[siteid]_file DROP COLUMN text" });

        rs.close();
        } finally {
            st.close();
        }
    }
}
