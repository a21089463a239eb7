package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

/**
 * Separator element with no form control and no configurable fields.
 */
public class SeparatorElement
    extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
	public SeparatorElement(int id, String type)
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
	public SeparatorElement(String elementHTMLCode)
    {
		this.id = new Integer(
			net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)
		).intValue();
		this.type = "separator";
		this.setInscription("");
	}
	
	public void setConfiguration(Map configurationSection) {}
	
	public String getElementHTMLCode()
    {
		String str = "";
		str += "<!--Begin ";
		str += "id_of_htmlelement=\"" + this.id + "\" ";
		str += "type_of_htmlelement=\"" + type + "\"";
		str += "-->";

		// Unlike the other elements, the empty inscription and the name comment are written
		// directly rather than through style placeholders. The style follows them.
		str += "<!--Inscription-->" + "" + "<!--/Inscription-->";
		str += "<!-- name_of_htmlelement=\"" + "separator " + "\" -->";
		
		str += this.getElementStyle();
        
		str += "<!--End-->";
		// This space follows the End marker, so it lies outside the block that HTMLCodeProcessor
		// cuts and moves.
		str += " ";
		
		return str;
	}
}
