/*
 * Models one questionnaire single-line text input, built from submitted form settings or parsed
 * back from the page block it rendered. setConfiguration fills inscription, value, maxlength and
 * class from a map of String arrays, and the field name is the id. getElementHTMLCode places the
 * input tag into the style template between the Begin and End markers. The String constructor
 * reads each attribute back, and the setters sanitize what they store.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class TextFieldHTMLElement
	extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
	private String name = "";
    private String value = "";
    private String maxlength = "";

	public TextFieldHTMLElement(int id, String type)
    {
		this.id = id;
		this.type = type;
	}
    
    /**
     * Constructor accepting the string of html code of element (substring of
     * source page's html-code between &lt;!--Begin ...--&gt; and &lt;!--End--&gt conditional comments 
     * tags)
     * @param elementHTMLCode - the string of source page's html-code.
     */
	public TextFieldHTMLElement(String elementHTMLCode)
    {
		this.id = new Integer(
			net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)
		).intValue();
		this.type = "textfield";
		this.inscription = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getHMLElementInscription(elementHTMLCode);
		// Name is read from the input tag onward, because the name_of_htmlelement comment earlier
		// in the block also contains "name".
		this.name = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("name", "<input", elementHTMLCode);
		// Value and maxlength are taken from their first occurrence anywhere in the block, while
		// class, like name, is read from the input tag onward.
		this.value = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("value", elementHTMLCode);
		this.maxlength = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("maxlength", elementHTMLCode);
		this.className = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("class", "<input", elementHTMLCode);		
	}
	
	public void setConfiguration(Map configurationSection)
    {
		this.setInscription( ((String[])configurationSection.get("inscription"))[0] );
		// The field name is always the element id in text form. The inscription, value, maxlength
		// and class_textfield keys must all be present in the map.
		this.setName( new Integer(this.id).toString() );
        this.setValue( ((String[])configurationSection.get("value"))[0] );
		this.setMaxlength( ((String[])configurationSection.get("maxlength"))[0] );
		this.setClassName(((String[])configurationSection.get("class_textfield"))[0]);
	}
	
	public String getElementHTMLCode()
    {
		String istrInscription = this.getInscription();
		
		String str = "";
		str += "<!--Begin ";
		str += "id_of_htmlelement=\"" + this.id + "\" ";
		str += "type_of_htmlelement=\"" + type + "\"";
		str += "-->";
        
        str += this.getElementStyle(); 
        
		str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<inscription/>", "<!--Inscription-->" + istrInscription + "<!--/Inscription-->");

		// Attribute order here does not matter for parsing, because each attribute is located by
		// its name rather than by its position.
		str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<element/>", "<!-- name_of_htmlelement=\"" + istrInscription + "\" --> "
			+ "<input name=\"" + this.name + "\""
			+ " type=\"text\"" 
            + " value=\"" + this.value + "\"" 
			+ " maxlength=\"" + this.maxlength + "\"" 
            + " class=\"" + this.className + "\""
			+ ">");

		str += "<!--End-->";
		
		return str;
	}
	
	public String getName(){return this.name;}
	public void setName(String name){this.name = NameSanitizer.sanitize(name);}
    
    public String getValue(){return this.value;}
	public void setValue(String value){this.value = NameSanitizer.sanitize(value);}
	
	public String getMaxlength(){return this.maxlength;}
	public void setMaxlength(String maxlength){this.maxlength = NameSanitizer.sanitize(maxlength);}
}
