/*
 * Builds a date-ordered table of stored questionnaire submissions for one module and forwards it
 * to a JSP for display. perform reads the module id from the "mid" parameter and resolves the
 * module for the user's site through the Engine. It then queries a per-site questionnaire table: a
 * plain statement lists the submission dates, and one prepared statement is reused for each date
 * to fetch that submission's element name/value pairs. Each failure path returns an ErrorForward
 * carrying a localized message.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class ShowquestionnaireresultsAction extends net.fenlenex.cms.view.controller.Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {
        User             user = (User)request.getSession().getAttribute("user");
        long             siteId = user.getSiteId();
        long             mid;
        Engine           sm = Engine.getInstance();
        Locale           currLoc = user.getLocale();
        BundleCache      bc = new BundleCache();
        TreeMap          allMap = new TreeMap();
        Connection       conn = null;
        PreparedStatement pstmt = null;
        Statement        stmt = null;

        try
        {
            // A missing "mid" parameter gives null, which Long.parseLong rejects with
            // NumberFormatException, so it ends in the generic "errors.exception" forward below.
            mid = Long.parseLong(request.getParameter("mid"));
            AbstractModule  m = sm.getModule(mid, siteId);
            conn = ConnectionPool.getInstance().getConnection();
            // The table name comes from the resolved module's site id. The date placeholder is
            // bound once per outer row, so this single prepared statement serves every submission.
            pstmt = conn.prepareStatement("select element_name, element_value from _" + m.getSiteId() + "_questionnaire where moduleId=" + mid + " and date=?");
            stmt = conn.createStatement();
            // Grouping by date yields one row per distinct date, so each submission's answers are
            // collected exactly once.
            ResultSet       rs = stmt.executeQuery("select date from _" + m.getSiteId() + "_questionnaire where moduleId=" + mid + " group by date asc");
                
            while(rs.next())
            {
                // The value is later wrapped in java.util.Date, so it is treated as milliseconds
                // since the epoch.
                long        key = rs.getLong("date");
                
                pstmt.setLong(1, key);
                            
                ResultSet   rsel = pstmt.executeQuery();
                TreeMap     lineMap = new TreeMap();
                
                while(rsel.next())
                { 
                    // If one date has two rows with the same element name, the later row
                    // overwrites the earlier one in lineMap.
                    lineMap.put(rsel.getString("element_name"), rsel.getString("element_value"));
                }
                
                // allMap is a TreeMap keyed by Date, so the JSP iterates submissions oldest first,
                // each with its fields sorted by name.
                allMap.put(new Date(key), lineMap);
            }
            
            // Closing here and again in finally does no harm, because calling close on an already
            // closed JDBC statement has no effect.
            rs.close();
            stmt.close();
            pstmt.close();
            
            request.setAttribute("questionnairename", m.getName());
            request.setAttribute("dataTable", allMap);

            return new Forward("/jsp/showquestionnaireresults.jsp");          
        }
        catch (NumberFormatException e)
        {
            return new ErrorForward(request, bc.getString(currLoc, "errors.exception"));
        }
        catch (DatabaseException ne)
        {
            // DatabaseException and every other exception map to the same
            // "errors.databaseexception" message, so the page cannot tell them apart.
            return new ErrorForward(request, bc.getString(currLoc, "errors.databaseexception"));
        }
        catch (Exception e)
        {
            return new ErrorForward(request, bc.getString(currLoc, "errors.databaseexception"));
        }
        finally
        {
            try { if (stmt != null) stmt.close(); } catch (Exception e) {}
            try { if (pstmt != null) pstmt.close(); } catch (Exception e) {}
            // The connection goes back to the pool rather than being closed. Each cleanup step
            // swallows its own exception, so one failure does not skip the others.
            try { if (conn != null) ConnectionPool.getInstance().releaseConnection(conn); } catch (Exception e) {}
        }
    }
}
