/*
 * Models a single-line text input of a feedback form, including the return-address and subject
 * fields, and converts it to and from stored HTML markup. setConfiguration fills fields from
 * posted settings, getElementHTMLCode emits the input tag plus HTML comments holding the id, type,
 * hidden and required flags, and the String constructor parses those comments back. On parsing,
 * type_of_htmlelement picks the type; on configuration, the posted name picks the input name, e.g.
 * a posted name "subject" yields input name "subject" instead of the id.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public class TextFieldHTMLElement extends HTMLElement
{


    private String name="";
    private String value="";
    private String maxlength="";

    public TextFieldHTMLElement(int id, String type) {
        this.id = id;
        this.type = type;
    }

    public TextFieldHTMLElement(String htmlCode) {
        // Throws NumberFormatException when the id comment is not numeric; fields are set
        // directly, so parsed values do not pass through NameSanitizer.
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
        // Any type value other than returnaddress or subject falls back to textfield.
        if (HTMLCodeProcessor.getAttributeValue("type_of_htmlelement",htmlCode).equals("returnaddress")) {
        	this.type="returnaddress";
        } else if (HTMLCodeProcessor.getAttributeValue("type_of_htmlelement",htmlCode).equals("subject")) {
        	this.type="subject";
        } else {
        	this.type="textfield";
        }
        this.inscription=HTMLCodeProcessor.getHMLElementInscription(htmlCode);
        this.name=HTMLCodeProcessor.getAttributeValue("name=",htmlCode);
        this.value=HTMLCodeProcessor.getAttributeValue("value",htmlCode);
        this.maxlength=HTMLCodeProcessor.getAttributeValue("maxlength",htmlCode);
        // The class is read from the <input tag, the same tag getElementHTMLCode writes.
        this.className=HTMLCodeProcessor.getTagAttributeValue("class","<input",htmlCode);
    }

    /**
     * Only the first entry of each String array value is used; a missing inscription, value,
     * maxlength or class_textfield key throws NullPointerException, while name may be absent.
     * Hidden and required follow key presence alone.
     */
    public void setConfiguration(Map map) {
    	String[] strings=(String[]) map.get("inscription");
        this.setInscription(strings[0]);
        // A posted name of returnaddress or subject is kept as the input name; any other or absent
        // name is replaced by the id, e.g. id 12 gives "12".
        if (((map.get("name")!=null) && (((String[]) map.get("name"))[0].equals("returnaddress")))) {
        	this.setName("returnaddress");
        } else if (((map.get("name")!=null) && (((String[]) map.get("name"))[0].equals("subject")))) {
        	this.setName("subject");
        } else {
        	this.setName((new Integer(id)).toString());
        }
        String[] value=(String[]) map.get("value");
        this.setValue(value[0]);
        String[] maxlength=(String[]) map.get("maxlength");
        this.setMaxlength(maxlength[0]);
        String[] classNameStr=(String[]) map.get("class_textfield");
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
        // placeholders receive the label and the input tag.
        String body = header + getElementStyle();
        String inscriptionHtml = "<!--Inscription-->" + inscription + "<!--/Inscription-->";
        body = TextUtils.replaceAll(body, "<inscription/>", inscriptionHtml);

        String elem="";
        elem += "<!-- name_of_htmlelement=\"" + inscription + "\" --> ";
        elem += "<!-- hidden_of_htmlelement=\"" + this.isHidden() + "\" --> ";
        elem += "<!-- required_of_htmlelement=\"" + this.isRequired() + "\" --> ";
        elem += "<input name=\"" + name + "\" type=\"text\" value=\"" + value + "\" maxlength=\"" + maxlength + "\" class=\"" + className + "\">";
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

    public String getValue() {
        return value;
    }

    /**
     * Sets the value.
     * @param value The value to set
     */
    public void setValue(String value) {
    	this.value = NameSanitizer.sanitize(value);
    }

    public String getMaxlength() {
        return maxlength;
    }

    /**
     * Sets the maxlength.
     * @param maxlength The maxlength to set
     */
    public void setMaxlength(String maxlength) {
    	this.maxlength = NameSanitizer.sanitize(maxlength);
    }

}
