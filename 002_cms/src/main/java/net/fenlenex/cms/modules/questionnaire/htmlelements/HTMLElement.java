package net.fenlenex.cms.modules.questionnaire.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;

/**An HTMLElement object contains parameters needed for constructing
 * an HTML code of a particular element
 */
public abstract class HTMLElement
{
    /**
     * Placeholders inside elementStyle that subclasses replace with the inscription and the form
     * control.
     */
    protected final String STRING_TAG_INSCRIPTION = "<inscription/>";
	protected final String STRING_TAG_ELEMENT = "<element/>";
    
    protected int id;
    protected String type;
    /**
     * inscription and className stay null after the (int, String) constructors until
     * setConfiguration or a setter runs.
     */
    protected String inscription;
    protected String className;
    
    protected String elementStyle = "";

    /** Every successor should provide a corresponding algorithm */
    public abstract void setConfiguration(Map configurationSection);
    
    /**
     * Every successor should provide its specific algorithm depending on
     * type of element being formed  
     * @return HTML code as a string
     */    
    public abstract String getElementHTMLCode();
    
    public int getId(){return this.id;}
    public String getType(){return this.type;}
    
    public String getInscription(){return this.inscription;}
    public void setInscription(String inscription){this.inscription = NameSanitizer.sanitize(inscription);}
    
    public void setClassName(String className){this.className = NameSanitizer.sanitize(className);}
    public String getClassName(){return this.className;}
    
    /**
     * Stored as given, unlike the other setters, which pass values through NameSanitizer.
     */
    public void setElementStyle(String str){this.elementStyle = str;}
    public String getElementStyle(){return this.elementStyle;}
}
