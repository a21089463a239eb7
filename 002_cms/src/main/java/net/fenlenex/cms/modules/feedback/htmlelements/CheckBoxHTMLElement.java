/*
 * A checkbox field of a feedback form, built either from an id and type and then filled by
 * setConfiguration from request parameters, or parsed back from its own stored markup by the
 * String constructor. getElementHTMLCode writes that markup between Begin and End comments,
 * embedding the id, type, hidden and required flags as comment attributes. The String constructor
 * and HTMLCodeProcessor read these back, so writer and parser must stay in step.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public class CheckBoxHTMLElement extends HTMLElement {

	private String name="";
	private String value="";
	private boolean checked=false;	

	public CheckBoxHTMLElement(int id,String type) {
					
		this.id=id;
		this.type=type;
	}

	public CheckBoxHTMLElement(String code) {
		

		// The id comes from the Begin marker's id_of_htmlelement attribute; a block without it
		// gives an empty string, which the Integer constructor rejects with NumberFormatException.
		id =new Integer(HTMLCodeProcessor.getAttributeValue("id_of_htmlelement",code)).intValue();
		
		if(HTMLCodeProcessor.getAttributeValue("hidden_of_htmlelement",code).toString().equals("true"))
			setHidden(true);           
		
		if(HTMLCodeProcessor.getAttributeValue("required_of_htmlelement",code).toString().equals("true"))
			 setRequired(true);

		type="checkbox";
		inscription=HTMLCodeProcessor.getHMLElementInscription(code);


		// Searching with the equals sign skips the name_of_htmlelement comment, whose key is
		// followed by an underscore, and lands on the input's name attribute.
		name=HTMLCodeProcessor.getAttributeValue("name=",code);
		value=HTMLCodeProcessor.getAttributeValue("value",code);
		// This is true only if the input tag itself ends with the "checked" attribute.
		checked=checkedOrNot(code);

	   className=HTMLCodeProcessor.getTagAttributeValue("class","<input",code);

	}

	/**
	 * Expects inscription, value and class_checkbox entries as String arrays and uses the first of
	 * each; a missing one throws NullPointerException, while a missing checkbox entry just leaves
	 * the box unchecked.
	 */
	public void setConfiguration(Map parameters){

		
		setInscription(((String[])parameters.get("inscription"))[0]);	
		
		// The name is the element id as text, so id 7 gives name "7".
		setName(new Integer(id).toString());

		setValue(((String[])parameters.get("value"))[0]);
		
		boolean checked=false;
		
		if(parameters.get("checkbox")!=null && 
		  ((String[])parameters.get("checkbox"))[0].equals("on"))
		  checked=true;
		  
		  
		setChecked(checked);
		
		setClassName(((String[])parameters.get("class_checkbox"))[0]); 
		
		if(parameters.containsKey("__hidden"))
		   setHidden(true);
		else
			setHidden(false);

		if(parameters.containsKey("__required"))
		   setRequired(true);
		else
			setRequired(false);									

		
		
	}



	public String getElementHTMLCode() {

		String htmlcode="";
		String beginhidden="";
		String endhidden="";
		
		if(isHidden()){
			beginhidden=
				"<div style = \"display:none\" >";
			endhidden="</div>";
		} 
			
		
					htmlcode=
						htmlcode +
						"<!--Begin id_of_htmlelement=\""
						+id+
						"\" type_of_htmlelement=\""
						+type+	
						"\"-->";
	
						htmlcode=
							htmlcode +
							beginhidden;


						// The style acts as a template: its inscription placeholder becomes the
						// marked inscription, its element placeholder the metadata comments plus
						// the input tag. The required_of_htmlelement comment must stay before the
						// input, because checkedOrNot looks for the input after it.
						htmlcode =
						TextUtils.replaceAll(
								TextUtils.replaceAll(htmlcode+this.getElementStyle(),
									 STRING_TAG_INSCRIPTION,
									 "<!--Inscription-->"+
									 inscription+
									 "<!--/Inscription-->"),                           
								 STRING_TAG_ELEMENT,									 
							    "<!-- name_of_htmlelement=\""+inscription+"\" --> "+                        
							    "<!-- hidden_of_htmlelement=\""+isHidden()+"\" --> "+
							    "<!-- required_of_htmlelement=\""+isRequired()+"\" --> "+                        
								"<input"+
								" name=\""
								+name+
								"\" "+
								"class=\""+className+"\""+								
								 " type=\"checkbox\""+
							 " value=\""
								+value+
								"\" "+
								((isChecked()) ? "checked" : "")+
								">");
						

						htmlcode=
							htmlcode +
							endhidden;
							

					htmlcode =
						htmlcode +
						"<!--End-->";



      if(isHidden())
			return deleteTags(htmlcode);	
		else 
			return htmlcode;
	}

	/**
	 * Takes the first <input after the required_of_htmlelement key, or from the start when that
	 * key is absent, and reports checked when the tag text before its > ends in " checked". A
	 * checked render ends value="x" checked>, giving true; an unchecked one ends value="x" >,
	 * giving false.
	 */
	private boolean checkedOrNot(String code){

    int start = code.indexOf("required_of_htmlelement=");
    start = code.indexOf("<input", start == -1 ? 0 : start);
    int end = (start == -1) ? -1 : code.indexOf(">", start);

			if (end != -1 && code.substring(start, end).endsWith(" checked")){
				return true;
			} else
				return false;	
	}

/* -----------------------------getter and setter----------------------------*/
  public String getName() {
	  return this.name;
  }
  
	public void setName(String name) {
		this.name=NameSanitizer.sanitize(name);

	}

  public String getValue() {
  	  return this.value;
  }
 
 	public void setValue(String value) {
 		this.value=NameSanitizer.sanitize(value);
	}
 
   public boolean isChecked() {
	  return this.checked;
  }
  
  	public void setChecked(boolean checked) {
 		this.checked=checked;
	}

	
}
