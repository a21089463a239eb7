/*
 * Renders a configurable feedback form from a stored HTML template and mails what visitors submit.
 * setConfiguration copies admin parameters into the style strings, template, address book and id
 * counter, then refreshElement rebuilds every marked block of the template through an HTMLElement
 * that getElement creates with the style from getStringStyle. execute either shows the form, or
 * walks the blocks' type and id attributes to check required fields, pick subject and addresses,
 * build a plain-text body and send it with MailSender. getProcessedQuestionnaireHtmlCode wraps the
 * template in block and button styles, encodes field names and the form action, and fills the
 * message tags. getScript appends JavaScript that puts the visitor's values back into a
 * redisplayed form.
 */
package net.fenlenex.cms.modules.feedback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.common.mail.MailSender;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.modules.feedback.htmlelements.CheckBoxHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.modules.feedback.htmlelements.HTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.MenuHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.RadioButtonHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.SeparatorElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextAreaHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextFieldHTMLElement;
import net.fenlenex.cms.modules.feedback.htmlelements.TextHTMLElement;

/**
 * Main class of module FeedBack
 */
public class FeedbackMain extends AbstractModule implements DisabledInStandard {

	/**
	 * Used by execute to look up the Site passed to MailSender.
	 */
	Engine engine=Engine.getInstance();	
	private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.feedback.module";
	
	/**
	 * Starts at 2, the highest id in the default template below; getIdHTMLElement increments
	 * before returning, so its first call yields 3.
	 */
	private int idHTMLElement=2;
	/**
	 * Maps the key a visitor picks in a destinationaddress block to the real recipient, so the
	 * form never carries the address itself; stays null until setConfiguration supplies one.
	 */
	private HashMap addressBook=null;
	/**
	 * Placeholder tags filled either by the element classes from the style strings or by
	 * TextUtils.replaceAll in the rendering methods.
	 */
	private final String STRING_TAG_INSCRIPTION="<inscription/>";
	private final String STRING_TAG_ELEMENT ="<element/>";
	private final String SUBMIT_ACTION_TAG="<submit_action/>";
	private final String SENDING_STATUS_TAG="<sending_status/>";
	private final String STRING_TAG_BUTTON="<button/>";
	private final String MESSAGE_TAG="<message/>";	
	private final String REQUIRED_TAG="<required/>";	
	
	/**
	 * Holds the <message/> tag where the sending status or required-field text is inserted.
	 */
	private String beginBlockStyle ="<table><message/>";
	private String endBlockStyle = "</table>";
	/**
	 * Row templates per element type, picked by getStringStyle and handed to each element by
	 * getElement.
	 */
	private String stringStyleText="<tr><td colspan=\"2\"><inscription/></td> </tr>";
	private String stringStyleSeparator="<tr><td colspan=\"2\"></td> </tr>";
	private String stringStyleTextField = "<tr><td><inscription/><required/></td><td><element/></td> </tr>";
	private String stringStyleTextArea  = "<tr><td><inscription/><required/></td><td><element/></td> </tr>";
	private String stringStyleCheckBox = "<tr><td><element/></td><td><inscription/></td> </tr>";
	private String stringStyleMenu =  "<tr><td><inscription/></td><td><element/></td> </tr>";
	private String stringStyleRadioButton ="<tr><td><button/>&nbsp; <inscription/></td> </tr>";
	/**
	 * The <submit_action/> tag becomes the encoded form's submit call in getButtonCode and an
	 * empty string in previewFeedBack.
	 */
	private String buttonStyle="<tr><td colspan=\"2\" align=\"center\"> <input type=\"button\" onClick=\" <submit_action/>\" value=\"send \" ></td></tr>";
	private String requiredStyle="<span style=\"color:red\">*</span>";
	private String javaScriptValues="";
	
