/*
 * A separator field that holds no name, value or options, only the hidden and required flags. It
 * renders the same Begin, metadata and End comment layout as the other elements so
 * HTMLCodeProcessor can find, move and delete it, with an empty inscription marker pair and the
 * style template appended unchanged.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.Map;

public class SeparatorElement extends HTMLElement {
   		
  public SeparatorElement(int id,String type) {
					
		this.id=id;
		this.type=type;
		
	}

	public SeparatorElement(String code) {


		this.id =new Integer(HTMLCodeProcessor.getAttributeValue("id_of_htmlelement",code)).intValue();
	   
		if(HTMLCodeProcessor.getAttributeValue("hidden_of_htmlelement",code).toString().equals("true"))
			setHidden(true);			

	
	 if(HTMLCodeProcessor.getAttributeValue("required_of_htmlelement",code).toString().equals("true"))
			 setRequired(true);			

			 
		type="separator";	   


		// An empty inscription matches the empty marker pair that getElementHTMLCode writes.
		setInscription("");

	}
	
	public void setConfiguration(Map parameters){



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

		    // The inscription markers are empty and the name comment fixed, whatever
		    // setInscription received.
		    htmlcode=
				htmlcode +
				"<!--Inscription-->"+
				"<!--/Inscription-->";
		
			
		    htmlcode=
		    	htmlcode+
				"<!-- name_of_htmlelement=\"separator \" -->";					 
					 
		    htmlcode=
				htmlcode+ 
				"<!-- hidden_of_htmlelement=\""+
				isHidden()+"\" --> "+
					 
				"<!-- required_of_htmlelement=\""+
				isRequired()+"\" --> ";

			 // The style is appended as it is; no placeholders in it are replaced.
			 htmlcode  =
				htmlcode +
				this.getElementStyle();
				

			htmlcode=
				htmlcode +
				endhidden;
				
			htmlcode =
				htmlcode +
				"<!--End--> ";

	if(isHidden())
				return deleteTags(htmlcode);	
	else 
				return htmlcode;
	}

}
