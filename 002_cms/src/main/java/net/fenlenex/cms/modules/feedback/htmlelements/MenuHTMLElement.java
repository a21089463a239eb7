/*
 * A drop-down select field of a feedback form, typed either destinationaddress or popupmenu.
 * setConfiguration fills it from request parameters, getElementHTMLCode renders it into the style
 * template between Begin and End comments, and the String constructor parses that markup back.
 * Option texts are recovered through the endBeginOption comment each option carries.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;

public class MenuHTMLElement extends HTMLElement {
   	
	private String name="";
	private ArrayList optionsList=null;	  
	
  public MenuHTMLElement(int id,String type) {
					
		this.id=id;
		this.type=type;
		
	}
	
	public MenuHTMLElement(String code) {


		this.id =new Integer(HTMLCodeProcessor.getAttributeValue("id_of_htmlelement",code)).intValue();


  // Any type other than destinationaddress read from the Begin marker becomes popupmenu.
  if(HTMLCodeProcessor.getAttributeValue("type_of_htmlelement",code).equals("destinationaddress"))
			type="destinationaddress";
		else 
			type="popupmenu";
		
	if(HTMLCodeProcessor.getAttributeValue("hidden_of_htmlelement",code).toString().equals("true"))
			setHidden(true);			

	
	 if(HTMLCodeProcessor.getAttributeValue("required_of_htmlelement",code).toString().equals("true"))
			 setRequired(true);			

		inscription=HTMLCodeProcessor.getHMLElementInscription(code);

		name=HTMLCodeProcessor.getAttributeValue("name=",code);
	   // Reading from the <select tag on skips text such as the inscription that comes before it.
	   className=HTMLCodeProcessor.getTagAttributeValue("class","<select",code);
		
		optionsList=HTMLCodeProcessor.getTextOfOptions(code);
	}	
	
	
	public void setConfiguration(Map parameters){

		// Expects inscription, class_popupmenu and optionsoflist entries as String arrays; a
		// missing one throws NullPointerException.
		setInscription(((String[])parameters.get("inscription"))[0]);	

		// The destinationaddress name is kept only when the name parameter asks for it; otherwise
		// the id, for example "12", becomes the name.
		if(parameters.get("name")!=null &&
	((String[])parameters.get("name"))[0].equals("destinationaddress"))
		  setName("destinationaddress");
		else
			setName(new Integer(id).toString());

		setClassName(((String[])parameters.get("class_popupmenu"))[0]);
		
		setOptionsList(((String[])parameters.get("optionsoflist"))[0]);
		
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
	 * Needs optionsList set by setOptionsList or the String constructor; after the id and type
	 * constructor alone it is null. Each option repeats its text, so Red gives <option
	 * value="Red"><!-- endBeginOption -->Red</option>.
	 */
	public String getElementHTMLCode() {
		
		String optionsHtmlCode="";
		for(int index=0;index<optionsList.size();index++) {
			optionsHtmlCode =
				optionsHtmlCode +
				"<option value=\"" +
				optionsList.get(index)+
				"\">"+
				"<!-- endBeginOption -->"+
				optionsList.get(index)+
				"</option>";
		}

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
				
		
			htmlcode =
			TextUtils.replaceAll(TextUtils.replaceAll(htmlcode + this.getElementStyle(),
								 STRING_TAG_INSCRIPTION,
								 "<!--Inscription-->"+
								 inscription+
								 "<!--/Inscription-->"),
                                 
					 STRING_TAG_ELEMENT,
					 
					 "<!-- name_of_htmlelement=\""+inscription+"\" --> "+
					 
					 "<!-- hidden_of_htmlelement=\""+
					 isHidden()+"\" --> "+
					 
					 "<!-- required_of_htmlelement=\""+
					 isRequired()+"\" --> "+
					 
				"<select name=\""+
				name+"\" class=\""+className+"\">"+														
				optionsHtmlCode+
				"</select>");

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
   * Splits on both CR and LF, and StringTokenizer skips empty tokens, so "Red\r\n\r\nBlue" yields
   * Red and Blue; each is sanitized.
   */
  public  void setOptionsList(String optionsText) {
  							                        			                        
      ArrayList list=new ArrayList();
      StringTokenizer st = new StringTokenizer(optionsText,"\r\n");
      while (st.hasMoreTokens()) {
      	list.add(NameSanitizer.sanitize(st.nextToken()));
      }

	 this.optionsList=list;
  }
  
  public  ArrayList getOptionsList() {
   return this.optionsList;
  }

 
 
  
}
