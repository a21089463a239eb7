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
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class prepares the table containing the results for a specific question.
 * The values are retrieved by looking on the table _siteID_votinganswers
 * whereas voteid is the parameter send by the previous page.
 * A further look on the table _siteID_votingquery is made to retrieve the question to display and the name.
 * The table displayed will result as follow:
 * 	 			answer	    number of answers		percentage
 *				-------------------------------------------------
 *				   A									22%
 *				   B									56%
 *				   C									22%
 */
public class ModuleVotingDataTableAction extends Action {

	/**
	 * In this method the final result of the votation is being table and displayed in a table
	 * with fixed columns and variable rows depending on the number of answers defined for the
	 * question.
	 * @param servlet
	 * @param request
	 * @param response
	 * @return forward String of the path where to forward to
	 * @throws IOException
	 * @throws ServletException
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		long siteId = ((User)request.getSession().getAttribute("user")).getSiteId();
		// "mid" is parsed before the try block, so the catch blocks below do not apply to it.
		long modID = Long.parseLong(request.getParameter("mid"));
		
		String votingdatatable = "";
		String personalCount = "";
		String personalPercent = "";
		String remainderPercent = "";

		BundleCache resources = new BundleCache();
		AbstractModule module = null;
		
		Connection con = null;
		Statement stat = null;
		ResultSet result = null;
		Locale locale = null;
		try {
			locale=null;
			Engine ceml = Engine.getInstance();
			module = ceml.getModule(modID, siteId);
			Site site = ceml.getSite(siteId);
			locale = new Locale(site.getLanguage(), "");
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			con = ConnectionPool.getPool().getConnection();
			stat = con.createStatement();
			String voteID = request.getParameter("voteid");
			// only numeric vote ids are put into the SQL statements below
			if (voteID != null) {
				// Re-parsing also normalizes the id. For example, " 007 " becomes "7". A missing
				// voteid stays null and is appended to the SQL as the text "null".
				voteID = String.valueOf(Long.parseLong(voteID.trim()));
			}
			
			
			String sql = "SELECT * FROM _"+module.getSiteId()+"_pChoiceData WHERE id = "+voteID;
			result = stat.executeQuery(sql);
			int totalPersonalChoices = 0;
			// Counts the personal-choice rows stored for this vote.
			while (result.next()) {
				totalPersonalChoices++;
			}

			sql = "SELECT SUM(answers) AS summ FROM _" + module.getSiteId() + "_votinganswers WHERE id = " + voteID;
			result = stat.executeQuery(sql);
			// An aggregate without GROUP BY returns a single row, so this branch runs even when no
			// answers exist. In that case summ is NULL and getInt returns 0.
			if (result.next()) {
				// The total is the stored answer counts plus the personal choices. For example,
				// answers of 3 and 5 with 2 personal choices give 10.
				int suma = result.getInt("summ") + totalPersonalChoices;
				sql = "SELECT vq.name AS qname, vq.query, va.name AS aname, va.answers FROM _" + module.getSiteId()+ "_votingquery vq, _" + module.getSiteId() + "_votinganswers va WHERE vq.mod_id=" + module.getId() + " AND vq.id = va.id AND vq.id = " + voteID + " " +
						"ORDER BY (va.answid)";
				result = stat.executeQuery(sql);

				while (result.next()){
					double suma2 = result.getDouble("answers");
					// For example, 3 of 10 gives 30.0. The int casts below truncate, so the listed
					// percentages can add up to less than 100.
					double percentage = (suma2 / suma) * 100;
					votingdatatable += new StringBuffer("<tr>")
							.append("<td class=\"border_color1\" width=\"1\"></td>")
							.append("<td>&nbsp;").append(NameSanitizer.sanitize(result.getString("aname"))).append("</td>")
							.append("<td class=\"border_color1\" width=\"1\"></td>")
							.append("<td>&nbsp;").append(result.getInt("answers")).append("</td>")
							.append("<td class=\"border_color1\" width=\"1\"></td>")
							.append("<td valign=\"middle\" style=\"padding: 5 5 5 5\">")
							.append("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" class=\"border1\" width=\"100\" height=\"17\">")
								.append("<tr>")
								.append("<td width=\"").append((int)percentage).append("\" bgcolor=\"#CCCCCC\"></td>")
								.append("<td width=\"").append(100 - ((int)percentage)).append("\"></td>")
								.append("</tr>")
							.append("</table>")
							.append("<td valign=\"middle\" style=\"padding: 5 5 5 5\">").append((int)percentage).append("%</td>")
							.append("<td class=\"border_color1\" width=\"1\"></td>")
						.append("</tr>").toString();
				}
				
				double sumaPP = totalPersonalChoices;
				// The personal share is computed the same way. For example, 2 of 10 gives
				// persPercent 20 and _persPercent 80.
				double percentageP = (sumaPP / suma) * 100;
				// These are built by appending to "", so they stay empty strings unless the sum
				// branch runs.
				personalCount+=totalPersonalChoices;
				personalPercent+=(int)percentageP;
				remainderPercent+=100 - ((int)percentageP);
				
				
				
				result.close();

				// Name, question and date are only set when the sum row was read. Without a
				// matching query row, "vname", "vsubj" and "vdate" stay unset.
				sql = "SELECT id, name, query, date FROM _" + module.getSiteId() + "_votingquery WHERE id = " + voteID;
				result = stat.executeQuery(sql);
				if (result.next()) {
					String quest = result.getString("query");
					String name = result.getString("name");
					request.setAttribute("vname", name);
					request.setAttribute("vsubj", quest);
					request.setAttribute("vdate", df.format(result.getDate("date")));
				}
			}
			result.close();
		} catch (NumberFormatException e) {
			return new ErrorForward(request,resources.getString(locale,"errors.exception"));
		} catch (DatabaseException e) {
			return new ErrorForward(request,resources.getString(locale,"errors.databaseexception"));
		} catch (Exception e) {
			// All other exceptions are reported as database errors without being logged.
			return new ErrorForward(request,resources.getString(locale,"errors.databaseexception"));
		} finally {
			try { if (stat != null) stat.close(); } catch (Exception e) { }
			try { if (con != null) ConnectionPool.getPool().releaseConnection(con); } catch (Exception e) { }
		}
		request.setAttribute("data", votingdatatable);
		request.setAttribute("mid", String.valueOf(modID));
		request.setAttribute("persCount", personalCount);
		request.setAttribute("persPercent", personalPercent);
		request.setAttribute("_persPercent", remainderPercent);
		return new Forward( "/jsp/votingdatatable.jsp");
	}
}
