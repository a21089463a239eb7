/*
 * Static helpers that treat a form's HTML as a run of element blocks, each from a Begin comment
 * carrying id_of_htmlelement to the next End comment. By plain string search they extract,
 * replace, insert, delete and reorder these blocks, and read an attribute as the text between the
 * two double quotes after its key. Element classes call the readers from their String
 * constructors, and the block edits work on the markup their getElementHTMLCode produces.
 */
package net.fenlenex.cms.modules.feedback.htmlelements;

import java.util.ArrayList;
import java.util.Vector;

import net.fenlenex.cms.logic.util.NameSanitizer;

public class HTMLCodeProcessor{

	private final static String BEGINNING = "<!--Begin id_of_htmlelement=\"";
	private final static String END = "<!--End-->";

	/**
	 * Collects the quoted value after every occurrence of the key, without sanitizing; for
	 * id_of_htmlelement="7" the first quote after the key opens the value and the next closes it,
	 * giving 7.
	 */
	public static Vector getAttributeValues(String attribute_name,String html_code){
		Vector values_of_attribute_name=new Vector();

		for(int index=html_code.indexOf(attribute_name);
		index != -1; index=html_code.indexOf(attribute_name,index+1)){
			int index1,index2;
			index1=html_code.indexOf("\"",index);
			index2=html_code.indexOf("\"",index1+1);
			String vakue=html_code.substring(index1+1,index2);

			values_of_attribute_name.add(vakue);

		}

		return values_of_attribute_name;

	}

	/**
	 * Only the first occurrence counts and the value is sanitized; an absent key gives an empty
	 * string. The key is matched as plain text anywhere in the code, including inscriptions and
	 * comments.
	 */
	public static String getAttributeValue(String attribute_name,String html_code){
		String values_of_attribute_name="";

      int index=html_code.indexOf(attribute_name);
			if(index != -1){
				int index1,index2;
				index1=html_code.indexOf("\"",index);
				index2=html_code.indexOf("\"",index1+1);
				values_of_attribute_name=html_code.substring(index1+1,index2);

				values_of_attribute_name =
				NameSanitizer.sanitize(values_of_attribute_name);
			}

		return values_of_attribute_name;

	}

	/**
	 * As getAttributeValue, read from the first occurrence of the tag on, so that the element's
	 * inscription before its tag is passed over; the whole code where the tag is absent.
	 */
	public static String getTagAttributeValue(String attribute_name,String tag,String html_code){
		int index=html_code.indexOf(tag);
		return getAttributeValue(attribute_name,index == -1 ? html_code : html_code.substring(index));
	}

	

	/**
	 * Searching the Begin marker plus the id and a closing quote makes id 7 match
	 * id_of_htmlelement="7" but not "71". The block ends just after the first End marker following
	 * it; an unknown id gives an empty string.
	 */
	public static String getHMLElementCode(String id, String html_code){

		int index1,index2;
		index1=html_code.indexOf(BEGINNING+id+"\"");
		if(index1 != -1){
			index2=html_code.indexOf(END,index1)+END.length();
			return html_code.substring(index1,index2);
		}
		else {
			return "";
		}


	}

	/**
	 * Expects the element's block to be present, since a missing Begin leaves index1 at -1 and
	 * substring then throws; the old block is swapped for the element's freshly rendered markup.
	 */
	public static String replaceHMLElementCode(HTMLElement htmlElement, String html_code) {

		String new_html_code="";

		int id = htmlElement.getId();

		int index1,index2;
		index1=html_code.indexOf(BEGINNING+id+"\"");
		index2=html_code.indexOf(END,index1)+END.length();

    new_html_code =
			html_code.substring(0,index1)+
			htmlElement.getElementHTMLCode()+
			html_code.substring(index2);

  return new_html_code;

	}

	/**
	 * Returns the text between the first pair of inscription markers, or empty when the begin
	 * marker is absent. The begin marker has 18 characters and the end marker 19, so 19 minus 1
	 * starts the result right after the begin marker.
	 */
	public static String getHMLElementInscription(String html_code){

		final String BEGIN_INSCRIPTION="<!--Inscription-->";
		final String END_INSCRIPTION="<!--/Inscription-->";
		int index1,index2;
		index1=html_code.indexOf(BEGIN_INSCRIPTION);
		if(index1 != -1){
			index2=html_code.indexOf(END_INSCRIPTION,index1);
			// the end marker is one character longer than the begin marker
			return html_code.substring(index1+
					END_INSCRIPTION.length()-1,index2);
		}
		else {
			return "";
		}


	}


