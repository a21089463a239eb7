/*
 * Prints the url attribute after passing it through the response's encodeURL, which may add
 * session tracking to it; write failures are rethrown as JspException.
 */
package net.fenlenex.cms.view.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class encodeUrlTag extends TagSupport {

	private String url;

	public void setUrl(String urlName) {
		this.url = urlName;
	}

	public int doEndTag() throws JspException {
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		String result = response.encodeURL(url);
		try {
			pageContext.getOut().print(result);
		} catch (IOException e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}
}
