/*
 * Models a questionnaire text item with no input field: only an inscription, plus a heading flag.
 * setConfiguration takes the flag from a heading checkbox, while parsing a block sets it when the
 * block holds h1 tags. getElementHTMLCode fills only the inscription placeholder of the style
 * template.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

public class TextHTMLElement
	extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
    /**
     * getElementHTMLCode never reads this flag. Only setConfiguration and the String constructor
     * set it.
     */
    private boolean heading;
	
	public TextHTMLElement(int id, String type)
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
	public TextHTMLElement(String elementHTMLCode)
	{
		this.id = new Integer(
			net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)
		).intValue();

		this.type = "text";

		// Only id, type, inscription and heading are parsed; the name and class fields keep their
		// defaults.
		this.inscription = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getHMLElementInscription(elementHTMLCode);

        this.heading = headingOrNot(elementHTMLCode);
	}

	public void setConfiguration(Map configurationSection)
	{
        this.setInscription( ((String[])configurationSection.get("inscription"))[0] );
        boolean isCheck = false;
        // The flag is set only when the heading key is present and equals "on". The inscription
        // key is required.
        if (configurationSection.get("heading")!=null
            && ((String[])configurationSection.get("heading"))[0].equals("on") ) isCheck = true;
        this.setHeading(isCheck);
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

		// There is no <element/> to fill here. The inscription placeholder receives the
		// inscription markers and the name_of_htmlelement comment together.
		str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<inscription/>", "<!--Inscription-->" + istrInscription + "<!--/Inscription-->"
            + "<!-- name_of_htmlelement=\"" + istrInscription + "\" --> "
			+ ""
			+ "");

		str += "<!--End-->";

		return str;
	}
	
	/** Determines whether the element code contains both an opening and a closing h1 tag */
	private boolean headingOrNot(String htmlCode)
    {
		// The patterns allow spaces and attributes, such as < H1 class="x"> and </h1 >, and the
		// "i" flag ignores case. Both tags must be found, in either order, and a result of -1 is
		// taken as not found.
		int beginTegH1 = net.fenlenex.cms.logic.util.TextUtils.findGroupPosition(
			htmlCode, "<\\s*h1[^>]*?>", 0, 0, "i", true);
		int endTegH1 = net.fenlenex.cms.logic.util.TextUtils.findGroupPosition(
			htmlCode, "<\\s*/\\s*h1[^>]*?>", 0, 0, "i", true);

		boolean heading = false;
		if (beginTegH1 != -1 && endTegH1 != -1)
        {
			heading = true;
		}
		return heading;
	}
	
	public boolean isHeading() {return this.heading;}
	public void setHeading(boolean heading) {this.heading = heading;}
}
