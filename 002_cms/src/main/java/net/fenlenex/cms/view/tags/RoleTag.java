/*
 * Prints the logged-in user's full name in parentheses and, for users whose permission state is
 * not 1, also the name of the user's site, as in " (First Last | SiteName)".
 */
package net.fenlenex.cms.view.tags;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;

public class RoleTag extends TagSupport {

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		// Find current user.
		HttpSession ses = pageContext.getSession();
		// A session user is required; without one the name lookup throws inside the try and the
		// tag fails with a JspException.
		User user = (User) ses.getAttribute("user");
		Engine logic = Engine.getInstance();
		try {
			String userName = new StringBuffer().append(user.getFirstName()).append(" ").append(user.getLastName()).toString();
			String site = "";
			// Users whose permission type is not 1 are bound to a site; show its name.
			if (user.getPermission().getState() != 1) {
				Site s = logic.getSite(user.getSiteId());
				// The leading " | " separates the site name from the user name in the printed
				// text.
				site = new StringBuffer().append(" | ").append(s.getName()).toString();
			}
			pageContext.getOut().print(new StringBuffer().append(" (").append(userName).append(site).append(")").toString());
		} catch (Exception e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}
}
