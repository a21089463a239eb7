/*
 * Records the bundle name attribute as the tag value "name" and includes the body, so nested
 * message tags can find it.
 */
package net.fenlenex.cms.view.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ChangeResouseBundleTag extends TagSupport {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public int doStartTag() throws JspException {
		setValue("name", name);
		return EVAL_BODY_INCLUDE;
	}
}
