/*
 * Models one questionnaire multi-line text box, built from submitted form settings or parsed back
 * from the page block it rendered. setConfiguration fills inscription, rows and class from a map
 * of String arrays and names the field after the id. getElementHTMLCode places an empty textarea
 * into the style template between the Begin and End markers, and the String constructor reads
 * those attributes back.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class TextAreaHTMLElement
	extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
	private String name = "";
    private String rows = "";

	public TextAreaHTMLElement(int id, String type)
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
	public TextAreaHTMLElement(String elementHTMLCode)
    {
		this.id = new Integer(
			net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)
		).intValue();
		this.type = "textarea";
		this.inscription = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getHMLElementInscription(elementHTMLCode);
		// Name and class are read from the textarea tag onward, past the inscription and the
		// name_of_htmlelement comment.
		this.name = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("name", "<textarea", elementHTMLCode);
		// Rows is taken from the first occurrence of "rows" anywhere in the block.
		this.rows = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("rows", elementHTMLCode);
		this.className = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("class", "<textarea", elementHTMLCode);
	}
	
	public void setConfiguration(Map configurationSection)
    {
		this.setInscription( ((String[])configurationSection.get("inscription"))[0] );
		// The field name is always the element id in text form. The inscription, rows and
		// class_textarea keys must all be present.
		this.setName( new Integer(this.id).toString() ); 
		this.setRows( ((String[])configurationSection.get("rows"))[0] );
		this.setClassName(((String[])configurationSection.get("class_textarea"))[0]);
	}
	
	public String getElementHTMLCode()
    {
		String istrInscription = this.inscription;
		
		String str = "";
		str += "<!--Begin ";
		str += "id_of_htmlelement=\"" + this.id + "\" ";
		str += "type_of_htmlelement=\"" + this.type + "\"";
		str += "-->";
        
        str += this.getElementStyle(); 
        
		str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<inscription/>", "<!--Inscription-->" + istrInscription + "<!--/Inscription-->");

		// The textarea is written with no content, so only its name, rows and class are carried
		// into the page.
		str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<element/>", "<!-- name_of_htmlelement=\"" + istrInscription + "\" --> "
			+ "<textarea name=\"" + this.name + "\""
            + " rows=\"" + this.rows + "\" " 
            + " class=\"" + this.className + "\""
			+ "></textarea>");
		
		str += "<!--End-->";
		
		return str;
	}
	
	public String getName(){return this.name;}
	public void setName(String name){this.name = NameSanitizer.sanitize(name);}
    
    public String getRows(){return this.rows;}
	public void setRows(String name){this.rows = NameSanitizer.sanitize(name);}
}
