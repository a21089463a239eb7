/*
 * Questionnaire module for a CMS site: it renders a configurable HTML form and, on submission,
 * writes each posted field as a row in a per-site table named _<siteId>_questionnaire.
 * setConfiguration copies request-style parameters (String arrays) into fields, rebuilds the form
 * markup so each element carries its type's current row style, and stores the parameter map.
 * execute makes sure the table exists, saves submitted values unless the "questionnaire" parameter
 * is "on", and then returns the form with its field names, form name and action encoded for
 * redirect.do. init creates the table, and destroy or message 55 drops it. The table-existence
 * flag is the state that init and execute share.
 */
package net.fenlenex.cms.modules.questionnaire;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.modules.questionnaire.htmlelements.CheckBoxHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLCodeProcessor;
import net.fenlenex.cms.modules.questionnaire.htmlelements.HTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.MenuHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.SeparatorElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextAreaHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextFieldHTMLElement;
import net.fenlenex.cms.modules.questionnaire.htmlelements.TextHTMLElement;

/**
 * This is the CMS plug-in Questionnaire, which shows a configurable form
 * and stores the submitted values in a table of the site.
 * related params are the following:
 * 1. the height of Questionnaire table
 * 2. the width of Questionnaire table
 * 3. the border of Questionnaire table
 * 4. the bordercolor of Questionnaire table
 * 5. the backcolor of Questionnaire table
 * 6. The main heading
 * 7. the color of the text in main heading
 * 8. the color of the text in the button
 * 9. The backcolor of the button
 */
public class QuestionnaireMain extends AbstractModule implements DisabledInStandard {

  static final long serialVersionUID = 1877522410848592154L;


  /**
   * Message ids this module subscribes to, returned by getListenerMessage; notify acts on 55 by
   * dropping the site's table.
   */
  private int[] messages = {55};

  /**
   * Base name passed to ResourceBundle.getBundle in getResourceBundle.
   */
  private static final String RESOUCE_BASE =
      "net.fenlenex.cms.modules.questionnaire.module";
  /**
   * Counter for new element ids. It starts at 2 because the default markup already holds elements
   * 1 and 2, and getIdHTMLElement pre-increments it, so the first call returns 3.
   */
  private int idHTMLElement = 2;

  //default parameters
  private int width = 0;
  /**
   * Display settings filled by setConfiguration; a missing parameter, or a non-numeric number,
   * leaves the value set here in place.
   */
  private int height = 0;
  private int border = 1 ;
  private String borderColor = "000000";
  private String backColor = "ffffff";
  private String heading = "Heading";
  private String headingColor ="000000";
  private String headingFont ="Verdana, Arial";
  private String headingFontSize = "14";
  private String buttonTitle = "Fill in";
  private String buttonTextColor = "000000";
  private String buttonTextFont ="Verdana, Arial";
  private String buttonTextFontSize ="10";
  private String buttonBackColor = "ffffff";

  /**
   * Placeholders inside the row templates: inscription marks where an element's label goes,
   * element where its input goes, and submit_action where the button's onClick script is
   * substituted.
   */
  private final String STRING_TAG_INSCRIPTION = "<inscription/>";
  private final String STRING_TAG_ELEMENT = "<element/>";
  private final String SUBMIT_ACTION_TAG = "<submit_action/>";

