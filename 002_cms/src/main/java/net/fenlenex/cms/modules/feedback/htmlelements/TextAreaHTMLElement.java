/*
 * Models a textarea field of a feedback form and turns it into, and back from, stored HTML markup.
 * Instances come from an id and type, from posted settings via setConfiguration, or from parsing
 * earlier output in the String constructor. getElementHTMLCode writes the id, type, hidden and
 * required flags into HTML comments that the parsing constructor reads back, so both must change
 * together.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public class TextAreaHTMLElement extends HTMLElement {


    private String name="";
    private String rows="";

    public TextAreaHTMLElement(int id, String type) {
        this.id = id;
        this.type = type;
    }

    public TextAreaHTMLElement(String htmlCode) {
        // Throws NumberFormatException when the id comment is not numeric; the fields below are
        // assigned directly, so parsed values do not pass through NameSanitizer.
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
        this.type="textarea";
        this.inscription=HTMLCodeProcessor.getHMLElementInscription(htmlCode);
        this.name=HTMLCodeProcessor.getAttributeValue("name=",htmlCode);
        this.rows=HTMLCodeProcessor.getAttributeValue("rows",htmlCode);
        this.className=HTMLCodeProcessor.getTagAttributeValue("class","<textarea",htmlCode);
    }

    /**
     * Only the first entry of each String array value is used, and a missing inscription, rows or
     * class_textarea key throws NullPointerException. Hidden and required follow the presence of
     * their keys alone, not their values.
     */
    public void setConfiguration(Map map) {
    	String[] strings=(String[]) map.get("inscription");
        this.setInscription(strings[0]);
        // The name is always the id, e.g. id 7 gives the name "7".
        this.setName((new Integer(id)).toString());
        String[] rowsStr=(String[]) map.get("rows");
        this.setRows(rowsStr[0]);
        String[] classNameStr=(String[]) map.get("class_textarea");
        this.setClassName(classNameStr[0]);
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
        // Hidden elements are wrapped in a display:none div, and the finished markup then goes
        // through deleteTags.
        if (this.isHidden()) {
        	hiddenOpen= "<div style = \"display:none\" >";
        	hiddenClose= "</div>";
        }
        String prefix = "";
        String header = prefix + "<!--Begin id_of_htmlelement=\"" + id + "\" type_of_htmlelement=\"" + type + "\"-->";

        header+=hiddenOpen;

        // The getElementStyle markup works as a template whose <inscription/> and <element/>
        // placeholders receive the label and the textarea tag.
        String body = header + getElementStyle();
        String inscriptionHtml = "<!--Inscription-->" + inscription + "<!--/Inscription-->";
        body = TextUtils.replaceAll(body, "<inscription/>", inscriptionHtml);

        String elem="";
        elem += "<!-- name_of_htmlelement=\"" + inscription + "\" --> ";
        elem += "<!-- hidden_of_htmlelement=\"" + this.isHidden() + "\" --> ";
        elem += "<!-- required_of_htmlelement=\"" + this.isRequired() + "\" --> ";
        elem += "<textarea name=\"" + name + "\" rows=\"" + rows + "\"  class=\"" + className + "\"></textarea>";
        body = TextUtils.replaceAll(body, "<element/>", elem);

        body += hiddenClose;




        String result = body + "<!--End-->";

        // Only a required element keeps its <required/> placeholder in the output.
        if (!this.isRequired()) {
        	result=TextUtils.replaceAll(result,"<required/>","");
        }

        if (this.isHidden()) result=deleteTags(result);

        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name) {
    	this.name = NameSanitizer.sanitize(name);
    }

    public String getRows() {
        return rows;
    }

    /**
     * Sets the rows.
     * @param rows The rows to set
     */
    public void setRows(String rows) {
    	this.rows = NameSanitizer.sanitize(rows);
    }

}
