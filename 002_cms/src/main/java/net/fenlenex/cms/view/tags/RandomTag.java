/*
 * Prints "r=" followed by the current time in milliseconds when the tag closes, so each render
 * yields a different value; write failures become JspException.
 */
package net.fenlenex.cms.view.tags;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class RandomTag extends TagSupport {

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			long timestamp = (new Date()).getTime();
			out.print(new StringBuffer().append("r=").append(timestamp).toString());
		} catch (IOException e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}

}