	private String sendingOkText= "Your message has been sent ";
	private String sendingFailedText= "Your message has not been sent ";	
	private String requiredText="denotes required field ";	
	/**
	 * Blocks are delimited by Begin comments carrying id_of_htmlelement and type_of_htmlelement
	 * and by End comments, with the label between Inscription comments; HTMLCodeProcessor parses
	 * these markers. The empty action is rewritten by getProcessedQuestionnaireHtmlCode.
	 */
	private String questionnaireHtmlCode="<form name=\"feedback_data\" action=\"\" method=\"post\">" + 
	"<!--The beginning of insertion-->" +
	"<!--Begin id_of_htmlelement=\"1\" type_of_htmlelement=\"text\"-->" + 
	"<tr><!-- name_of_htmlelement=\"A kind of heading\" --> <td colspan=\"2\" align=\"center\"><h1><!--Inscription-->" +
	"A kind of heading" +
	"<!--/Inscription--></h1></td></tr><!--End-->"+
	"<!--Begin id_of_htmlelement=\"2\" type_of_htmlelement=\"textfield\"-->" + 
	"<tr><td width=\"25%\"><!--Inscription-->something<!--/Inscription--></td><!-- name_of_htmlelement=\"something\" --> "+
	"<td> <input name=\"something\" type=\"text\" style=\"width:100%\"> </td></tr><!--End-->"+
"</form>";
	/**
	 * Heading settings are only stored and returned here, never used in rendering by this class.
	 */
	private String heading ="Text of the link";
	private String headingColor="0033ff";
	private String headingFont="Verdana, Arial";
	private String headingFontSize="12";
	
