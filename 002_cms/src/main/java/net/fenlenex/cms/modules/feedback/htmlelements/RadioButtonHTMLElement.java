/*
 * A group of radio buttons sharing one inscription. setConfiguration builds the option list from
 * request parameters, getElementHTMLCode renders one copy of the style template per option between
 * Begin and End comments, and the String constructor parses that markup back, recovering the
 * options from each radio input's value.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public class RadioButtonHTMLElement extends HTMLElement {
   	
	private String name="";
	private ArrayList radioButtonList=null;	  
	
  public RadioButtonHTMLElement(int id,String type) {
					
		this.id=id;
		this.type=type;
		
	}
	
	public RadioButtonHTMLElement(String code) {

	   type="radiobutton";

		id =new Integer(HTMLCodeProcessor.getAttributeValue("id_of_htmlelement",code)).intValue();

		
	if(HTMLCodeProcessor.getAttributeValue("hidden_of_htmlelement",code).toString().equals("true"))
			setHidden(true);			

	
	 if(HTMLCodeProcessor.getAttributeValue("required_of_htmlelement",code).toString().equals("true"))
			 setRequired(true);			

		inscription=HTMLCodeProcessor.getHMLElementInscription(code);

		name=HTMLCodeProcessor.getAttributeValue("name=",code);
        // The class is taken from the first "class" anywhere in the block, with no tag offset as
        // in the other elements.
        className=HTMLCodeProcessor.getAttributeValue("class",code);
		radioButtonList=HTMLCodeProcessor.getTextOfRadioButtonList(code);
	}	
	
	
	public void setConfiguration(Map parameters){

		setInscription(((String[])parameters.get("inscription"))[0]);	

		// The name is the id as text; the rendered inputs also use the id directly as their name.
		setName(new Integer(id).toString());
		
		setRadioButtonList(((String[])parameters.get("optionsoflist"))[0]);
		
		if(parameters.containsKey("__hidden"))
		   setHidden(true);
		else
			setHidden(false);

		if(parameters.containsKey("__required"))
		   setRequired(true);
		else
			setRequired(false);									


	}

	/**
	 * Needs radioButtonList set by setRadioButtonList or the String constructor; after the id and
	 * type constructor alone it is null.
	 */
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
				" "+
				"<!--Begin id_of_htmlelement=\""
				+id+
				"\" type_of_htmlelement=\""
				+type+	
				"\"-->";		

			htmlcode=
				htmlcode +
				beginhidden;
				
		    // The inscription goes in its own display:none div, because the template's inscription
		    // placeholder is taken by each option's label.
		    htmlcode=
				htmlcode +
				"<div style=\"display:none\">"+
				"<!--Inscription-->"+
				inscription+
				"<!--/Inscription--></div>";
		
			
		    htmlcode=
		    	htmlcode+
				"<!-- name_of_htmlelement=\""+inscription+"\" -->";					 
					 
		    htmlcode=
				htmlcode+ 
				"<!-- hidden_of_htmlelement=\""+
				isHidden()+"\" --> "+
					 
				"<!-- required_of_htmlelement=\""+
				isRequired()+"\" --> ";

				String radioButtonHTMLCode="";
				// For id 4 and options Yes and No the template is emitted twice, labelled Yes and
				// No, with inputs <input type="radio" name="4" value="Yes"> and the same for No;
				// type before value is what getTextOfRadioButtonList relies on.
				for(int index=0;index<radioButtonList.size();index++) {
					 radioButtonHTMLCode  =
					 TextUtils.replaceAll(TextUtils.replaceAll(this.getElementStyle(),
								 STRING_TAG_INSCRIPTION,
								 (String)radioButtonList.get(index)),
					 		STRING_TAG_BUTTON,
					 		"<input"+ 
					 		" type=\"radio\"" +
					 		" name=\""+id+"\" "+
					 		"value=\""+(String)radioButtonList.get(index)+"\"> ");
					 
					 
					 htmlcode = htmlcode + radioButtonHTMLCode;
				}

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
	
/* -----------------------------getter and setter----------------------------*/
  public String getName() {
	  return this.name;
  }
  
	public void setName(String name) {
		this.name=NameSanitizer.sanitize(name);

	}

  /**
   * Same splitting as menu options: lines on CR or LF, blank lines dropped, each sanitized.
   */
  public  void setRadioButtonList(String optionsText) {
  							                        			                        
      ArrayList list=new ArrayList();
      StringTokenizer st = new StringTokenizer(optionsText,"\r\n");
      while (st.hasMoreTokens()) {
      	list.add(NameSanitizer.sanitize(st.nextToken()));
      }

	 this.radioButtonList=list;
  }
  
  public  ArrayList getRadiobuttonList() {
   return this.radioButtonList;
  }

  
}
