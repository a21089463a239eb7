/*
 * Prefixes the url attribute with the last segment of the web application's root resource path. It
 * then optionally passes the result through the response's URL encoding and prints it.
 */
package net.fenlenex.cms.view.tags;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class directURLTag extends TagSupport {

	private String url = null;

	private boolean encode = false;

	public void setUrl(String urlName) {
		this.url = urlName;
	}

	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	public int doEndTag() throws JspException {
		String path = "";
		try {
			String context = pageContext.getServletContext().getResource("").getPath();
			// For a root path like "/x/y/app" the substring from the last slash is "/app"; a path
			// ending in a slash yields just "/".
			int start = context.lastIndexOf("/");
			path = context.substring(start);
		} catch (MalformedURLException e) {
			throw new JspException(e.getMessage());
		}

		String result = (new StringBuffer()).append(path).append(url).toString();
		// encodeURL may append the session id when the container needs it to track the session.
		if (encode) {
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			result = response.encodeURL(result);
		}

		try {
			JspWriter out = pageContext.getOut();
			out.print(result);
		} catch (IOException e) {
			throw new JspException(e.getMessage());
		}

		return EVAL_PAGE;
	}
}
