/*
 * Models one questionnaire drop-down list, built from submitted form settings or parsed back from
 * the page block it rendered. setConfiguration takes the option lines as one multi-line string and
 * splits them into optionsList. getElementHTMLCode writes them as option tags inside a select
 * placed into the style template. The String constructor reads name, class and options back from
 * that same markup, relying on HTMLCodeProcessor to recognise the format written here.
 */
package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class MenuHTMLElement
    extends net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement
{
    private String name = "";
    /**
     * This stays null after the (int, String) constructor until setConfiguration or setOptionsList
     * runs, and getElementHTMLCode needs it to be set.
     */
    private ArrayList optionsList = null;

    public MenuHTMLElement(int id, String type)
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
    public MenuHTMLElement(String elementHTMLCode)
    {
        this.id = new Integer(
            net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getAttributeValue("id_of_htmlelement", elementHTMLCode)).intValue();
        this.type = "popupmenu";
        this.inscription = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getHMLElementInscription(elementHTMLCode);
        // Name and class are read from the select tag onward, so the name_of_htmlelement comment
        // and the inscription that come before it are skipped.
        this.name = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue("name", "<select", elementHTMLCode);
        
        this.className = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTagAttributeValue(
            "class", "<select", elementHTMLCode);

        // Options are read back from the bare option tags that getElementHTMLCode writes.
        this.optionsList = net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor.getTextOfOptions(elementHTMLCode);
    }

    public void setConfiguration(Map configurationSection)
    {
        this.setInscription( ((String[])configurationSection.get("inscription"))[0] );
        // The field name is always the element id in text form. The inscription, class_popupmenu
        // and optionsoflist keys must all be present in the map.
        this.setName( new Integer(this.id).toString() );
        this.setClassName(((String[])configurationSection.get("class_popupmenu"))[0]);
        this.setOptionsList( ((String[])configurationSection.get("optionsoflist"))[0] );
    }

    public String getElementHTMLCode()
    {
        String istrInscription = this.getInscription();
        
        String strOptionsOfList = "";
        // Each option becomes a bare <option> tag, the only form that getTextOfOptions recognises
        // when the block is parsed again.
        for (int i=0; i<optionsList.size(); i++)
        {
            strOptionsOfList += "<option>";
            strOptionsOfList += optionsList.get(i);
            strOptionsOfList += "</option>";
        }
        
        String str = "";
        str += "<!--Begin ";
        str += "id_of_htmlelement=\"" + this.id + "\" ";
        str += "type_of_htmlelement=\"" + type + "\"";
        str += "-->";
        
        str += this.getElementStyle();
        
        str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<inscription/>", "<!--Inscription-->" + istrInscription + "<!--/Inscription-->");
        
        str = net.fenlenex.cms.logic.util.TextUtils.replaceAll(str, "<element/>", "<!-- name_of_htmlelement=\"" + istrInscription + "\" --> "
            + "<select name=\"" + this.name + "\" class=\""+this.className+"\">"
            + strOptionsOfList
            + "</select>"
        );

        str += "<!--End-->";
        
        return str;
    }
    
    public String getName(){return this.name;}
    public void setName(String name){this.name = NameSanitizer.sanitize(name);}
    public void setOptionsList(String name)
    {
        ArrayList aList = new ArrayList();
        // StringTokenizer treats CR and LF each as a delimiter and skips runs of them. So
        // "Red\r\nGreen\r\n\r\nBlue" gives three options, and blank lines add none. Each option is
        // sanitized.
        StringTokenizer st = new StringTokenizer(name, "\r\n");
        while (st.hasMoreTokens())
        {
            aList.add(NameSanitizer.sanitize(st.nextToken()));
        }
        this.optionsList = aList;
    }
    public ArrayList getOptionsList(){return this.optionsList;}
}