	/**
	 * Constructor that sets the module name.
	 */
	public FeedbackMain() {	
		super();
		// Default name; setConfiguration replaces it when a name parameter is present.
		setName("newfeedback");
	}
	/**
	 * Sets this module's configuration from the given parameters.
	 * 
	 * @param param_map Parameter values map.
	 */	
	public void setConfiguration(Map param_map) {
		// Copy of the incoming parameters that receives defaults for the object-valued keys and is
		// saved through setParamsMap at the end.
		HashMap moduleParams=new HashMap();
		if (param_map != null){
			moduleParams.putAll(param_map);
		}
		// Each parameter is read in its own try: a missing key makes get return null, and indexing
		// that null array throws NullPointerException, which is caught so that only this setting
		// is skipped and the field keeps its value. With a null map every block throws, so nothing
		// changes and no defaults are added.
		try {
			// Form values arrive as String arrays; only the first element is used.
			setName(NameSanitizer.sanitize(((String[])param_map.get("name"))[0]));
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setHeading(NameSanitizer.sanitize(((String[])param_map.get("heading"))[0]));
		}catch(NullPointerException  e){
		}
		try {
			// Unlike name and heading, the colour, font and size are stored without sanitizing.
			setHeadingColor(((String[])param_map.get("headingfontcolor"))[0]);			
		}catch(NullPointerException  e){			
		}
		try {
			setHeadingFont(((String[])param_map.get("headingfont"))[0]);
		}catch(NullPointerException  e){			
		}
		try {
			setHeadingFontSize(((String[])param_map.get("headingfontsize"))[0]);			
		}catch(NullPointerException  e){			
		}		
		try {
			// The counter, address book and template are stored as objects (Integer, HashMap,
			// String) rather than arrays; when absent, the current value is written into
			// moduleParams so the saved parameters keep it.
			if (param_map.get("idhtmlelement") != null){
				idHTMLElement = ((Integer)param_map.get("idhtmlelement")).intValue();
			}else{
				moduleParams.put("idhtmlelement", new Integer(idHTMLElement));
			}
		}catch(NullPointerException  e){			
		}
		try {
			if (param_map.get("addressbook") != null){
				setAddressBook((HashMap)param_map.get("addressbook"));				
			}else{
				moduleParams.put("addressbook", getAddressBook());
			}
		}catch(NullPointerException  e){			
		}				
		try {
			if (param_map.get("questionnairehtmlcode") != null){
				setQuestionnaireHtmlCode((String)param_map.get("questionnairehtmlcode"));				
			}else{
				moduleParams.put("questionnairehtmlcode", getQuestionnaireHtmlCode());
			}
		}catch(NullPointerException  e){			
		}
		
		// From here on, a missing parameter is logged as a warning instead of skipped silently.
		try {
			setBeginBlockStyle(((String[])param_map.get("beginBlockStyle"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setRequiredStyle(((String[])param_map.get("requiredStyle"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setSendingOkText(((String[])param_map.get("sendingOkText"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setSendingFailedText(((String[])param_map.get("sendingFailedText"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setRequiredText(((String[])param_map.get("requiredText"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setButtonStyle(((String[])param_map.get("buttonStyle"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			// The first argument is a type key understood by setStringStyle, while the map key is
			// the admin parameter name as spelled.
			setStringStyle("text",((String[])param_map.get("stringStyleText"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("radiobutton",((String[])param_map.get("stringStyleRadiobutton"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("textfield",((String[])param_map.get("stringStyleTextField"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("textarea",((String[])param_map.get("stringStyleTextArea"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("checkbox",((String[])param_map.get("stringStyleCheckBox"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("popupmenu",((String[])param_map.get("stringStyleMenu"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}
		try {
			setStringStyle("separator",((String[])param_map.get("stringStyleSeparator"))[0]);
		}catch(NullPointerException  e){
			Log2.log(Log2.WARN_LEVEL, getClass(),"parameter not found");
		}		
		// Must run after the template and every style are set, so each block is rebuilt with the
		// new styles before the parameters are saved.
		refreshElement();
		setParamsMap(moduleParams);
	}
	/**
	 * No listener messages. 
	 */	

	public int[] getListenerMessage() {
		return new int[0];
	}

	/**
	 * Handles data from site visitors. This method is used to display a form 
	 * containing input fields and a submit button.
	 * 
	 * @param param_map Visitors parameter map.
	 * @param language Issue language. We draw your attention to the fact that
	 * when we pass javascript functions to the module and for its correct work, all elements of the
	 * HTML code of the form in the call of these functions must
	 * be encoded. The name of the form itself does not need encoding.
	 * @param page_id Current page id.
	 *
	 * @return Module execution result.
	 */
	public String execute(Map param_map, long page_id, String language) {
		// Three paths: questionnaire=on shows a blank form, any other non-empty map is handled as
		// a submission, and a null or empty map also shows the blank form.
		String result="";
        if (param_map != null && param_map.get("questionnaire")!=null && ((String[])param_map.get("questionnaire"))[0].equals("on")){
        	return getProcessedQuestionnaireHtmlCode(page_id,language,"");
        }else if (param_map != null && !param_map.isEmpty() ){       	
        	// The two attribute lists are scanned separately and matched by index, which relies on
        	// every Begin marker carrying both attributes.
        	Object[] paramsType = (HTMLCodeProcessor.getAttributeValues("type_of_htmlelement",getQuestionnaireHtmlCode())).toArray() ;
    		Object[] paramsName = (HTMLCodeProcessor.getAttributeValues("id_of_htmlelement",getQuestionnaireHtmlCode())).toArray() ;
    		String returnAddress="";
    		String destinationAddress="";
    		String data="";
    		String subject= "";
    		for (int i = 0; i < paramsType.length; i++) {
				String typeOfHTMLElement=(String) paramsType[i];
				String id_of_htmlelement=(String) paramsName[i];	
				String hmlElementCode=HTMLCodeProcessor.getHMLElementCode(id_of_htmlelement,questionnaireHtmlCode);
				// The type is read again from the block code itself, not from paramsType.
				HTMLElement element =getElement(HTMLCodeProcessor.getAttributeValue("type_of_htmlelement",hmlElementCode),hmlElementCode);
				// A visible required field is looked up first by its id and then by its type name,
				// since subject and address blocks post under their type. If neither key is
				// present or the value is empty, e.g. {"2":[""]} for a required textfield 2, the
				// form comes back with the required text and a refill script, and no mail is sent.
				if (element.isRequired() && (!element.isHidden()) ){
					String value="";
					if (param_map.containsKey(id_of_htmlelement)){
						value = ((String[])param_map.get(id_of_htmlelement))[0];
					} else if (param_map.containsKey(typeOfHTMLElement)){
						value = ((String[])param_map.get(typeOfHTMLElement))[0];
					}
					if ( value.equals("") ){
						String stringForJavaScript="";
						String script=getScript(param_map, paramsName, paramsType);
						return getProcessedQuestionnaireHtmlCode(page_id,language,getRequiredText())+script;
					}
				}				
				//if not equals "questionnaire"
				if ( !typeOfHTMLElement.equals("questionnaire") ){
					if (typeOfHTMLElement.equals("subject")){
						if (param_map.containsKey(typeOfHTMLElement)){
							// Line breaks are removed because subject and return address go into
							// mail header fields.
							subject= stripLineBreaks(((String[])param_map.get(typeOfHTMLElement))[0]);	
						}	
					}else if (typeOfHTMLElement.equals("returnaddress")){
						if (param_map.containsKey(typeOfHTMLElement)){
							returnAddress= stripLineBreaks(((String[])param_map.get(typeOfHTMLElement))[0]);	
						}	
					}else if (typeOfHTMLElement.equals("destinationaddress")){
						String key="";
						if (param_map.containsKey(typeOfHTMLElement)){
							key= ((String[])param_map.get(typeOfHTMLElement))[0];
						}
						// The posted value is only a key into addressBook; a key with no entry
						// yields a null destination.
						destinationAddress=(String) addressBook.get(key);
					}	
				}	    				
			}
    		//forming a letter
    		for (int i = 0; i < paramsName.length; i++) {
				String key=(String) paramsName[i];
				String inscription= HTMLCodeProcessor.getHMLElementInscription(HTMLCodeProcessor.getHMLElementCode(key,questionnaireHtmlCode));
				if (param_map.containsKey(key)){
					data+=inscription+"\n "+((String[])param_map.get(key))[0]+"\n\n";
				}else {
					if ( !(paramsType[i].equals("subject") || paramsType[i].equals("destinationaddress") || paramsType[i].equals("returnaddress")) ) 
						data+=inscription+"\n\n";
				}
			}
    		Site site=null;
			// A failed site lookup is only logged, and site stays null when passed to MailSender.
			try {
				site = engine.getSite( getSiteId() );
			}
			catch (DatabaseException e1) {
				Log2.logError(getClass(), e1);
			}
    		// Any exception while sending returns the failed text plus the refill script; on
    		// success the ok text is shown with an empty form.
    		try {
				new MailSender(site).send(returnAddress,destinationAddress,subject,data);
			} catch (Exception e) {
				Log2.logError(getClass(),e);
				return getProcessedQuestionnaireHtmlCode(page_id,language,getSendingFailedText())+getScript(param_map, paramsName, paramsType);
			}
			return getProcessedQuestionnaireHtmlCode(page_id,language,getSendingOkText());
        }	
        return getProcessedQuestionnaireHtmlCode(page_id,language,"");
	}
	/**
	 * No events are required to be handled. 
	 * 
	 * @param message Event type.
	 * @param sender Id of the object the event concerns.
	 * @param target Id of the user who caused the event.
	 * @param message_data Event message object.
	 */	
	public void notify(int message, long sender, long target,
			String message_data) {

	}

	/*get java script for action user*/
	public String getScript(Map param_map,Object[] paramsName,Object[] paramsType ){
		String scriptCode="<script>";
		scriptCode="<script>";
		scriptCode+="function selectValue( formObj, objValue ){" + 
		"  if (formObj.type == 'radio' && formObj.value == objValue ) formObj.checked = true; " + 
		"if (formObj.options) " + 
				"  for( i=0; i<formObj.options.length; i++) " + 
	                "  if (formObj.options[i].value == objValue ) formObj.selectedIndex = i;" + 
		"if (formObj.length)" + 
	                "  for( i=0; i<formObj.length; i++) " + 
	                "if (formObj[i].value == objValue ) formObj[i].checked = true;" + 
	"}";
		String script="";
		String stringForJavaScript="";
		for (int i = 0; i < paramsName.length; i++) {
			String id_of_htmlelement=(String) paramsName[i];
			String name_of_htmlelement=(String) paramsType[i];
			if (param_map.containsKey(id_of_htmlelement) ) {
				// A checkbox is only posted when checked, so its presence is enough and its value
				// is ignored.
				if (name_of_htmlelement.equals("checkbox"))
					script+="document."+encodeParameter("feedback_data")+"."+encodeParameter(id_of_htmlelement)+".checked=\""+"true"+"\";";
				else if (name_of_htmlelement.equals("popupmenu") || name_of_htmlelement.equals("radiobutton"))	{
					script+="selectValue(document."+encodeParameter("feedback_data")+"."+encodeParameter(id_of_htmlelement)+",\""+escapeJavaScript(((String[])param_map.get(id_of_htmlelement))[0])+"\"); ";
				}else
					script+="document."+encodeParameter("feedback_data")+"."+encodeParameter(id_of_htmlelement)+".value=\""+escapeJavaScript(((String[])param_map.get(id_of_htmlelement))[0])+"\";";				
			}else if (param_map.containsKey(name_of_htmlelement)){
				// The destination is a menu, so its key is selected through selectValue rather
				// than assigned.
				if (name_of_htmlelement.equals("destinationaddress"))	{
					script+="selectValue(document."+encodeParameter("feedback_data")+"."+encodeParameter(name_of_htmlelement)+",\""+escapeJavaScript(((String[])param_map.get(name_of_htmlelement))[0])+"\"); ";
				}else
					script+="document."+encodeParameter("feedback_data")+"."+encodeParameter(name_of_htmlelement)+".value=\""+escapeJavaScript(((String[])param_map.get(name_of_htmlelement))[0])+"\";";
			}
		}
		scriptCode+=script+"</script>";
		return scriptCode;
	}

	/*replaces line breaks so that a visitor value stays on a single mail header line*/
	private static String stripLineBreaks(String value){
		if (value==null)
			return null;
		return value.replace('\r',' ').replace('\n',' ');
	}

	/*escapes a visitor value for use inside a double-quoted javascript string*/
	private static String escapeJavaScript(String value){
		if (value==null)
			return null;
		StringBuffer escaped=new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch=value.charAt(i);
			switch (ch){
			case '\\': escaped.append("\\\\"); break;
			case '"': escaped.append("\\\""); break;
			case '\'': escaped.append("\\'"); break;
			case '<': escaped.append("\\x3C"); break;
			case '>': escaped.append("\\x3E"); break;
			case '\n': escaped.append("\\n"); break;
			case '\r': escaped.append("\\r"); break;
			default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
		
	/**
	 * @param language
	 */
	protected ResourceBundle getResourceBundle( String language ) {
        // The locale has an empty country; ResourceBundle falls back through its usual lookup
        // chain and throws MissingResourceException when no bundle is found.
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(language,""));
	}
	
	/**
	 * Returns html code for visual presentation of the module in the administrative area
	 * @return	String
	 */
	
	public String previewFeedBack() {
		// Admin preview: all three status texts are joined into the message tag and the submit
		// action is emptied; field names and the form action are left unencoded.
		String returnCode="";
		returnCode+=beginBlockStyle;
		returnCode+=getQuestionnaireHtmlCode();
		returnCode+=buttonStyle;
		returnCode+=endBlockStyle;
		returnCode=TextUtils.replaceAll(returnCode, MESSAGE_TAG, getSendingOkText()+getSendingFailedText()+getRequiredText());
		returnCode=TextUtils.replaceAll(returnCode, REQUIRED_TAG, getRequiredStyle());
		returnCode=TextUtils.replaceAll(returnCode, SUBMIT_ACTION_TAG, "");
		return TextUtils.removeMatches(returnCode);
	}
	
	/**
	 * Returns html code for visual presentation of the module in the client area
	 * @param pageId Current page id.
	 * @param language Issue language.
	 * @param message Message text.
	 * @return	String
	 */
	
	private String getProcessedQuestionnaireHtmlCode(long pageId,String language, String message){
		// Same layout as the preview, but with the real submit call and the given message, e.g.
		// the ok text after a send.
		String code="";
		code+=beginBlockStyle;
		code+=getQuestionnaireHtmlCode();
		code+=getButtonCode();
		code+=endBlockStyle;
		String name_of_htmlelement="";
		int count=0;
		int start=0;
		int end=0;
		boolean isFirst=false;
		// Scans every name attribute; the first one, the form name in the default layout, is
		// skipped here and encoded separately below, and each later value is replaced by
		// encodeParameter(name). The search resumes from end, which is past the attribute start
		// even after the replacement.
		while( (start=code.indexOf("name=\"",end))!=-1 ) {
			end=code.indexOf("\"",start+"name=\"".length());
			name_of_htmlelement=code.substring(start,end+1);
			String name=HTMLCodeProcessor.getAttributeValue("name", name_of_htmlelement);
			if (isFirst)
				code=code.substring(0,start)+"name=\""+encodeParameter(name)+code.substring(end);
			else 
				isFirst=true;		
		}
		Engine engine=Engine.getInstance();
		String hiddenCode="";
		 // For site 5, page 12 and language en this gives
		 // action="redirect.do?sid=5&pid=12&language=en&" followed by the encoded
		 // questionnaire=off pair, so the post reaches execute's submission path instead of its
		 // blank-form path.
		 String httpAdress="action=\"redirect.do?sid="+getSiteId()+"&pid="+pageId+"&language="+language+"&";
		String postString=httpAdress+encodeParameter("questionnaire", "off")+"\"";
		// The form name is encoded the same way getScript and getButtonCode refer to it.
		code=TextUtils.replaceAll(code,"name=\"feedback_data\"", "name=\""+encodeParameter("feedback_data")+"\"");
		int bIndex;
		// Only the first empty action, or failing that the first plain redirect.do action, is
		// rewritten.
		if ( (bIndex=code.indexOf("action=\"\""))!=-1 ){
		int eIndex;
		eIndex=bIndex+"action=\"\"".length();
		code=code.substring(0, bIndex)+postString+code.substring(eIndex);
		
		}				
		else if ( (bIndex=code.indexOf("action=\"redirect.do\""))!=-1 ){
			int eIndex;
			eIndex=bIndex+"action=\"redirect.do\"".length();
			code=code.substring(0, bIndex)+postString+code.substring(eIndex);			
		}
		// The message goes in last, after names and the action are encoded, so its text is not
		// touched by those steps.
		code=TextUtils.replaceAll(code, MESSAGE_TAG, message);
		code=TextUtils.replaceAll(code, REQUIRED_TAG, getRequiredStyle());
		return TextUtils.removeMatches(code);
	}
	

	/**
	 * Increments before returning, so every call gives a new id; the starting value comes from the
	 * idhtmlelement parameter.
	 */
	public int getIdHTMLElement() {
		idHTMLElement++;
		return idHTMLElement;
	}
	
	public String getHeading() {
		return heading;
	}
	
	public void setHeading(String heading) {
		this.heading = heading;
	}
	
	public String getHeadingColor() {
		return headingColor;
	}
	
	public void setHeadingColor(String headingColor) {
		this.headingColor = headingColor;
	}
	
	public String getHeadingFont() {
		return headingFont;
	}
	
	public void setHeadingFont(String headingFont) {
		this.headingFont = headingFont;
	}
	
	public String getRequiredStyle() {
		return requiredStyle;
	}
	
	public void setRequiredStyle(String requiredStyle) {
		this.requiredStyle = requiredStyle;
	}
	
	public String getSendingOkText() {
		return sendingOkText;
	}
		
	public void setSendingOkText(String sendingOkText) {
		this.sendingOkText = sendingOkText;
	}
	
	public String getRequiredText() {
		return requiredText;
	}
	
	public void setRequiredText(String requiredText) {
		this.requiredText = requiredText;
	}
	
	public String getSendingFailedText() {
		return sendingFailedText;
	}
		
	public void setSendingFailedText(String sendingFailedText) {
		this.sendingFailedText = sendingFailedText;
	}
	
	public String getHeadingFontSize() {
		return headingFontSize;
	}
	
	public void setHeadingFontSize(String headingFontSize) {
		this.headingFontSize = headingFontSize;
	}
	
	public String getQuestionnaireHtmlCode() {
		return questionnaireHtmlCode;
	}
	
	public void setQuestionnaireHtmlCode(String questionnaireHtmlCode) {
		this.questionnaireHtmlCode = questionnaireHtmlCode;
	}	
	
	public HashMap getAddressBook() {
		return addressBook;
	}
	
	public void setAddressBook(HashMap addressBook) {
		this.addressBook = addressBook;
	}
	
	public String getBeginBlockStyle() {
		return beginBlockStyle;
	}
		
	public void setBeginBlockStyle(String beginBlockStyle) {
		this.beginBlockStyle = beginBlockStyle;
	}
	
	public String getEndBlockStyle() {
		return endBlockStyle;
	}
	
	public void setEndBlockStyle(String endBlockStyle) {
		this.endBlockStyle = endBlockStyle;
	}
	
	public String getButtonStyle() {
		return buttonStyle;
	}
	
	public void setButtonStyle(String buttonStyle) {
		this.buttonStyle = buttonStyle;
	}
	
	/**
	 * returnaddress and subject share the textfield style and destinationaddress shares the menu
	 * style; an unknown type gives an empty string.
	 */
	public String getStringStyle(String type) {
		String result="";
		if (type.equals("text")){
			result=stringStyleText;
		}else if (type.equals("textfield")){
			result=stringStyleTextField;
		}else if (type.equals("separator")){
			result=stringStyleSeparator;
		}else if (type.equals("textarea")){
			result=stringStyleTextArea;
		}else if (type.equals("checkbox")){
			result=stringStyleCheckBox;
		}else if (type.equals("popupmenu")){
			result=stringStyleMenu;
		}else if (type.equals("returnaddress")){
			result=stringStyleTextField;
		}else if (type.equals("subject")){
			result=stringStyleTextField;
		}else if (type.equals("destinationaddress")){
			result=stringStyleMenu;
		}else if (type.equals("radiobutton")){
			result=stringStyleRadioButton;
		}		
		return result;
	}
	
	/**
	 * Mirrors getStringStyle's aliases, so setting returnaddress or subject changes the textfield
	 * style used by all three; an unknown type is ignored.
	 */
	public void setStringStyle(String type,String stringStyle) {
		if (type.equals("text")){
			stringStyleText=stringStyle;
		}else if (type.equals("textfield")){
			stringStyleTextField=stringStyle;
		}else if (type.equals("separator")){
			stringStyleSeparator=stringStyle;
		}else if (type.equals("textarea")){
			stringStyleTextArea=stringStyle;
		}else if (type.equals("checkbox")){
			stringStyleCheckBox=stringStyle;
		}else if (type.equals("popupmenu")){
			stringStyleMenu=stringStyle;
		}else if (type.equals("returnaddress")){
			stringStyleTextField=stringStyle;
		}else if (type.equals("subject")){
			stringStyleTextField=stringStyle;
		}else if (type.equals("destinationaddress")){
			stringStyleMenu=stringStyle;
		}else if (type.equals("radiobutton")){
			stringStyleRadioButton=stringStyle;
		}		
	}
	
	public void init() {	
	}

	
	public void destroy() {	
	}

	private String getButtonCode(){
		String callSubmit="";
		// Uses the encoded form name so the call matches the name written into the form tag.
		callSubmit=encodeParameter("feedback_data")+".submit()";
		return TextUtils.replaceAll(getButtonStyle(),SUBMIT_ACTION_TAG,callSubmit);
	}

	
	/**
	 * Rewrites questionnaireHtmlCode in place, block by block, so the current styles become part
	 * of the stored template; ids and types are matched by index as in execute.
	 */
	private void refreshElement(){
		Object[] paramsType = (HTMLCodeProcessor.getAttributeValues("type_of_htmlelement",questionnaireHtmlCode)).toArray() ;
		Object[] paramsName = (HTMLCodeProcessor.getAttributeValues("id_of_htmlelement",questionnaireHtmlCode)).toArray() ;
		for (int i = 0; i < paramsName.length; i++) {
			HTMLElement elem=getElement((String)paramsType[i], HTMLCodeProcessor.getHMLElementCode((String) paramsName[i],questionnaireHtmlCode));
			questionnaireHtmlCode=HTMLCodeProcessor.replaceHMLElementCode(elem, questionnaireHtmlCode);
		}
	}
	
	/**
	 * Maps a type string to its element class, with returnaddress and subject built as text fields
	 * and destinationaddress as a menu, then attaches the matching row style. A null type returns
	 * null.
	 */
	private HTMLElement getElement(String typeOfHTMLElement,String codeHtmlElement) {
		HTMLElement element=null;
		if (typeOfHTMLElement!=null){
			//create element
			if (typeOfHTMLElement.equals("text")){
				element=new TextHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("textfield")){
				element=new TextFieldHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("separator")){
				element=new SeparatorElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("textarea")){
				element=new TextAreaHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("checkbox")){
				element=new CheckBoxHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("popupmenu")){
				element=new MenuHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("returnaddress")){
				element=new TextFieldHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("subject")){
				element=new TextFieldHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("destinationaddress")){ 
				element=new MenuHTMLElement(codeHtmlElement);
			}else if (typeOfHTMLElement.equals("radiobutton")){    
				element=new RadioButtonHTMLElement(codeHtmlElement);
			}
			element.setElementStyle(getStringStyle(typeOfHTMLElement));
		}
		return element;
	 }
}
