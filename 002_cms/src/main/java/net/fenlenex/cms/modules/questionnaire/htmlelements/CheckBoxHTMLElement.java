/*
 * Models one questionnaire checkbox that is either filled from submitted form settings or rebuilt
 * from the page HTML it produced earlier. setConfiguration reads a map whose values are String
 * arrays. getElementHTMLCode renders the block between the Begin and End markers. The String
 * constructor parses the same fields back out of such a block, so the rendered format and this
 * parsing must change together.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class CheckBoxHTMLElement
    extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
    private String name = "";
    private String value = "";
    private boolean checked = false;
    
    public CheckBoxHTMLElement(int id, String type)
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
    public CheckBoxHTMLElement(String elementHTMLCode)
    {
        // The id comes from the first id_of_htmlelement attribute, which sits in the Begin marker.
        // An empty or non-numeric value makes the Integer constructor throw NumberFormatException.
        this.id = new Integer(
            net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)).intValue();
        this.type = "checkbox";
        this.inscription = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getHMLElementInscription(elementHTMLCode);
        // Name and class are read only from the input tag onward, because the name_of_htmlelement
        // comment and the inscription come earlier in the block and would otherwise match first.
        this.name = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("name", "<input", elementHTMLCode);
        // Value is taken from its first occurrence anywhere in the block, not from the input tag
        // onward.
        this.value = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("value", elementHTMLCode);
        this.className = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("class", "<input", elementHTMLCode);
        this.checked = checkedOrNot(elementHTMLCode);
    }

    public void setConfiguration(Map configurationSection)
    {
        // Every key read here must be present in the map, and only the first array item is used.
        // The field name is always the element id, so id 7 gives name "7".
        this.setInscription( ((String[])configurationSection.get("inscription"))[0] );
        this.setName( new Integer(this.id).toString() );
        this.setValue( ((String[])configurationSection.get("value"))[0] );
        boolean isCheck = false;
        // A missing checkbox key leaves the box unchecked. Only the value "on", which browsers
        // send for a ticked box that has no value of its own, checks it.
        if (configurationSection.get("checkbox")!=null
            && ((String[])configurationSection.get("checkbox"))[0].equals("on") ) isCheck = true;
        this.setClassName( ((String[])configurationSection.get("class_checkbox"))[0] );
        this.setChecked(isCheck);
    }

    public String getElementHTMLCode()
    {
        String istrInscription = this.getInscription();
        
        String str = "";
        str += "<!--Begin ";
        str += "id_of_htmlelement=\"" + this.id + "\" ";
        str += "type_of_htmlelement=\"" + type + "\"";
        str += "-->";

        // The style template sets the layout, and the inscription and the input tag are placed at
        // its <inscription/> and <element/> placeholders.
        str += this.getElementStyle();

        str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<inscription/>", "<!--Inscription-->" + istrInscription + "<!--/Inscription-->");
        str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<element/>", "<!-- name_of_htmlelement=\"" + istrInscription + "\" --> "
            + "<input name=\"" + this.name + "\" "
            + "class=\"" + this.className + "\" "
            + "type=\"checkbox\" "
            + "value=\"" + this.value + "\" "
            + (this.isChecked() ? "checked" : "")
            + ">"
        );

        str += "<!--End-->";
        
        return str;
    }
    
    /** Determines whether the checkbox should be checked or not*/
    private boolean checkedOrNot(String elementHTMLCode)
    {
        // True only if the input tag itself ends with the "checked" attribute.
        int start = elementHTMLCode.indexOf("<input");
        // The substring stops just before ">". A tag rendered as value="x" checked> therefore ends
        // in " checked" and matches, while an unchecked tag ends in a quote and a space. A block
        // with no input tag, or no ">" after it, counts as unchecked.
        int end = (start == -1) ? -1 : elementHTMLCode.indexOf(">", start);
        if (end != -1 && elementHTMLCode.substring(start, end).endsWith(" checked")){return true;}else{return false;}
    }

    public String getName(){return this.name;}
    /**
     * Name and value pass through NameSanitizer.sanitize on every set, so the getters return the
     * sanitized text.
     */
    public void setName(String name){this.name = NameSanitizer.sanitize(name);}
    
    public String getValue(){return this.value;}
    public void setValue(String value){this.value = NameSanitizer.sanitize(value);}

    public boolean isChecked(){return this.checked;}
    public void setChecked(boolean checked){this.checked = checked;}
}