	/**
	 * Inserts the pasted code right after element id_before's End marker, or, when id_before is
	 * empty or the text null, right after the insertion-point comment.
	 */
	public static String pasteHMLElementCode(
		String id_before, String pasted_html_code, String html_code){

		int index;

		if(id_before.equals("") || id_before.equals("null")){
			String POINT_OF_INSERTION="<!--The beginning of insertion-->";

      index=html_code.indexOf(POINT_OF_INSERTION)+
				POINT_OF_INSERTION.length();
		}
		else {
			int indexOfEnd=html_code.indexOf(BEGINNING+id_before+"\"");
         index=html_code.indexOf(END,indexOfEnd)+END.length();
		}


		html_code=
		html_code.substring(0,index)+
		pasted_html_code+
		html_code.substring(index);

		return html_code;
	}

	/**
	 * An unknown id leaves the code unchanged, as the guard checks the Begin index.
	 */
	public static String deleteHTMLElement(String id, String html_code){
		int index1,index2;
		index1=html_code.indexOf(BEGINNING+id+"\"");
		index2=html_code.indexOf(END,index1)+END.length();

		if(index1 != -1 && index2 != -1){
			html_code=html_code.substring(0,index1)+
					html_code.substring(index2);
		}

	return  html_code;

	}

	/**
	 * Moves the block to where the nearest preceding Begin marker stands. That position lies
	 * before the removed block, so it stays valid in the shortened code; with no earlier element
	 * the code is returned as is.
	 */
	public static String moveHTMLElementUp(String id, String html_code){

		int beginOfShiftingHTMLElement=
				html_code.indexOf(BEGINNING+id+"\"");

		int beginOfPreviousHTMLElement=
				html_code.substring(0,beginOfShiftingHTMLElement).
				lastIndexOf(BEGINNING);

		if(beginOfPreviousHTMLElement != -1){
      String shifting_html_code=getHMLElementCode(id,html_code);
      String html_code_2_0=deleteHTMLElement(id,html_code);

       html_code=
       html_code_2_0.substring(0,beginOfPreviousHTMLElement)+
       shifting_html_code+
       html_code_2_0.substring(beginOfPreviousHTMLElement);
		}					

   return html_code;			
	}

	/**
	 * Reads the next element's id from its block, deletes this element and pastes it after that
	 * next element; the last element stays where it is.
	 */
	public static String moveHTMLElementDown(String id, String html_code){

		int endOfShiftingHTMLElement=
				html_code.indexOf(BEGINNING+id+"\"");

		endOfShiftingHTMLElement=
			html_code.indexOf(END,endOfShiftingHTMLElement);

		int beginOfNextHTMLElement=
				html_code.indexOf(BEGINNING,endOfShiftingHTMLElement);

		if(beginOfNextHTMLElement != -1){
      String html_code_2_0=
      		pasteHMLElementCode(
      			getAttributeValue("id_of_htmlelement",
				html_code.substring(beginOfNextHTMLElement,
					html_code.indexOf(END,beginOfNextHTMLElement))),
					getHMLElementCode(id,html_code),deleteHTMLElement(id,html_code));

       html_code=html_code_2_0;
		}

	   return html_code;
	}

	/**
	 * Each option's text runs from its endBeginOption comment to the next </option>, the form
	 * MenuHTMLElement writes.
	 */
	public static ArrayList getTextOfOptions(String html_code){

		String optionSeparator = "<!-- endBeginOption -->";
		String endOfOptions = "</option>";

		ArrayList textOfOptionsList = new ArrayList();

		for(int index = html_code.indexOf(optionSeparator);
					index != -1;
					index = html_code.indexOf(optionSeparator,index+1)){	
          int index1 = index;
          int index2 = html_code.indexOf(endOfOptions,index1);
          String textOfOption = html_code.substring(index1+
          	"<!-- endBeginOption -->".length(),index2);
          
          textOfOptionsList.add(textOfOption);
		}

		return textOfOptionsList;
	}

	/**
	 * For each type="radio" takes the value attribute after it, which works because
	 * RadioButtonHTMLElement writes value after type.
	 */
	public static ArrayList getTextOfRadioButtonList(String html_code){

		String radioButtonSeparator = "type=\"radio\"";
		String textOfRadioButtonSeparator = "value=\"";

		ArrayList textOfradioButtonList = new ArrayList();

		for(int index = html_code.indexOf(radioButtonSeparator);
					index != -1;
					index = html_code.indexOf(radioButtonSeparator,index+1)){
          int index1 = html_code.indexOf(textOfRadioButtonSeparator,index);
          int index2 = 
            html_code.indexOf("\"",index1+textOfRadioButtonSeparator.length());
          String textOfOption = html_code.substring(
				index1+
          	textOfRadioButtonSeparator.length(),
          	index2);
          
          textOfradioButtonList.add(textOfOption);
		}

		return textOfradioButtonList;
	}
}
