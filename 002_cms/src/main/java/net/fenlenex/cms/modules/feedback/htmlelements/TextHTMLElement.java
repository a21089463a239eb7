/*
 * Models a static text block of a feedback form, which shows only its inscription and has no input
 * tag. Like the input elements it is configured from posted settings, rendered with HTML comments
 * carrying the id, type, hidden and required flags, and rebuilt from that markup by the String
 * constructor. The heading flag is not written to a comment; parsing recovers it by searching the
 * markup for h1 tags.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.TextUtils;

public class TextHTMLElement extends HTMLElement {

    private boolean heading;

    public TextHTMLElement(int id, String type) {
        this.id = id;
        this.type = type;
    }

    public TextHTMLElement(String htmlCode) {
        // Throws NumberFormatException when the id comment is not numeric.
        id = (new Integer(HTMLCodeProcessor.getAttributeValue(
                "id_of_htmlelement",htmlCode))).intValue();
        if (HTMLCodeProcessor.getAttributeValue("hidden_of_htmlelement",htmlCode).
        	toString().equals("true")) {
        	this.setHidden(true);
        }
        if (HTMLCodeProcessor.getAttributeValue("required_of_htmlelement",htmlCode).
        	toString().equals("true")) {
        	this.setRequired(true);
        }
        this.type="text";
        this.inscription=HTMLCodeProcessor.getHMLElementInscription(htmlCode);
        this.heading=headingOrNot(htmlCode);
    }

    public void setConfiguration(Map map) {
    	String[] strings=(String[]) map.get("inscription");
        this.setInscription(strings[0]);
        boolean heading1=false;
        // The heading flag is set only when the first value of the heading parameter is "on"; an
        // absent key leaves it false. A missing inscription key throws NullPointerException.
        if (((map.get("heading")!=null) && (((String[]) map.get("heading"))[0].equals("on")))) {
        	heading1=true;
        }
        this.setHeading(heading1);
        if (map.containsKey("__hidden")) {
        	this.setHidden(true);
        } else {
        	this.setHidden(false);
        }
        if (map.containsKey("__required")) {
        	this.setRequired(true);
        } else {
        	this.setRequired(false);
        }
    }

    public String getElementHTMLCode() {
        String hiddenOpen="";
        String hiddenClose= "";
        if (this.isHidden()) {
        	hiddenOpen= "<div style=\"display:none\">";
        	hiddenClose= "</div>";
        }
        String prefix = "";
        String header = prefix + "<!--Begin id_of_htmlelement=\"" + id + "\" type_of_htmlelement=\"" + type + "\"-->";

        header+=hiddenOpen;

        // The inscription and all flag comments go into the <inscription/> placeholder; no
        // <element/> or <required/> replacement is made for text.
        String body = header + getElementStyle();
        String strinscription="<!--Inscription-->" + inscription + "<!--/Inscription-->";
        strinscription+="<!-- name_of_htmlelement=\"" + inscription + "\" --> ";
        strinscription+="<!-- hidden_of_htmlelement=\"" + this.isHidden() + "\" --> ";
        strinscription+="<!-- required_of_htmlelement=\"" + this.isRequired() + "\" --> ";
        strinscription+="";
        body = TextUtils.replaceAll(body, "<inscription/>", strinscription);

        body += hiddenClose;

        String result = body + "<!--End-->";
        if (this.isHidden()) result=deleteTags(result);
        return result;
    }

    // A heading is text enclosed in an opening and a closing h1 tag
    private boolean headingOrNot(String htmlCode) {
        int openTagPos;
        int closeTagPos;
        // The two patterns are searched separately and the result only needs both to be found, so
        // the order and nesting of the tags are not checked.
        openTagPos = TextUtils.findGroupPosition(htmlCode, "<\\s*h1[^>]*?>", 0, 0, "i", true);
        closeTagPos = TextUtils.findGroupPosition(htmlCode, "<\\s*/\\s*h1[^>]*?>", 0, 0, "i", true);
        if (openTagPos != -1 && closeTagPos != -1) return true;
        else return false;
    }

	public boolean isHeading() {
		return heading;
	}

	/**
	 * Sets the heading.
	 * @param heading The heading to set
	 */
	public void setHeading(boolean heading) {
		this.heading = heading;
	}

}
