/*
 * Shows a message left in the session under "hint" as a browser alert when the tag closes, then
 * clears it so it appears only once. The message passes through escapeJsString before it is placed
 * inside the single-quoted script string.
 */
package net.fenlenex.cms.view.tags;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import net.fenlenex.cms.view.beans.ErrorBoxBean;

public class ErrorBoxTag extends TagSupport {

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		HttpSession ses = pageContext.getSession();
		ErrorBoxBean bean = (ErrorBoxBean) ses.getAttribute("hint");
		// If no hint bean is in session, then nothing to be done.
		if (bean == null) {
			return EVAL_PAGE;
		}

		// String.valueOf turns a null message into the text "null" instead of passing null to the
		// escaper.
		String result = new StringBuffer("<script>alert('").append(escapeJsString(String.valueOf(bean.getMsg()))).append("')</script>").toString();
		// Get the JspWriter for this page.
		try {
			JspWriter writer = pageContext.getOut();
			writer.print(result);
		} catch (IOException e) {
			throw new JspException(e.getMessage());
		} finally {
			// Cleared in finally, so the hint is dropped even when writing fails.
			ses.removeAttribute("hint");
		}
		return EVAL_PAGE;
	}

	private static String escapeJsString(String text) {
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					buf.append('0');
				}
				buf.append(hex);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