  /**
   * Wrappers written before and after the form markup and button row by both render paths.
   */
  private String beginBlockStyle = "<table>" ;
  private String endBlockStyle = "</table>" ;
  /**
   * Per-type row templates, chosen by getStringStyle and handed to each element in getElement;
   * text and separator rows span both columns, and the checkbox row puts the input before the
   * label.
   */
  private String stringStyleText = "<tr><td colspan=\"2\">" + STRING_TAG_INSCRIPTION + "</td> </tr>";
  private String stringStyleSeparator = "<tr><td colspan=\"2\"></td> </tr>";
  private String stringStyleTextField = "<tr><td>" + STRING_TAG_INSCRIPTION + "</td><td>" + STRING_TAG_ELEMENT + "</td> </tr>";
 private String stringStyleTextArea = "<tr><td>" + STRING_TAG_INSCRIPTION + "</td><td>" + STRING_TAG_ELEMENT + "</td> </tr>";
 private String stringStyleCheckBox = "<tr><td>" + STRING_TAG_ELEMENT + "</td><td>" + STRING_TAG_INSCRIPTION + "</td> </tr>";
 private String stringStyleMenu = "<tr><td>" + STRING_TAG_INSCRIPTION + "</td><td>" + STRING_TAG_ELEMENT + "</td> </tr>";
 /**
  * Button row; its SUBMIT_ACTION_TAG becomes a form submit call in getButtonCode and "return
  * false;" in previewQuestionnaire.
  */
 private String buttonStyle = "<tr><td colspan=\"2\" align=\"center\"> <input " +
      "type=\"button\" onClick=\" " + SUBMIT_ACTION_TAG + "\" value=\"send \" >" +
      "</td></tr>";
  //form questionnaire
 private String  questionnaireHtmlCode=
    "<form name=\"questionnaire_data\" action=\"redirect.do\" method=\"post\"><!--The beginning of insertion-->"+
    "<!--Begin id_of_htmlelement=\"1\" type_of_htmlelement=\"text\"--><tr>"+
          "<!-- name_of_htmlelement=\"A kind of heading\" -->" +
        " <td colspan=\"2\" align=\"center\"><h1>"+
        "<!--Inscription-->A kind of heading<!--/Inscription--></h1></td></tr>"+
      "<!--End--><!--Begin id_of_htmlelement=\"2\" type_of_htmlelement=\"textfield\"--><tr><td width=\"25%\">"+
        "<!--Inscription-->something<!--/Inscription--></td>"+
        "<!-- name_of_htmlelement=\"something\" -->" +
        " <td> <input name=\"something\" type=\"text\" style=\"width:100%\"> </td></tr>"+
      "<!--End-->"+
      "</form>";



 /**
  * Set once the table probe or the table creation succeeds, so execute stops probing; it stays
  * false after a failed create, so the next execute tries again.
  */
 private  boolean tableExistenceCheckedUp= false;




  /**
   * Default module name, kept until setConfiguration supplies a "name" parameter.
   */
  public QuestionnaireMain() {
    super();
    setName("newquestionnnaire");
  }

