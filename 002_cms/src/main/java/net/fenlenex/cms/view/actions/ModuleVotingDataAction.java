/*
 * Builds the HTML rows of a table listing every voting question of one module, with its date and
 * total answer count, and forwards them to the voting data page. The site id comes from the
 * session user and the module id from the "mid" parameter. The Engine loads the module and the
 * site, and the site's language sets the date format. Tables whose names carry the module's site
 * id are read through a pooled connection. Any failure returns an ErrorForward with a localized
 * message, and the connection goes back to the pool on every path.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This action prepares a data table with the questions created
 * for the related module.
 */
public class ModuleVotingDataAction extends Action{
	
	/**
	 * This method returns a data table containing all the questions for 
	 * which answers can be made. 
	 * It is retrieved the name and the question of each of them and 
	 * are displayed as follows:
	 *		name, date, number of answer given. 
	 * @param servlet
	 * @param request
	 * @param response
	 * @return forward String of the path where to forward to
	 * @throws IOException
	 * @throws ServletException
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		;
		long siteId = ((User)request.getSession().getAttribute("user")).getSiteId();
		// This parse runs before the try block, so a missing or non-numeric "mid" throws
		// NumberFormatException out of perform instead of reaching the catch below.
		long modID = Long.parseLong(request.getParameter("mid"));
		String votingdatatable = "";
		
		BundleCache resources = new BundleCache();;
		AbstractModule module = null;
		Statement stat = null;
		ResultSet result = null;
		Locale locale = null;
		Connection con = null;
		try {
			Engine ceml = Engine.getInstance();
			module = ceml.getModule(modID, siteId);
			Site site = ceml.getSite(siteId);
			// The locale has an empty country and stays null if loading the module or site fails,
			// so the error texts below are looked up with a null locale.
			locale = new Locale(site.getLanguage(),"");
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			
			con = ConnectionPool.getPool().getConnection();
			stat = con.createStatement();
			String sql = "SELECT id FROM _"+module.getSiteId()+"_votingquery WHERE mod_id = "+modID;
			result = stat.executeQuery(sql);
			//assume to have 1 row
			int totalPersonalChoices = 0;
			// Only the first query row of the module is used here. Each question row below counts
			// its own personal choices.
			if (result.next()) {
				sql = "SELECT * FROM _"+module.getSiteId()+"_pChoiceData WHERE id = "+result.getInt("id");
				ResultSet pChoices = stat.executeQuery(sql);
				while (pChoices.next()) {
					totalPersonalChoices++;
				}
			}
			// Rows are joined on the question id and grouped per question, so summ adds up the
			// answers of all answer rows of that question, and a question without answer rows
			// yields no row at all.
			sql = "SELECT vq.id, vq.date, vq.name, vq.query, sum(va.answers) as summ FROM _" + module.getSiteId() + "_votingquery vq, _" + module.getSiteId() + "_votinganswers va WHERE mod_id = " + module.getId() + " AND va.id = vq.id GROUP BY (va.id)";
			result = stat.executeQuery(sql);
			while (result.next()) {
				// A second Statement is needed because running another query on stat would close
				// the result set this loop is still reading.
				Statement pStat = con.createStatement();
				try {
					// Each question's pChoiceData rows are counted one by one and added to summ,
					// so answer sums of 3 and 5 plus 2 such rows show a total of 10.
					ResultSet pChoices = pStat.executeQuery("SELECT * FROM _"+module.getSiteId()+"_pChoiceData WHERE id = "+result.getInt("id"));
					totalPersonalChoices = 0;
					while (pChoices.next()) {
						totalPersonalChoices++;
					}
				} finally {
					pStat.close();
				}
				// Sanitized names longer than 25 characters are cut to their first 25 and followed
				// by "...", while shorter names appear whole.
				votingdatatable += new StringBuffer("<tr>")
						.append("<td class=\"border_color1\" width=\"1\"></td>")
						.append("<td height=\"20\">")
						.append("<a href=\"moduleVotingDataTable.do?voteid=")
							.append(result.getString("id"))
							.append("&mid=").append(modID).append("\">")
							.append((new String()))
							.append((NameSanitizer.sanitize(result.getString("name")).length()>25)?
								NameSanitizer.sanitize(result.getString("name")).substring(0,25) + "..." :
								NameSanitizer.sanitize(result.getString("name")))
						.append("</a>")
						.append("</td>")
						.append("<td class=\"border_color1\" width=\"1\"></td>")
						.append("<td height=\"20\">&nbsp;").append(df.format(result.getDate("date"))).append("</td>")
						.append("<td class=\"border_color1\" width=\"1\"></td>")
						.append("<td height=\"20\">&nbsp;").append(NameSanitizer.sanitize((new Integer(result.getInt("summ") + totalPersonalChoices)).toString())).append("</td>")
						
						.append("<td class=\"border_color1\" width=\"1\"></td>")
					.append("</tr>").toString();
			}
			result.close();
			stat.close();
			// Setting stat to null lets the finally block skip a second close on the normal path.
			stat = null;
		} catch (NumberFormatException e) {
			return new ErrorForward(request,resources.getString(locale,"errors.exception"));
		} catch (DatabaseException e) {
			return new ErrorForward(request,resources.getString(locale,"errors.databaseexception"));
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			return new ErrorForward(request,resources.getString(locale,"errors.databaseexception"));
		} finally {
			// This cleanup also runs for the returns in the catch blocks, so the connection is
			// released on error as well.
			try { if (stat != null) stat.close(); } catch (Exception e) {}
			try { if (con != null) ConnectionPool.getPool().releaseConnection(con); } catch (Exception e) {}
		}
		// module is non-null here, because any failure while loading or using it has already
		// returned from a catch block.
		request.setAttribute("mname", module.getName());
		request.setAttribute("data", votingdatatable);
		return new Forward( "/jsp/votingdata.jsp");
	}
}
