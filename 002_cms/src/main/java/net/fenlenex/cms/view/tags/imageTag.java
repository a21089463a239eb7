/*
 * Prints the skin directory path: FrontOffice.CONTEXT followed by /skins/ and the session user's
 * skin name, or the default skin when no user is logged in.
 */
package net.fenlenex.cms.view.tags;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class imageTag extends TagSupport {

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		HttpSession ses = pageContext.getSession();
		User user = (User) ses.getAttribute("user");
		// With no session user the printed path is CONTEXT followed by "/skins/default".
		String skinName = "default";
		if (user != null) {
			skinName = user.getSkin();
		}
		try {
			String path = new StringBuffer().append(FrontOffice.CONTEXT)
					.append("/").append("skins").append("/").append(skinName)
					.toString();
			JspWriter out = pageContext.getOut();
			out.print(path);
		} catch (Exception e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}
}