  /**
   * Each value is read as the first entry of a String array, except idhtmlelement (an Integer) and
   * questionnairehtmlcode (a String). A missing key makes the lookup yield null, the
   * NullPointerException is logged as a warning, and the field keeps its current value.
   */
  public void setConfiguration(Map params){

    // This copy is what setParamsMap stores, so the defaults put into it below never touch the
    // caller's map.
    Map paramsMap = new HashMap();
    if ( params != null )
      paramsMap.putAll(params);

    try {
      // Name, heading and button text pass through NameSanitizer before they are stored.
      setName( NameSanitizer.sanitize( ((String[])params.get("name"))[0]));
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setWidth( Integer.parseInt(((String[])params.get("width"))[0])  );
    } catch(NumberFormatException ex) {
	// An unparsable number re-sets the current value, so width "abc" leaves width at its default
	// of 0.
	setWidth(getWidth());
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setHeight( Integer.parseInt(((String[])params.get("height"))[0])  );
    } catch(NumberFormatException ex) {
	setHeight(getHeight());
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setBorder( Integer.parseInt(((String[])params.get("border"))[0])  );
    } catch(NumberFormatException ex) {
	setBorder(getBorder());
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setBorderColor( ( (String[])params.get("bordercolor") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setBackColor( ( (String[])params.get("backcolor") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setHeading (NameSanitizer.sanitize( ( (String[])params.get("heading") )[0] ));
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setHeadingColor ( ( (String[])params.get("headingfontcolor") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setHeadingFont ( ( (String[])params.get("headingfont") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setHeadingFontSize ( ( (String[])params.get("headingfontsize") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonTitle ( NameSanitizer.sanitize( ( (String[])params.get("buttontext") )[0] ));
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonTextColor ( ( (String[])params.get("buttontextcolor") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonTextFont ( ( (String[])params.get("buttonfont") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonTextFontSize ( ( (String[])params.get("buttonfontsize") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonBackColor ( ( (String[])params.get("buttonbackcolor") )[0] );
    } catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      // idhtmlelement lets a saved configuration resume the id counter; when it is absent, the
      // current counter is written into the stored map instead.
      if (params.get("idhtmlelement") != null) {
        this.idHTMLElement =
            ( (Integer) params.get("idhtmlelement")).intValue();
      }
      else {
        paramsMap.put("idhtmlelement", new Integer(idHTMLElement));

      }
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      if (params.get("questionnairehtmlcode") != null) {
        this.setQuestionnaireHtmlCode(
            (String) params.get("questionnairehtmlcode"));
      }
      else {
        // The stored map receives the markup as it is before refreshElement below rewrites it.
        paramsMap.put("questionnairehtmlcode", getQuestionnaireHtmlCode());
      }
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setBeginBlockStyle ( ( (String[])params.get("beginBlockStyle") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setEndBlockStyle ( ( (String[])params.get("endBlockStyle") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setButtonStyle ( ( (String[])params.get("buttonStyle") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      // Style keys map to element types through setStringStyle; there is no key for returnaddress
      // or destinationaddress, which reuse the text-field template.
      setStringStyle ( "text", ( (String[])params.get("stringStyleText") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setStringStyle ( "textfield", ( (String[])params.get("stringStyleTextField") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setStringStyle ( "textarea", ( (String[])params.get("stringStyleTextArea") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setStringStyle ( "checkbox", ( (String[])params.get("stringStyleCheckBox") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setStringStyle ( "popupmenu", ( (String[])params.get("stringStyleMenu") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    try {
      setStringStyle ( "separator", ( (String[])params.get("stringStyleSeparator") )[0] );
    }catch(NullPointerException ex){Log2.log(Log2.WARN_LEVEL,this.getClass(),"parameter not found");}

    // Every style must be set before this call, since refreshElement re-applies the current styles
    // to each element in the markup.
    refreshElement();
    setParamsMap(paramsMap);
  }

  /**
   * The form is rendered on every call; table setup and saving happen only when params is null,
   * lacks "questionnaire", or has a first value other than "on".
   */
  public String execute(Map params, long pageId, String language){

	String result = "";

	if ( params == null || params.get("questionnaire") == null || !((String[])params.get("questionnaire"))[0].equals("on") ) {

		// A site id of 0 skips table setup; after a success the flag keeps the probe from running
		// again for this instance.
		if ( getSiteId() != 0 && ! isTableExistenceCheckedUp() ) {

			Connection conn = null;

			try {
				conn = ConnectionPool.getPool().getConnection();

				//check exist table
				Statement st = conn.createStatement( );
				ResultSet rs;
				try {
					// Any failure here, including the pool or the query throwing, is taken to mean
					// the table is absent and leads to the create in the catch below.
					rs = st.executeQuery("select * from _" + getSiteId( ) + "_questionnaire");
				} catch ( Exception exProbe ) {
					// The statement is closed before the rethrow so a failed probe does not leave
					// it open.
					st.close( );
					throw exProbe;
				}

				setTableExistenceCheckedUp(true);

				st.close( );
				rs.close( );
			} catch ( Exception ex ) {

				//create table
				Connection conn1 = null;
				try {
					conn1 = ConnectionPool.getPool().getConnection();

					Statement st = conn1.createStatement( );
					// Columns: owning module id, submission time in milliseconds, field name of up
					// to 50 characters, value of up to 200.
					st.executeUpdate("create table _" + getSiteId( )
					+ "_questionnaire(" + "moduleId bigint, " + "date bigint, "
					+ "element_name varchar(50), " + "element_value varchar(200))");

					setTableExistenceCheckedUp(true);

					st.close( );
				} catch (Exception ex2) {
					Log2.logError(this.getClass(), ex2);
				} finally {
					ConnectionPool.getPool().releaseConnection(conn1);
				}
			}finally {
				ConnectionPool.getPool().releaseConnection(conn);
			}

		}

		// Each remaining parameter becomes one row, and all rows from one call share the module id
		// and timestamp; fields a and b posted at time t give the rows (id, t, a, …) and (id, t,
		// b, …).
		if ( params != null && ! params.isEmpty() ) {
			Date date = new Date();
			String key;
			String value;

			Iterator i = params.keySet().iterator();
			while ( i.hasNext() ) {
				Connection conn = null;
				PreparedStatement st = null;
				try {
					key = (String)i.next();
					// The control flag itself is not stored.
					if ( key.equals( "questionnaire" ) ) continue;
					// Only the first value of a multi-valued parameter is saved, after
					// NameSanitizer.
					value = ((String[])params.get(key))[0];
					// Each row takes its own connection and statement; a failure is logged and the
					// loop goes on with the next key.
					conn = ConnectionPool.getPool().getConnection();

					st = conn.prepareStatement("insert into _" + getSiteId( ) + "_questionnaire "
							+ "(moduleId, date, element_name, element_value)" + "values (?,?,?,?)");
					st.setLong(1, getId( ));
					st.setLong(2, date.getTime( ));
					st.setString(3, key);
					st.setString(4, NameSanitizer.sanitize(value));
					st.executeUpdate();

					st.close( );
				} catch ( Exception ex ) {
					Log2.logError(this.getClass(), ex);
				}finally {
					// The statement may already be closed by the try; closing it here covers the
					// path where executeUpdate threw.
					if ( st != null ) try { st.close( ); } catch ( Exception exClose ) { Log2.logError(this.getClass(), exClose); }
					ConnectionPool.getPool().releaseConnection(conn);
				}
			}
		}

	}

	// Returned whether or not anything was saved.
	result = getProcessedQuestionnaireHtmlCode(pageId, language);

	return result;
  }

  /**
   * The locale is built from the language alone with an empty country, so "de" selects the bundle
   * for de.
   */
  protected ResourceBundle getResourceBundle(String language) {
      return ResourceBundle.
	  getBundle(RESOUCE_BASE, new Locale(language, ""));
  }

  /**
   * Concatenates beginBlockStyle, the form markup, the button row and endBlockStyle, then rewrites
   * field names, the form name and the form action so the post reaches redirect.do with site, page
   * and language.
   */
  private String getProcessedQuestionnaireHtmlCode(long pageId, String language) {

	StringBuffer tempSB;
	String result;

	result = "";

	tempSB = new StringBuffer( result );
	tempSB.append( beginBlockStyle );
	result = tempSB.toString();

	tempSB = new StringBuffer( result );
	tempSB.append( getQuestionnaireHtmlCode() );
	result = tempSB.toString();

	tempSB = new StringBuffer( result );
	tempSB.append( getButtonCode() );
	result = tempSB.toString();

	tempSB = new StringBuffer( result );
	tempSB.append( endBlockStyle );
	result = tempSB.toString();

	int index;
	int lastIndex;
	String oldName;
	String newName;
	// The first name attribute found is left as it is, since in the default markup it is the
	// form's own name, which the replacement further down handles; each later one gets
	// encodeParameter of its value.
	boolean isFirstOccurance = true;
	//encode parameters
	index = 0;
	lastIndex = 0;
	oldName = "";
	newName = "";

	String NAME_STRING_CODE =  "name=\"";

	String string = "";
	while ( (index = result.indexOf( NAME_STRING_CODE, index )) != -1 ) {

		// lastIndex is the value's closing quote, so string is e.g. name="something" and
		// getAttributeValue yields something.
		lastIndex = result.indexOf( "\"", index + NAME_STRING_CODE.length() );
		string = result.substring( index, lastIndex + 1 );
		oldName = HTMLCodeProcessor.getAttributeValue("name", string);
		if ( ! isFirstOccurance ) {
			newName  =  result.substring(0, index) + NAME_STRING_CODE +
					encodeParameter(oldName) + result.substring( lastIndex );

			result = newName;
		}
		else{
			isFirstOccurance = false;
		}
		// The search resumes from the closing-quote position.
		index = lastIndex;

	}

	Engine.getInstance();
	String scriptName =   "";

	// Query part of the action: sid, pid and the URL-encoded language, followed by the
	// questionnaire parameter set to off through encodeParameter; site 5, page 12 and language en
	// give action="redirect.do?sid=5&pid=12&language=en&" plus that encoded pair.
	String actionString = "action=\"redirect.do?sid=" + getSiteId() + "&pid=" + pageId + "&language=" + encodeUrlValue(language) + "&";

	String sourceAction = actionString + encodeParameter("questionnaire", "off") + "\"";

	//encode questionnaire_data
	String OLD_string = "name=\"questionnaire_data\"";
	// The form name is encoded the same way getButtonCode encodes it, so the button's submit call
	// finds the form.
	String NEW_String = "name=\"" + encodeParameter("questionnaire_data") +  "\"";
	String tempResult = TextUtils.replaceAll(result, OLD_string, NEW_String);

	//encode action
	OLD_string = "action=\"redirect.do\"";
	// Only the first literal action="redirect.do" is rewritten; markup with any other action is
	// left as written.
	index = tempResult.indexOf( OLD_string);
	if( index != -1){
		tempResult = tempResult.substring(0, index) + sourceAction + tempResult.substring(index + OLD_string.length());
	}

    result = tempResult;

    result = TextUtils.removeMatches(result);

	return result;
  }

  /**
   * String.valueOf makes a null value encode as the text "null"; UTF-8 is supported on every Java
   * platform, and the catch returns "" otherwise. For example "en US" becomes "en+US".
   */
  private static String encodeUrlValue(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      return "";
    }
  }

  /**
   * Pre-increment: each call advances the counter and returns the new value, so repeated calls
   * give distinct ids.
   */
  public int getIdHTMLElement() {
    return ++idHTMLElement;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getBorder() {
    return border;
  }

  public void setBorder(int border) {
    this.border = border;
  }

  public String getBorderColor() {
    return borderColor;
  }

  public void setBorderColor(String borderColor) {
    this.borderColor = borderColor;
  }

  public String getBackColor() {
    return backColor;
  }

  public void setBackColor(String backColor) {
    this.backColor = backColor;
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

  public String getHeadingFontSize() {
    return headingFontSize;
  }

  public void setHeadingFontSize(String headingFontSize) {
    this.headingFontSize = headingFontSize;
  }

  public String getButtonTitle() {
    return buttonTitle;
  }

  public void setButtonTitle(String buttonTitle) {
    this.buttonTitle = buttonTitle;
  }

  public String getButtonTextColor() {
    return buttonTextColor;
  }

  public void setButtonTextColor(String buttonTextColor) {
    this.buttonTextColor = buttonTextColor;
  }

  public String getButtonTextFont() {
    return buttonTextFont;
  }

  public void setButtonTextFont(String buttonTextFont) {
    this.buttonTextFont = buttonTextFont;
  }

  public String getButtonTextFontSize() {
    return buttonTextFontSize;
  }

  public void setButtonTextFontSize(String buttonTextFontSize) {
    this.buttonTextFontSize = buttonTextFontSize;
  }

  public String getButtonBackColor() {
    return buttonBackColor;
  }

  public void setButtonBackColor(String buttonBackColor) {
    this.buttonBackColor = buttonBackColor;
  }

  public String getQuestionnaireHtmlCode() {
    return questionnaireHtmlCode;
  }

  public void setQuestionnaireHtmlCode(String questionnaireHtmlCode) {
    this.questionnaireHtmlCode = questionnaireHtmlCode;
  }

  public boolean isTableExistenceCheckedUp() {
    return tableExistenceCheckedUp;
  }

  public void setTableExistenceCheckedUp(boolean tableExistenceCheckedUp) {
    this.tableExistenceCheckedUp = tableExistenceCheckedUp;
  }

  /**
   * Backslash-escapes each double quote in s. For a"b the quote is at index 1, so result becomes
   * a\" and s becomes b; the loop ends and a\"b is returned. A string without quotes comes back
   * unchanged.
   */
  public String checkFont(String s){
    String result="";
    while(s.indexOf("\"")!=-1){
      if(s.indexOf("\"")==0){
        result+="\\\"";
        s=s.substring(s.indexOf("\"")+1,s.length());
      }else
        if(s.indexOf("\"")==s.length()){
          result+="\\\"";
          s=s.substring(s.indexOf("\"")-1,s.length());
        }else{
          result+=s.substring(0,s.indexOf("\""))+"\\\"";
          s=s.substring(s.indexOf("\"")+1,s.length());
        }

    }
  return result+s;


  }

  /**
   * The same probe-then-create as in execute, run whenever the site id is nonzero; on success it
   * sets the flag so execute can skip its own check.
   */
  public void init() {

	if ( getSiteId() != 0 ) {
		Connection conn = null;

		try {
			conn = ConnectionPool.getPool().getConnection();

			//check exist table
			Statement st = conn.createStatement( );
			// A failing query is taken to mean the table does not exist yet.
			ResultSet rs = st.executeQuery("select * from _" + getSiteId( ) + "_questionnaire");

			setTableExistenceCheckedUp(true);

			st.close( );
			rs.close( );
		} catch ( Exception ex ) {

			//create table
			Connection conn1 = null;
			try {
				conn1 = ConnectionPool.getPool().getConnection();


				Statement st = conn1.createStatement( );
				st.executeUpdate("create table _" + getSiteId( )
					+ "_questionnaire(" + "moduleId bigint, " + "date bigint, "
					+ "element_name varchar(50), " + "element_value varchar(200))");

				setTableExistenceCheckedUp(true);

				st.close( );
			} catch (Exception ex2) {
				Log2.logError(this.getClass(), ex2);
			} finally {
				ConnectionPool.getPool().releaseConnection(conn1);
			}

		}finally {
			ConnectionPool.getPool().releaseConnection(conn);
		}

	}

  }

  /**
   * Drops the site's table; any failure, such as the table being absent, is logged rather than
   * thrown.
   */
  public void destroy() {
	Connection conn = null;

	try {
		conn = ConnectionPool.getPool().getConnection();

		Statement st = conn.createStatement( );
		st.executeUpdate("drop table _" + getSiteId( ) + "_questionnaire");

		st.close( );
	} catch ( Exception ex ) {
		Log2.logError(this.getClass(), ex);
	} finally {
		ConnectionPool.getPool().releaseConnection(conn);
	}

  }

  /**
   * Only message 55 is acted on; sourceId, destinationId and content are not read.
   */
  public void notify(int messageId, long sourceId, long destinationId,
          String content) {
	  switch ( messageId ) {
	  case 55:
		//delete table
		Connection conn = null;
		try {
			conn = ConnectionPool.getPool().getConnection();

			Statement st = conn.createStatement( );
			st.executeUpdate("drop table _" + getSiteId( ) + "_questionnaire");

			st.close( );
		} catch ( Exception ex ) {
			Log2.logError(this.getClass(), ex);
		} finally {
			ConnectionPool.getPool().releaseConnection(conn);
		}

		break;
      default:
      break;
    }
  }

  public int[] getListenerMessage() {
    return messages ;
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
   * Unknown types yield "", and returnaddress and destinationaddress share the text-field
   * template.
   */
  public String getStringStyle(String typeString){
     String result ="";
     if(typeString.equals("text"))result=this.stringStyleText;
     else if(typeString.equals("textfield"))result=this.stringStyleTextField;
     else if(typeString.equals("separator"))result=this.stringStyleSeparator;
     else if(typeString.equals("textarea"))result=this.stringStyleTextArea;
     else if(typeString.equals("checkbox"))result=this.stringStyleCheckBox;
     else if(typeString.equals("popupmenu"))result=this.stringStyleMenu;

     else if(typeString.equals("returnaddress"))result=this.stringStyleTextField;
     else if(typeString.equals("destinationaddress"))result=this.stringStyleTextField;


    return result;
  }

  /**
   * Unknown type names, including returnaddress and destinationaddress, are ignored.
   */
  public void setStringStyle(String typeString,String value){
    if(typeString.equals("text"))this.stringStyleText=value;
    else if(typeString.equals("textfield"))this.stringStyleTextField=value;
    else if(typeString.equals("separator"))this.stringStyleSeparator=value;
    else if(typeString.equals("textarea"))this.stringStyleTextArea=value;
    else if(typeString.equals("checkbox"))this.stringStyleCheckBox=value;
    else if(typeString.equals("popupmenu"))this.stringStyleMenu=value;
  }

  /**
   * get button code
   * @return String
   */
  private String getButtonCode() {
    // The onClick script becomes <encoded form name>.submit(), matching the name written into the
    // form by getProcessedQuestionnaireHtmlCode.
    String result = "";
    result = "";
    result = TextUtils.replaceAll(getButtonStyle(), SUBMIT_ACTION_TAG,
			encodeParameter("questionnaire_data") + ".submit()");
    return result;
  }

  /**
   * rebuilds the code of every html element with the current styles
   */
  private void refreshElement() {
    // Types and ids are read as two separate lists in document order and paired by position, so
    // each element block must carry both attributes. Each element's code is cut out, wrapped in
    // its type class with the current style, and written back in place.
    String HTMLCode;
    String id;
    String type;

    Object[] typesArray = HTMLCodeProcessor.getAttributeValues(
        "type_of_htmlelement", questionnaireHtmlCode).toArray();
    Object[] IDsArray = HTMLCodeProcessor.getAttributeValues(
        "id_of_htmlelement", questionnaireHtmlCode).toArray();

    for (int i = 0; i < IDsArray.length; i++) {
      type = (String) typesArray[i];
      id = (String) IDsArray[i];
      HTMLCode = HTMLCodeProcessor.getHMLElementCode(id, questionnaireHtmlCode);
      HTMLElement elem = getElement(type, HTMLCode);
      questionnaireHtmlCode = HTMLCodeProcessor.replaceHMLElementCode(elem,
          questionnaireHtmlCode);
    }
  }


  /**
   * Same assembly as the render path, but names and action stay unencoded and the button's script
   * is "return false;", so clicking never submits.
   */
  public String previewQuestionnaire(){
    String result ="";

    ////////////// 1 - options 'begin' tag
    ////////////// 2 - questionnaire code
    ////////////// 3 - option  questionnaire button
    ////////////// 4 - options 'end' tag

    /////////1 -options
    result = "";
    StringBuffer tempSB = new StringBuffer(result);
    tempSB.append( beginBlockStyle );
    result = tempSB.toString();


    ////////2 -questionnaire code
    tempSB = new StringBuffer(result);
    tempSB.append( getQuestionnaireHtmlCode() );
    result = tempSB.toString();


    ///////3 -options questionnaire button
    String tempResult = TextUtils.replaceAll(getButtonStyle(), SUBMIT_ACTION_TAG, "return false;");
     tempSB = new StringBuffer( result );
    tempSB.append( tempResult );
    result = tempSB.toString();

    //////4 - options 'end' tag
     tempSB = new StringBuffer( result );
    tempSB.append( endBlockStyle );
    result = tempSB.toString();

    result = TextUtils.removeMatches(result);

    return result;
  }

  /**
   * Maps each of the six type names to its element class and gives it that type's row template; a
   * null type returns null.
   */
  private HTMLElement getElement(String type, String code) {
    HTMLElement result = null;
    if (type != null) {
      if (type.equals("text")) {
        result = new TextHTMLElement(code);
      }
      else
      if (type.equals("textfield")) {
        result = new TextFieldHTMLElement(code);
      }
      else
      if (type.equals("separator")) {
         result = new SeparatorElement(code);
      }
      else
      if (type.equals("textarea")) {
        result = new TextAreaHTMLElement(code);
      }
      else
      if (type.equals("checkbox")) {
        result = new CheckBoxHTMLElement(code);
      }
      else
      if (type.equals("popupmenu")) {
        result = new MenuHTMLElement(code);
      }
      result.setElementStyle( getStringStyle(type) );
    }
    return result;
  }

}
