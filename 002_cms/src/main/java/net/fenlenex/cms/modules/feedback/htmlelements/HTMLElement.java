/*
 * Shared state for feedback-form elements: id, type, inscription, class name, hidden and required
 * flags, and a style template whose placeholder tags subclasses fill when rendering. Each subclass
 * supplies setConfiguration, which loads these fields from request parameters, and
 * getElementHTMLCode, which renders them.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;
import java.util.Vector;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public abstract class HTMLElement {
	/**
	 * Placeholders in the style template, replaced by subclasses with the inscription, the element
	 * markup or a radio button.
	 */
	protected final String STRING_TAG_INSCRIPTION="<inscription/>";	
	protected final String STRING_TAG_ELEMENT="<element/>";
	protected final String STRING_TAG_BUTTON="<button/>";
	protected final String REQUIRED_TAG="<required/>";
   	
   	protected int id;
    protected String type;
    protected String inscription;
    protected String className;
    
    protected String elementStyle = "";
	
	public boolean _required=false;
	public boolean _hidden=false;
	
	public void setRequired(boolean required){
		_required=required;
	}

	public void setHidden(boolean hidden){
		_hidden=hidden;
	}

	public boolean isRequired(){
		return _required;
	}

	public boolean isHidden(){
		return _hidden;
	}

	/**
	 * Removes each listed table tag text from a hidden element's markup; opening tags are matched
	 * by their name prefix only.
	 */
	public String deleteTags(String htmlcode){
		Vector deletedTags = new  Vector();

		String[] delete_tags = {"<table","</table>","<td","</td>","<tr","</tr>"};
		for(int i = 0; i < delete_tags.length; i++){
			htmlcode = TextUtils.replaceAll(htmlcode,delete_tags[i].toLowerCase(),"");
		}

		return htmlcode;
	}

	
	
  public abstract void setConfiguration(Map parameters);
  public abstract String getElementHTMLCode();
  
	
  /* -----------------------------getter and setter----------------------------*/
  public int getId() {
  	  return this.id;
  }
  public String getType() {
  	  return this.type;
  }
  public String getInscription() {
  	  return this.inscription;
  }
  public void setInscription(String new_text) {
	 inscription =
		NameSanitizer.sanitize(new_text);
  }
  public void setClassName(String className) {
  	  this.className=
  	  	NameSanitizer.sanitize(className);
  }
  public String getClassName() {
  	  return this.className;
  }
  
  /**
   * Stored as given, without NameSanitizer, unlike inscription and class name.
   */
  public void setElementStyle( String elementStyle ) {
  	this.elementStyle = elementStyle;
  }

  public String getElementStyle() {
  	return this.elementStyle;
  }

}
