/*
 * Renders the forum's account block as HTML strings with embedded JavaScript: a sign-in panel,
 * login and registration forms, own and other users' settings, and admin screens for IPs and the
 * user list. getHtmlCode reads the posted forum_mode through getCurrentMode, checks credentials,
 * roles and blocked IPs against the per-site forum2 tables and the Module, and hands off to
 * getMainBlock, getLoginBlock, getSettingsBlock or one of the two inner interfaces. Each screen is
 * a template whose placeholder tags are swapped with TextUtils.replaceAll. Its buttons call script
 * functions that write a new mode and ids into hidden fields of forum_block_form and resubmit it,
 * so every click becomes the mode of the next request. Ids, the viewed user and the viewed IP
 * travel only in those hidden fields, and the inner IP and users-list classes use the outer
 * block's module, connection and role checks.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;
import net.fenlenex.cms.modules.forum2.kernel.objects.User;
import net.fenlenex.cms.view.beans.Forum2FilterBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * One instance keeps its templates and texts until setConfiguration or a setter replaces them,
 * while getHtmlCode overwrites the inherited reqMap on every call, so the request map always
 * belongs to the request being rendered.
 */
public class LoginBlock extends AbstractBlock {
    //Tags in Main Block 
    private final String USER_NAME_TAG="<user_name/>";
    private final String SIGN_ACTION_TAG="<sign_action/>";
    private final String SETTINGS_ACTION_TAG="<settings_action/>";
    private final String REGISTRATION_ACTION_TAG="<registration_action/>";
    private final String TEXT_FOR_HEADER_TAG="<text_for_header/>";
    private final String SIGN_TEXT_TAG="<sign_text/>"; 
    private final String BACK_ACTION_TAG="<back_action/>";
    private final String GO_USERS_LIST_ACTION_TAG="<users_list_action/>";
    private final String GO_USERS_LIST_LINK_TAG="<users_list_link/>";
    /**
     * Must stay declared above ipActionFunction and the other script fields that read its mode and
     * function-name constants, because Java runs field initializers in textual order; declared
     * below them, this reference would still be null when those initializers read it.
     */
    private IpBlockedInterface ipBlockedInterface=new IpBlockedInterface(); 
    private UsersListInterface usersListInterface=new UsersListInterface(); 
    /**
     * Emits go_user_list(), which writes LoginBlock_users_list into the encoded forum_mode field
     * and resubmits forum_block_form, so the next getHtmlCode call falls through to
     * UsersListInterface, whose USERS_LIST_MODE has that value. Like every initializer here it
     * runs after super(kernel) has returned, which is when encodeParameter is first called.
     */
    private String goUsersListFunction= new StringBuffer()
        .append("<script> ")
        .append("\n function go_user_list() {")
        .append("document.forum_block_form.")
        .append(encodeParameter("forum_mode"))
        .append(".value=")
        .append("\"LoginBlock_users_list\"; \n")
        .append("document.forum_block_form.submit() \n")
        .append("}\n </script>")
        .toString();
    /**
     * Default top-panel template: getMainBlock fills the header text and the sign, settings and
     * registration javascript: links. It carries no <mini_login_form/> tag, so the inline login
     * form that getMainBlock substitutes for anonymous visitors only appears when a template set
     * through the mainStyle configuration key contains that tag.
     */
    private String mainBlockStyle=
	      "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">"+
	      "<tr>"+
	      "<td align=\"center\" class=\"blockheader1\">"+TEXT_FOR_HEADER_TAG+"</td>"+ 
	      "</tr>"+
	      "<tr>"+
	      "<td class=\"blockbody1\">"+ 	     
	      "<a href=\"javascript:"+SIGN_ACTION_TAG+"\" "+" title=\"Sign In\">"+SIGN_TEXT_TAG+"</a>"+
	      "  <a href=\"javascript:"+SETTINGS_ACTION_TAG+"\" title=\"Settings\">Settings</a>"+ 
	      "  <a href=\"javascript:"+REGISTRATION_ACTION_TAG+"\" title=\"Registration\">Registration</a>"+
	      "</td>"+
	      "<tr>"+ 
	      "</table><br>";
    /**
     * Page returned after a successful sign-in. getHtmlCode fills the literal <users_list_link/>
     * tag with a users-list link for admins and moderators, or with nothing for others, and binds
     * <back_action/> to go_root_login().
     */
    private String enterUserStyle=
    	"  <p>text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text  text text text text text text text text text text text text text text text text  text text text text text text text text text text text text text text text text text text text text text text text</p><p>text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text</p><p>text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text</p>"+
      "<users_list_link/>"+
      "<table border=0>"+
	  "<tr>\n"+
	  "<td align=\"center\" ></td>\n"+
      "</tr>\n"+
	  "<tr><td><input type=\"button\" onClick=\"<back_action/>\" "+
	  "value=\"Go forum\" align=\"bottom\"></td></tr>"+	 
      "</table>"+ 
	  "\n";
    private String noUserText="You are not signed in.";
    /**
     * Header for a signed-in user; its <user_name/> tag gets filled only because getMainBlock
     * replaces TEXT_FOR_HEADER_TAG with this text before it replaces USER_NAME_TAG.
     */
    private String userText="Welcome <user_name/> !";
    private String signInText="Sign In";
    private String signOutText="Sign Out";
    
    //Tags in Login Block  
    private final String LOGIN_NAME_TAG="<login_name/>";
    private final String PASSWORD_NAME_TAG="<password_name/>";
    private final String SUBMIT_ACTION_TAG="<submit_action/>";
    private final String ERROR_AUTHORIZATION_TAG="<error_authorization/>";
    private final String BUTTONS_TAG="<buttons/>";
    /**
     * Full login form. getLoginBlock puts either the bad-credentials or the blocked-user message
     * into ERROR_AUTHORIZATION_TAG and otherwise blanks it; the register link is bound to
     * settingsAction(true) and the Log in button to submitLoginAction().
     */
    private String loginBlockStyle=  
	  "<p>text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text</p><p><b>Warning!</b> text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text</p>"+
 	  "Input login and password please. If you\'re not a member, "+
 	  "<a href=\"javascript:"+REGISTRATION_ACTION_TAG+"\" title=\"Registration\">"+
      "register</a> now."+
      "<p>"+
	  "<table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" align=\"center\">"+
      "<tr><td></td><td>"+ERROR_AUTHORIZATION_TAG+"</td></tr>"+
      "<tr><td>Login </td><td align=\"left\"><input type=\"text\" maxlength=\"25\" "+
      "size=\"25\" name=\""+LOGIN_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td>Password</td><td align=\"left\"><input type=\"password\" maxlength=\"25\" "+
      "size=\"25\" name=\""+PASSWORD_NAME_TAG+"\" value=\"\"></td></tr>"+
      "<tr><td></td><td align=\"center\"><input type=\"button\" onClick=\"" +
      SUBMIT_ACTION_TAG+"\" "+
      "value=\"Log in\" align=\"bottom\"></td></tr>"+
      "</table>";
            
    //Tags in Settings Block         
    private final String NEW_PASSWORD_NAME_TAG="<new_password_name/>";
    private final String SCREEN_NAME_NAME_TAG="<screen_name_name/>";
    private final String JOB_TITLE_NAME_TAG="<job_title_name/>";
    private final String FIRST_NAME_NAME_TAG="<first_name_name/>";
    private final String LAST_NAME_NAME_TAG="<last_name_name/>";
    private final String COMPANY_NAME_TAG="<company_name/>";
    private final String COUNTRY_NAME_TAG="<country_name/>";
    private final String EMAIL_NAME_TAG="<email_name/>";
    private final String SETTINGS_HEADER_TEXT_TAG="<settings_header_text/>";
    private final String ERROR_LOGIN_TAG="<error_login/>";
    private final String ERROR_PASSWORD_TAG="<error_password/>";
    private final String LOGIN_STYLE_TAG="<login_style/>";
    private final String PASSWORD_STYLE_TAG="<password_style/>";
    private final String NEW_PASSWORD_STYLE_TAG="<new_password_style/>";
    private final String RE_PASSWORD_STYLE_TAG="<re_password_style/>";
    private final String BLOCKET_INPUTS_STYLE_TAG="<blocked_inputs/>";
    private final String CHECKBOX_NAME_TAG="<checkbox_name/>";
    private final String BLOCKED_TIME_NAME_TAG="<time_name/>";
    private final String DELETE_ACTION_TAG="<delete_action/>";
    private final String MINI_LOGIN_FORM="<mini_login_form/>";
    /**
     * Defines submitLoginAction(), which switches the mode to LoginBlock_login_submit so the next
     * request runs the credential check in getHtmlCode against the typed login and password
     * fields.
     */
    private String submitLoginActionFunction= new StringBuffer()
    .append("<script > \n function submitLoginAction() {")
    .append("\ndocument.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_login_submit\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * Registration and settings form. Each substring(1) expression drops the tag's leading angle
     * bracket and the literal "<" before it puts the bracket back, so the header cell holds
     * exactly the header, login-error and password-error tags. Row tags such as LOGIN_STYLE_TAG
     * are swapped for the field snippets below or blanked, depending on which form shape
     * getSettingsBlock builds.
     */
    private String settingsBlockStyle=
  	  "  <p>text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text  text text text text text text text text text text text text text text text text  text text text text text text text text text text text text text text text text text text text text text text text</p><p>text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text</p><p>text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text</p>"+
 	  "<style>.inputwidth{ width:200px; }</style>"+    	    	    	    	    	
      "<table cellpadding=\"3\" cellspacing=\"0\" align=\"center\">"+
      "<tr><td></td><td><b><"+SETTINGS_HEADER_TEXT_TAG.substring(1,SETTINGS_HEADER_TEXT_TAG.length())+
      "<"+ERROR_LOGIN_TAG.substring(1,ERROR_LOGIN_TAG.length())+
      "<"+ERROR_PASSWORD_TAG.substring(1,ERROR_PASSWORD_TAG.length())+"</b></td></tr>"+
      LOGIN_STYLE_TAG+
 	  PASSWORD_STYLE_TAG+
      NEW_PASSWORD_STYLE_TAG+
      RE_PASSWORD_STYLE_TAG+
      "<tr>"+	
	  " <td width=\"150\">Screen Name</td><td><input type=\"text\" maxlength=\"100\" name=\""+
 	  SCREEN_NAME_NAME_TAG+
 	  "\" value=\"\" class=\"inputwidth\">"+
 	  "</td></tr>"+
 	  "<tr>"+ 
 	  " <td>First Name:</td><td><input type=\"text\" maxlength=\"100\" "+
 	  "class=\"inputwidth\" name=\""+FIRST_NAME_NAME_TAG+"\" value=\"\"></td></tr>"+ 
	  "<tr><td>Last Name:</td><td><input type=\"text\" maxlength=\"100\" "+
	  "class=\"inputwidth\" name=\""+LAST_NAME_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr>"+ 
	  " <td>Job Title:</td><td><input type=\"text\" maxlength=\"100\" "+
	  "class=\"inputwidth\" name=\""+JOB_TITLE_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td>Company:</td><td><input type=\"text\" maxlength=\"100\" "+
	  "class=\"inputwidth\" name=\""+COMPANY_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td>Country:</td><td><input type=\"text\" maxlength=\"100\" class=\"inputwidth\" "+
	  "name=\""+COUNTRY_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td>E-mail:</td><td><input type=\"text\" maxlength=\"100\" "+
	  "class=\"inputwidth\" name=\""+EMAIL_NAME_TAG+"\" value=\"\"></td></tr>"+
	  BLOCKET_INPUTS_STYLE_TAG+
	  "<tr><td></td><td align=\"center\"><br>"+
      BUTTONS_TAG+
	  "</td></tr>"+
	  "</table>"; 
    /**
     * Login row for the settings form; its <login_name/> tag is replaced with the encoded
     * LoginBlock_login name only after the row has been inserted into the page.
     */
    private String loginFilds=
      "<tr><td>Login:</td>"+ 
	  " <td><input type=\"text\"  maxlength=\"25\" class=\"inputwidth\" name=\""+LOGIN_NAME_TAG+"\" value=\"\"></td></tr>";
    private String passwordFilds=
	  "<tr><td>Password</td><td>"+
	  "<input type=\"password\" maxlength=\"25\" class=\"inputwidth\" name=\""+PASSWORD_NAME_TAG+"\" value=\"\"></td></tr>";
    /**
     * Shown instead of passwordFilds when a signed-in user edits their own settings; it still
     * posts as LoginBlock_password, which the update_user branch checks with verifyUser before
     * saving anything.
     */
    private String oldPasswordFilds=
      "<tr><td>Old password</td><td>"+
	  "<input type=\"password\" maxlength=\"25\" class=\"inputwidth\"name=\""+PASSWORD_NAME_TAG+"\" value=\"\"></td></tr>";
    private String newPasswordFilds=
      "<tr><td>New password</td><td>"+
	  "<input type=\"password\" maxlength=\"25\" class=\"inputwidth\" name=\""+NEW_PASSWORD_NAME_TAG+"\" value=\"\"></td></tr>"; 
    /**
     * Its field name is the literal repassWord rather than an encodeParameter name, and
     * getSettingsBlock performs no replacement inside it.
     */
    private String rePasswordFilds=
	  "<tr><td>Re-Enter Password</td><td>"+
	  "<input type=\"password\" maxlength=\"25\" class=\"inputwidth\" name=\"repassWord\" value=\"\"></td></tr>";
    private String headerForYourSettings="Your settings";
    /**
     * Header used when an admin or moderator views another account; getSettingsBlock fills
     * <user_name/> with that account's screen name.
     */
    private String headerForUserSettings="settings of user <user_name/>";
    private String headerForRegistration="Registration";   
    /**
     * The <submit_action/> tag in these buttons is filled by getSettingsBlock:
     * submitSettingsAction(true) for registration, submitSettingsAction(false) for own settings,
     * or submitSettingsAction(id) in the admin view.
     */
    private String buttonForSettings= "<input type=\"button\" onClick=\"<submit_action/>\" value=\"Change\" align=\"bottom\">";
    private String buttonForRegistration= "<input type=\"button\" onClick=\"<submit_action/>\" value=\"Next\" align=\"bottom\">";
    private String buttonBack= "<input type=\"button\" onClick=\"<back_action/>\" value=\"Back\" align=\"bottom\">";
    private String errorLoginIsExsistText= "<br><span style=\"color:red\">Login is already exist</span>";
    private String errorBadPasswordText= "<br><span style=\"color:red\">Invalid password "+"</span>";
    private String errorAuthorization= "<br><span style=\"color:red\">Invalid login or password</span>";
    /**
     * Hidden fields that carry the signed-in id, the viewed user's id, a sign status and the
     * viewed IP from one request to the next; the scripts in this class write them before
     * resubmitting the form, and getHtmlCode reads them back from reqMap.
     */
    private String loginBlockInput= new StringBuffer()
    .append("<input name=\"")
    .append(encodeParameter("LoginBlock_userId"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append("<input name=\"")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("LoginBlock_signStatus"))
    .append("\" type=\"hidden\" value=\"no\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("LoginBlock_view_ip"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .toString();
    /**
     * Hidden back_mode field emitted on the users-list page; when it comes back non-empty,
     * getSettingsBlock makes the Back button return to the users list.
     */
    private  String backModeInput= new StringBuffer()
    .append("<input name=\"")
    .append(encodeParameter("back_mode"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .toString();
    /**
     * The default -1 matters: update_user treats a deleteId of -1 as an edit of the viewed user
     * rather than a delete, and deleteUser(id) overwrites it with a real id before submitting.
     */
    private String adminInput= new StringBuffer()
    .append("<input name=\"")
    .append(encodeParameter("LoginBlock_deleteId"))
    .append("\" type=\"hidden\" value=\"-1\"> \n")
    .toString();
    /**
     * Empty by default, so entering USER_IPS_MODE without going through lock_ip() leaves every IP
     * as it is; lockIp acts only on the exact strings true or false.
     */
    private String blockIpInput= new StringBuffer()
    .append("<input name=\"")
    .append(encodeParameter("LoginBlock_lock_ip"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .toString();
    /**
     * Empty ForumBlock_* fields that go_theme_login and go_forum_login fill before submitting, so
     * the forum block can reopen the forum or topic the user came from.
     */
    private String backBlockInput= new StringBuffer()
    .append(" <input name=\"")
    .append(encodeParameter("ForumBlock_forumId"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("ForumBlock_start"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("ForumBlock_topicId"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("ForumBlock_anchor"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .append(" <input name=\"")
    .append(encodeParameter("ForumBlock_categoryId"))
    .append("\" type=\"hidden\" value=\"\"> \n")
    .toString();
    /**
     * Defines go_theme_login(forumId,categoryId,topicId,start,anchor): it copies its arguments
     * into the ForumBlock_* fields, sets the mode to ForumBlock_message, calls the page's appParam
     * with the same values and submits. getSettingsBlock binds the Back button to it when a topic
     * id was carried in.
     */
    private String goTopicFunction= new StringBuffer()
    .append("<script> ")
    .append("\n function go_theme_login(forumId,categoryId,topicId,start,anchor ) {")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_categoryId"))
    .append(".value=")
    .append("categoryId; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_forumId"))
    .append(".value=")
    .append("forumId; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_topicId"))
    .append(".value=")
    .append("topicId; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_start"))
    .append(".value=")
    .append("start; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_anchor"))
    .append(".value=")
    .append("anchor; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"ForumBlock_message\"; \n")
    .append("appParam(categoryId,forumId,topicId,start,anchor);")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * go_forum_login does the same for a forum page, with mode ForumBlock_topic, passing -1 as the
     * topic and an empty anchor to appParam.
     */
    private String goForumFunction= new StringBuffer()
    .append("<script> ")
    .append("\n function go_forum_login(forumId,categoryId,start) {")
    .append("\ndocument.forum_block_form.")
    .append(encodeParameter("ForumBlock_categoryId"))
    .append(".value=")
    .append("categoryId; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_forumId"))
    .append(".value=")
    .append("forumId; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("ForumBlock_start"))
    .append(".value=")
    .append("start; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"ForumBlock_topic\"; \n")
    .append("appParam(categoryId,forumId,-1,start,\"\");")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * submitSettingsAction(new_user): true posts the form as LoginBlock_register_user, false as
     * LoginBlock_update_user.
     */
    private String submitSettingsActionFunction= new StringBuffer()
    .append("<script > \n function submitSettingsAction(new_user) {")
    .append("\nif (new_user) {document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_register_user\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}else {")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_update_user\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}}\n </script>")
    .toString();
    /**
     * Admin variant with the same function name, taking a user id and also writing it to
     * LoginBlock_view_userId. getSettingsBlock appends it after submitSettingsActionFunction, so
     * this later declaration is the one the page calls; together with the -1 from adminInput the
     * update_user branch then edits the viewed user instead of the signed-in one.
     */
    private String submitSettingsActionFunctionMod= new StringBuffer()
    .append("<script> ")
    .append("\n function submitSettingsAction(id) {")
    .append("\ndocument.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_update_user\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * deleteUser(id) posts update_user with LoginBlock_deleteId set to id; getHtmlCode deletes
     * only when the requester outranks that user and returns an empty block either way.
     */
    private String deleteActionFunction= new StringBuffer()
    .append("<script > \n function deleteUser(id) {")
    .append("\ndocument.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_update_user\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_deleteId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * ipUser(id) opens the list of IPs recorded for user id, through USER_IPS_MODE.
     */
    private String ipActionFunction= new StringBuffer()
    .append("<script > \n function ipUser(id) {")
    .append("\ndocument.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"")
    .append(ipBlockedInterface.USER_IPS_MODE)
    .append("\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * Defines go_ip(ip,id): opens the users seen at that IP through IP_USERS_MODE, keeping the
     * viewed user id so that back() can return to that user's IP list.
     */
    private String ipUsersActionFunction =new StringBuffer()
    .append("<script > \n function ")
    .append(ipBlockedInterface.GO_IP_FUNCTION)
    .append("(ip,id) {\n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"")
    .append(ipBlockedInterface.IP_USERS_MODE)
    .append("\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_ip"))
    .append(".value=")
    .append("ip; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * On the user-IPs page, back(id) returns to the settings view of user id through
     * LoginBlock_settings.
     */
    private String userIpsBackActionFunction =new StringBuffer()
    .append("<script > \n function ")
    .append(ipBlockedInterface.GO_BACK_FUNCTION)
    .append("(id) {\n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"")
    .append("LoginBlock_settings")
    .append("\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * lock_ip(ip,id,flag) writes flag into LoginBlock_lock_ip and requests the user-IPs page;
     * getHtmlUserIpsMode calls lockIp before listing, so the new lock state shows in that same
     * response.
     */
    private String lockIpFunction =new StringBuffer()
    .append("<script > \n function ")
    .append(ipBlockedInterface.LOCK_IP_FUNCTION)
    .append("(ip,id, flag) {\n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"")
    .append(ipBlockedInterface.USER_IPS_MODE)
    .append("\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_ip"))
    .append(".value=")
    .append("ip; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_lock_ip"))
    .append(".value=flag;\n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * Same back name as userIpsBackActionFunction but it returns to the user-IPs list; each page
     * emits only one of the two, so back() on the IP-users page climbs one level, to the viewed
     * user's IPs.
     */
    private String IpBackFunction =new StringBuffer()
    .append("<script > \n function ")
    .append(ipBlockedInterface.GO_BACK_FUNCTION)
    .append("(id) {\n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"")
    .append(ipBlockedInterface.USER_IPS_MODE)
    .append("\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_view_userId"))
    .append(".value=")
    .append("id; \n")
    .append("document.forum_block_form.submit() \n")
    .append("}\n </script>")
    .toString();
    /**
     * go_root_login() forces ForumBlock_category only when the mode field is empty; a mode already
     * written on the page, such as ForumBlock_admin_mode after an admin signs in, is submitted
     * unchanged.
     */
    private String goRootFunction= new StringBuffer()
    .append("<script> ")
    .append("\n function go_root_login() {")
    .append("\nif (document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value == \"\" ) ")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value = \"ForumBlock_category\";\n")
    .append("document.forum_block_form.submit(); \n")
    .append("}\n </script>")
    .toString();
    /**
     * signAction(true) asks for the login form. signAction(false) signs out by writing 0 into
     * LoginBlock_userId and returning to the category list, which getMainBlock then renders as
     * anonymous. noSett() is an empty function defined alongside.
     */
    private String signActionFunction= new StringBuffer()
    .append("<script > \n function signAction(signIn) {")
    .append("\nif (signIn) {document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_login\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append("} else {")
    .append("document.forum_block_form.")
    .append(encodeParameter("LoginBlock_userId"))
    .append(".value=")
    .append("\"0\"; \n")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"ForumBlock_category\"; \n")
    .append(" document.forum_block_form.submit()")
    .append("}")
    .append("}\n function noSett(){}</script>")
    .toString();
    /**
     * settingsAction(false) opens own settings through LoginBlock_settings; settingsAction(true)
     * opens the empty registration form through LoginBlock_registration.
     */
    private String settingsActionFunction= new StringBuffer()
    .append("<script > \n function settingsAction(new_user) {")
    .append("\nif (!new_user) {document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_settings\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append("} else {")
    .append("document.forum_block_form.")
    .append(encodeParameter("forum_mode"))
    .append(".value=")
    .append("\"LoginBlock_registration\"; \n")
    .append("document.forum_block_form.submit() \n")
    .append(" }}\n </script>")
    .toString();
    private String errorUserBlocked = "<br><span style=\"color:red\">access disarmed</span>";
    /**
     * Admin-only rows. The days field accepts up to three characters, and updateUser stores
     * whatever text was typed through setBlockedTime without parsing it.
     */
    private String blockedInputsStyle="<tr>"+
    "<td>Blocked</td><td><input type=\"checkbox\" name=\"<checkbox_name/>\" "+
    "value=\"true\"></td>"+
    "</tr>"+
    "<tr>"+
    "<td>Blocked time</td><td><input type=\"text\" maxlength=\"3\" "+
    "class=\"inputwidth\"name=\"<time_name/>\" value=\"\">&nbsp;days</td>"+
    "</tr>";
    /**
     * Written by verifyAdmin with the last id found to have role 1.
     */
    private long adminId=0;
    /**
     * Written by verifyModerator with the last id found to have role 2.
     */
    private long moderatorId=0;
    /**
     * Admin buttons Delete and IP. The IP button reuses <submit_action/>, which getSettingsBlock
     * replaces with ipUser(id) inside this snippet before inserting it, so the page-wide submit
     * replacement that runs later cannot reach it.
     */
    private String deleteAndIpButtonStyle="<input type=\"button\" onClick=\"<delete_action/>\" value=\"Delete\" align=\"bottom\"><input type=\"button\" onClick=\"<submit_action/>\" value=\"IP\" align=\"bottom\">";
    private String usersListLinkStyle="<a href=\"javascript:<users_list_action/>\" > go users list </a>";
    /**
     * Compact login form with no error slot, inserted into the top panel for anonymous visitors
     * when the panel template contains <mini_login_form/>.
     */
    private String miniLoginBlockStyle=
      "<table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" align=\"center\">"+
	  "<tr><td>Login </td><td align=\"left\"><input type=\"text\" maxlength=\"25\" "+
	  "size=\"25\" name=\""+LOGIN_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td>Password</td><td align=\"left\"><input type=\"password\" maxlength=\"25\" "+
	  "size=\"25\" name=\""+PASSWORD_NAME_TAG+"\" value=\"\"></td></tr>"+
	  "<tr><td></td><td align=\"center\"><input type=\"button\" onClick=\"" +
	  SUBMIT_ACTION_TAG+"\" "+
	  "value=\"Log in\" align=\"bottom\"></td></tr>"+
	  "</table>";

    /**
     * Sets the block type to LoginBlock once the superclass is built; every template and script
     * field above has been initialised by the time this line runs.
     */
    public LoginBlock(Kernel kernel) {
        super(kernel);
        this.setType("LoginBlock");
    }

    /**
     * Chooses the screen by comparing getCurrentMode() with the LoginBlock_* modes in order, and
     * the first match wins. updateFlag gates the modes that change or reveal account data
     * (update_user, settings and the IP and users-list screens); with it false those requests drop
     * through to the top panel. Each request value is read as element 0 of the String[] stored
     * under its name.
     */
    public String getHtmlCode(Map reqMap, long userId, String url,
                              boolean updateFlag) {
        this.reqMap = reqMap; 	
        // With no forum_mode posted at all the anonymous panel is shown, even when the caller
        // passed a non-zero userId.
        if (!reqMap.containsKey("forum_mode")) {
            return getMainBlock(reqMap,0);    	    	
        }
	    String mode=this.getCurrentMode();
	    // Credential check posted by submitLoginAction. Missing fields, an empty login or
	    // password, or a failed match (verifyUser returning 0) all redisplay the login form with
	    // the bad-credentials message.
	    if (mode.equals("LoginBlock_login_submit")) {			
	        String login=null;
		    String password=null;			  	   
		    if (reqMap.containsKey("LoginBlock_login") && reqMap.containsKey("LoginBlock_password")) {
		    	login=((String[])reqMap.get("LoginBlock_login"))[0];	
		    	password=((String[])reqMap.get("LoginBlock_password"))[0];
		    	if (!login.equals("") && !password.equals("")) {
		            long uid = verifyUser(login, password);    		
	                if (uid !=0) {	       
                       Module module =getModule();	
		               if (module!=null){
		               	  User user=module.getUser(uid);	
		               	  // A blocked account is refused outright; a blocked client IP is refused
		               	  // unless the account is an admin or moderator. Either way the form is
		               	  // redrawn with the blocked message and no visit data is written.
		               	  if (user.isBlocked() || (isBlockedIp(getCurrentIp()) && !verifyAdmin(uid) && !verifyModerator(uid))) {
		               	  	 return getLoginBlock(false,true);
		               	  }
		               	  // Shifts the visit timestamps: the previous sign-in time becomes the
		               	  // last visit and now becomes the new one. Example: signed in at T1 and
		               	  // again at T2 gives lastVisit T1 and newVisit T2.
		               	  user.setLastVisitDate(user.getNewVisitDate());
		               	  user.setNewVisitDate(System.currentTimeMillis());
		               	  // Records the current client address on the user and writes the user
		               	  // back through the module.
		               	  user.setCurrentIp(getCurrentIp());
		               	  module.updateUser(user);	              	 
		               }
		               // Opens a script that writes uid into the hidden LoginBlock_userId field
		               // and leaves the statement open so the admin branch can append a second
		               // assignment. For admin uid 5 the result reads
		               // value="5";document.forum_block_form.<mode>.value="ForumBlock_admin_mode",
		               // and the step below closes both with a semicolon and the end tag.
		               String html=new StringBuffer()
		               .append(loginBlockInput)
		               .append("<script>document.forum_block_form.")
		               .append(encodeParameter("LoginBlock_userId"))
		               .append(".value=")
		               .append("\"")
		               .append(uid)
		               .append("\";")
		               .toString();	
		               // Stays empty for ordinary users, so the users-list tag in the welcome page
		               // is simply removed.
		               String userList="";
		               if (verifyAdmin(uid)) {
		               	  html=new StringBuffer()
		                  .append(html)
		                  .append("document.forum_block_form.")
		                  .append(encodeParameter("forum_mode"))
		                  .append(".value=")
		                  .append("\"ForumBlock_admin_mode\"")
		                  .toString();
		               }
		               html=new StringBuffer()
		               .append(html)	
		               .append("; \n</script>")
		               .toString();
		               // The welcome page's back button calls go_root_login, so that function has
		               // to be part of this same output.
		               html=new StringBuffer()
		               .append(html)
		               .append(goRootFunction)
		               .append(this.getEnterUserStyle())
		               .toString();    		      
		               // Only admins and moderators get go_user_list() and the link that calls it.
		               if (verifyModerator(uid) || verifyAdmin(uid) ) {
		               	  html=new StringBuffer()
			              .append(html)
			              .append(goUsersListFunction)
			              .toString();
		               	  userList=TextUtils.replaceAll(this.getUsersListLinkStyle(),GO_USERS_LIST_ACTION_TAG,"go_user_list();");
		               }
		               html=TextUtils.replaceAll(html,GO_USERS_LIST_LINK_TAG,userList);
            	       html=TextUtils.replaceAll(html,BACK_ACTION_TAG,"go_root_login();");
		               return html;
	                } else {
	                	return getLoginBlock(true,false);		       	
	                }		             
		    	} else {
		    		return getLoginBlock(true,false);		    		 
		    	}		    	
		    } else {
		    	return getLoginBlock(true,false);
		    }		   		         
	    } else if (mode.equals("LoginBlock_login")) {   
	    	return getLoginBlock(false,false);
	    } else if (mode.equals("LoginBlock_register_user")) {   
	    	String login=null;
		    String password=null;			  	   
		    if (reqMap.containsKey("LoginBlock_login") && reqMap.containsKey("LoginBlock_password")) {
		    	login=((String[])reqMap.get("LoginBlock_login"))[0];	
		    	password=((String[])reqMap.get("LoginBlock_password"))[0];
		    	if (!login.equals("") && !password.equals("")) {
		            // verifyLogin also returns false when its query fails, so a database error at
		            // this point leads on to addNewUser.
		            if (!this.verifyLogin(login)) {
		               this.addNewUser(reqMap);
		               return getLoginBlock(false,false);
		            } else {
		               return getSettingsBlock(true,reqMap,true,false,true);		    
		            }   
		        } else {
		    	    return getSettingsBlock(true,reqMap,false,true,true);		    		       	
		        }	
		    } else {
		    	// Fields missing entirely: both error flags are true, and getSettingsBlock tests
		    	// the empty-field case first, so the invalid login-or-password message is the one
		    	// shown.
		    	return getSettingsBlock(true,reqMap,true,true,true);		    	
		    }      
	    } else if (mode.equals("LoginBlock_update_user") && updateFlag) {   
	    	String login="";
		    String password="";			  	   
		    long uid=-1;
		    if ((reqMap.containsKey("LoginBlock_login") && reqMap.containsKey("LoginBlock_password")) ||
		       (reqMap.containsKey("LoginBlock_deleteId") || reqMap.containsKey("LoginBlock_changeId"))) {
		       // Admin path. adminInput always posts LoginBlock_deleteId, holding -1 unless
		       // deleteUser(id) changed it, so the admin Change button also arrives here.
		       if (reqMap.containsKey("LoginBlock_deleteId")) {
    	  	   	  long userId1=0;
    	           try{
    	              uid=Long.parseLong(((String[])reqMap.get("LoginBlock_deleteId"))[0]);	    	
       	           if (uid !=-1) {		    		 
      	              User requester=getUser(reqMap,true);
      	              // Deletion rule: nobody deletes themselves; an admin deletes anyone who is
      	              // not an admin; a moderator deletes only users who are neither moderator nor
      	              // admin. Example: a moderator asking to delete another moderator gets the
      	              // empty result and nothing is removed.
      	              if (requester!=null && requester.getId()!=uid && ((verifyAdmin(requester.getId()) && !verifyAdmin(uid)) ||
      	                  (verifyModerator(requester.getId()) && !verifyModerator(uid) && !verifyAdmin(uid)))) {
      	                 deleteUser(uid);
      	              }
			          // Returns an empty block whether or not the delete was allowed.
			          return "";
      	           } else {
 		              if (reqMap.containsKey("LoginBlock_view_userId")) {
 		              	 // Edit of the viewed user with flag true, so the blocked checkbox and
 		              	 // blocked time are applied; the view is then redrawn with flag false,
 		              	 // where getSettingsBlock decides on admin controls.
 		              	 long uid1=Long.parseLong(((String[])reqMap.get("LoginBlock_view_userId"))[0]);
 		                 this.updateUser(uid1,reqMap,true);		              
    	              }
    	              return this.getSettingsBlock(false,reqMap,false,false,false);
      	           }
    	           } catch (NumberFormatException ex) {
    		
    	           }			   
                } else {				
		    	   // Own-settings path: the posted old password must match, and verifyUser returns
		    	   // the id used for the update, or 0.
		    	   login=((String[])reqMap.get("LoginBlock_login"))[0];	
	    	       password=((String[])reqMap.get("LoginBlock_password"))[0]; 				
		    	   uid = verifyUser(login, password);  
		    	}		
	            // A wrong old password gives uid 0, and the form is redrawn with the
	            // invalid-password message (existLoginPassword true, registration false).
	            if (uid !=0) {	
	               this.updateUser(uid,reqMap,false);		               
	               return getSettingsBlock(false,reqMap,false,false,true);		    
	            } else {
	               getSettingsBlock(false,reqMap,true,false,true);		    
	               return getSettingsBlock(false,reqMap,true,false,true);
	            }             	       	            
		    } else {
		        return getSettingsBlock(false,reqMap,true,false,true);		    	
		    }      
	    } else if (mode.equals("LoginBlock_login")) {  
	       return getLoginBlock(false,false);
		} else if (mode.equals("LoginBlock_settings") && updateFlag) { 			   				    		   			     	
    	   	  if (reqMap.containsKey("LoginBlock_view_userId")) {
    	  	      String userId2=((String[])reqMap.get("LoginBlock_view_userId"))[0];  	  	  
    	  	      if (userId2.equals("") || userId2.equals("0")) {    	  	   			    	  	  	      
    	  	         if (reqMap.containsKey("LoginBlock_userId")) {
    	  	         	String userId1=((String[])reqMap.get("LoginBlock_userId"))[0]; 
    	  	         	if (userId1.equals("") || userId1.equals("0")) {	    	  	        		   	  	       
		                   return getSettingsBlock(false,reqMap,false,false,false);
		                } else {
		                	// A non-numeric signed-in id yields the read-only view instead of an
		                	// exception.
		                	try{ 
		                	   long uid=Long.parseLong(userId1);
		                	   Module module =getModule();	
		               	       if (module!=null){
		               	 	      User user=module.getUser(uid);	              	 	      
		               	 	      if ((user!=null && user.isBlocked()) || (isBlockedIp(getCurrentIp()) && !verifyAdmin(uid) && !verifyModerator(uid))) {
		               	 	   	     return getSettingsBlock(false,reqMap,false,false,false);
		               	 	      }
		               	       }  
		                	} catch (NumberFormatException ex) {
		                    	return getSettingsBlock(false,reqMap,false,false,false);
		                	}
		                	return getSettingsBlock(false,reqMap,false,false,true);    		      
		                }
    	  	         } else {
    	  	         	 return getSettingsBlock(false,reqMap,false,false,false);
    	  	         }    	  	 		             
    	  	      } else {    	  	
    	  		     return getSettingsBlock(false,reqMap,false,false,false);   	
    	  	      }          		         
		      } else if (reqMap.containsKey("LoginBlock_userId")) {
    	  	         String userId1=((String[])reqMap.get("LoginBlock_userId"))[0]; 
    	  	         if (userId1.equals("") || userId1.equals("0")) {	    	  	        		   	  	       
		                return getSettingsBlock(false,reqMap,false,false,false);
		             } else {
		             	try{ 
		                   long uid=Long.parseLong(userId1);
		                   Module module =getModule();	
		               	   if (module!=null){
		               	      User user=module.getUser(uid);	
		               	      if ((user!=null && user.isBlocked()) || (isBlockedIp(getCurrentIp()) && !verifyAdmin(uid) && !verifyModerator(uid))) {
		               	         return getSettingsBlock(false,reqMap,false,false,false);
		               	      }		              	 
		               	   }  
		                } catch (NumberFormatException ex) {
		                    return getSettingsBlock(false,reqMap,false,false,false);
		                }
		                return getSettingsBlock(false,reqMap,false,false,true);    		      
		             }    
		      } else {
                 return getSettingsBlock(false,reqMap,false,false,false);
              }
    	   	          
	    } else if (mode.equals("LoginBlock_registration")) {  
	       return getSettingsBlock(true,reqMap,false,false,true); 		     
	    } else {
	    	String html=ipBlockedInterface.getHtmlCode(reqMap);
	    	if (!html.equals("") && updateFlag) {
	    		return html;
	    	} 
	    	html=usersListInterface.getHtmlCode(reqMap);
	    	if (!html.equals("") && updateFlag) {
	    		return html;
	    	} 
	    	if (reqMap.containsKey("LoginBlock_userId")) { 
	    		String userId1=((String[])reqMap.get("LoginBlock_userId"))[0];
	    		long uid=0;
	    		try{
	    			uid=Long.parseLong(userId1);
	    		} catch (NumberFormatException ex) {
	    	  	   return this.getMainBlock(reqMap,0);
	    	    }
	            return this.getMainBlock(reqMap,uid);
	    	} else {	   	         
	    	   return this.getMainBlock(reqMap,0);
	    	}
	    }
    }

    /**
     * Returns the peer address the servlet container reports for this request; the login, settings
     * and top-panel checks pass it to isBlockedIp.
     */
    private String getCurrentIp() {
    	String ip="";
    	final ServletRequest servletRequest=(ServletRequest)getContext().getRequest();
        ip=servletRequest.getRemoteAddr();
        return ip;
    }
    
    /**
     * Builds the top panel. It starts with go_root_login and the shared hidden fields, then copies
     * any non-empty ForumBlock_topicId, forumId, start and categoryId into LoginBlock_* hidden
     * fields, which getSettingsBlock reads later to build its Back action. Example:
     * ForumBlock_forumId=3 yields a hidden LoginBlock_forumId of 3.
     */
    private String getMainBlock(Map reqMap, long userId) {
    	String html=new StringBuffer()
    	.append(goRootFunction)
    	.append(loginBlockInput)
    	.toString();    	
    	if (reqMap.containsKey("ForumBlock_topicId")) {
    		String topicId=((String[]) reqMap.get("ForumBlock_topicId"))[0]; 
    		if (!topicId.equals("")) {
    		   html=new StringBuffer()
    		   .append(html)
    	       .append("<input name=\"")
               .append(encodeParameter("LoginBlock_topicId"))
               .append("\" type=hidden value=\"")
               .append(NameSanitizer.sanitize(topicId))
               .append("\">")
               .toString();    		    		
    		} 
    	}
    	if (reqMap.containsKey("ForumBlock_forumId")) {
    		String forumId=((String[]) reqMap.get("ForumBlock_forumId"))[0]; 
    		if (!forumId.equals("")) {
    		   html=new StringBuffer()
    		   .append(html)
    	       .append("<input name=\"")
               .append(encodeParameter("LoginBlock_forumId"))
               .append("\" type=hidden value=\"")
               .append(forumId)
               .append("\">")
               .toString();    		    		
    		} 
    	}
    	if (reqMap.containsKey("ForumBlock_start")) {
    		String start=((String[]) reqMap.get("ForumBlock_start"))[0]; 
    		if (!start.equals("")) {
    		   html=new StringBuffer()
    		   .append(html)
    	       .append("<input name=\"")
               .append(encodeParameter("LoginBlock_start"))
               .append("\" type=hidden value=\"")
               .append(start)
               .append("\">")
               .toString();    		    		
    		} 
    	}
    	if (reqMap.containsKey("ForumBlock_categoryId")) {
    		String categoryId=((String[]) reqMap.get("ForumBlock_categoryId"))[0]; 
    		if (!categoryId.equals("")) {
    		   html=new StringBuffer()
    		   .append(html)
    	       .append("<input name=\"")
               .append(encodeParameter("LoginBlock_categoryId"))
               .append("\" type=hidden value=\"")
               .append(categoryId)
               .append("\">")
               .toString();    		    		
    		} 
    	}    	
        // For a non-zero id the signed-in panel is built only when both the module and the user
        // are found; otherwise just the scripts and hidden fields above are returned.
        if (userId !=0) {    	   
           Module module =getModule();	
           if (module!=null){
              User user=module.getUser(userId);	              	 	      
              if (user!=null ){
	              // A blocked account, or a blocked IP for non-staff, is drawn as anonymous by
	              // calling this method again with 0; that call takes the anonymous branch, so the
	              // recursion stops there.
	              if ((user.isBlocked() || (isBlockedIp(getCurrentIp()) && !verifyAdmin(userId) && !verifyModerator(userId)))) {
	               	 return getMainBlock(reqMap,0);
	              }
                  html=new StringBuffer()
                  .append(html)
                  .append(Script.Functions.toLogin(getModuleId()))
                  .append(settingsActionFunction)
                  .toString();    		    		
                  html=new StringBuffer()
                  .append(html)
                  .append(this.getMainBlockStyle())
                  .toString();
                  // Writes the id back into LoginBlock_userId so the next submit still carries the
                  // signed-in user.
                  html=new StringBuffer()
                  .append(html)
                  .append("<script>document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_userId"))
                  .append(".value=")
                  .append("\"")
                  .append(userId)
                  .append("\"; \n</script>")
                  .toString();
                  html=TextUtils.replaceAll(html,MINI_LOGIN_FORM,"");
                  // The header goes in before the user name because userText contains
                  // <user_name/>, which the next replacement fills.
                  html=TextUtils.replaceAll(html,TEXT_FOR_HEADER_TAG,this.getUserText());
                  html=TextUtils.replaceAll(html,USER_NAME_TAG,user.getScreenName(true));
                  html=TextUtils.replaceAll(html,SIGN_TEXT_TAG,this.getSignOutText());
                  // The sign-out action comes from Script.NamesFun.toLogin(false), and
                  // registration is disabled with void(0) for a signed-in user.
                  html=TextUtils.replaceAll(html,SIGN_ACTION_TAG,Script.NamesFun.toLogin(false));
                  html=TextUtils.replaceAll(html,SETTINGS_ACTION_TAG,"settingsAction(false)");
                  html=TextUtils.replaceAll(html,REGISTRATION_ACTION_TAG,"void(0);");		                 
              }  
           }
        } else {
        	 // Anonymous panel: signAction and settingsAction are defined here, the inline login
        	 // form fills the template's slot if there is one, and both the sign-in and settings
        	 // links get the same Script.NamesFun.toLogin(true) action.
        	 html=new StringBuffer()
             .append(html)
             .append(signActionFunction)
             .append(settingsActionFunction)
             .toString();    		    		
	         html=new StringBuffer()
	         .append(html)
	         .append(this.getMainBlockStyle())
	         .toString();
	         html=TextUtils.replaceAll(html,MINI_LOGIN_FORM,this.getMiniLoginBlock());
	         html=TextUtils.replaceAll(html,TEXT_FOR_HEADER_TAG,this.getNoUserText());
           html=TextUtils.replaceAll(html,SIGN_TEXT_TAG,this.getSignInText());
	         html=TextUtils.replaceAll(html,SIGN_ACTION_TAG,Script.NamesFun.toLogin(true));
	         html=TextUtils.replaceAll(html,SETTINGS_ACTION_TAG,Script.NamesFun.toLogin(true));
	         html=TextUtils.replaceAll(html,REGISTRATION_ACTION_TAG,"settingsAction(true)");
        }                
        return html;
    } 

    /**
     * Draws the full login form. Two flags choose the message in the error slot; the first
     * replacement consumes the tag, so if both were true the bad-credentials text would be the one
     * shown. Any slot left is blanked at the end. settingsActionFunction is included because the
     * register link calls settingsAction(true).
     */
    private String getLoginBlock(boolean authorizationFailed,boolean userBlocked) {
       String html=new StringBuffer()
	   .append(settingsActionFunction)
	   .append(submitLoginActionFunction)
	   .append(this.getLoginBlockStyle())
	   .toString();	
	   if (authorizationFailed) {
	   	   html=TextUtils.replaceAll(html,ERROR_AUTHORIZATION_TAG,this.getErrorAuthorization());
	   }
	   if (userBlocked) {
	   	   html=TextUtils.replaceAll(html,ERROR_AUTHORIZATION_TAG,getErrorUserBlocked());
	   }
	   html=TextUtils.replaceAll(html,LOGIN_NAME_TAG,encodeParameter("LoginBlock_login"));	     
	   html=TextUtils.replaceAll(html,PASSWORD_NAME_TAG,encodeParameter("LoginBlock_password"));	   
	   html=TextUtils.replaceAll(html,REGISTRATION_ACTION_TAG,"settingsAction(true)");	   
	   html=TextUtils.replaceAll(html,SUBMIT_ACTION_TAG,"submitLoginAction()");
	   html=TextUtils.replaceAll(html,ERROR_AUTHORIZATION_TAG,"");
	       
       return html;
    }
    
    /**
     * Same substitutions as getLoginBlock on the compact template, which has no error slot to fill
     * or clear.
     */
    private String getMiniLoginBlock() {
       String html=new StringBuffer()
	   .append(settingsActionFunction)
	   .append(submitLoginActionFunction)
	   .append(this.getMiniLoginBlockStyle())
	   .toString();	
	   html=TextUtils.replaceAll(html,LOGIN_NAME_TAG,encodeParameter("LoginBlock_login"));	     
	   html=TextUtils.replaceAll(html,PASSWORD_NAME_TAG,encodeParameter("LoginBlock_password"));	   
	   html=TextUtils.replaceAll(html,REGISTRATION_ACTION_TAG,"settingsAction(true)");	   
	   html=TextUtils.replaceAll(html,SUBMIT_ACTION_TAG,"submitLoginAction()");
	       
       return html;
    }

    
    /**
     * Draws the settings form in one of three shapes: emptyLoginPassword true means registration;
     * otherwise flag true is the signed-in user's own form and flag false the view of another
     * account, with admin controls if permitted. existLoginPassword and emptyFild pick the error:
     * with registration, emptyFild shows the invalid login-or-password text and existLoginPassword
     * the login-exists text; without registration, existLoginPassword shows the invalid-password
     * text.
     */
    private String getSettingsBlock(boolean emptyLoginPassword,Map reqMap,boolean existLoginPassword,     		
    	                            boolean emptyFild, boolean flag) {
       String html=new StringBuffer()
	   .append(submitSettingsActionFunction)
	   .append(backBlockInput)
	   .append(this.getSettingsBlockStyle())
	   .toString();
	   // back names the Back target. The checks below run in order and each later match overwrites
	   // it, so back_mode beats a topic and a topic beats a forum. Example: LoginBlock_forumId=3
	   // with LoginBlock_topicId=7 gives go_theme.
	   String back="";
	   String buttons="";     
       Map reqMap1=null;
       // Opening of the script that pre-fills the form from stored values; admin and profile
       // statements are appended to it below.
       String functions="<script > \n "; 
	   if (emptyFild && emptyLoginPassword) {	      
	       html=TextUtils.replaceAll(html,ERROR_LOGIN_TAG,this.getErrorAuthorization());
	       html=TextUtils.replaceAll(html,ERROR_PASSWORD_TAG,"");
	   } else if (existLoginPassword && emptyLoginPassword) {
	       html=TextUtils.replaceAll(html,ERROR_LOGIN_TAG,this.getErrorLoginIsExsistText());
	       html=TextUtils.replaceAll(html,ERROR_PASSWORD_TAG,"");
	   } 
	   if (existLoginPassword && !emptyLoginPassword) {	   	     	    
	       html=TextUtils.replaceAll(html,ERROR_LOGIN_TAG,"");
	       html=TextUtils.replaceAll(html,ERROR_PASSWORD_TAG,this.getErrorBadPasswordText());		     
	   }
	   if (reqMap.containsKey("LoginBlock_forumId")) {
   		  String forumId=((String[]) reqMap.get("LoginBlock_forumId"))[0]; 
   		  if (!forumId.equals("")) {
   		     html=new StringBuffer()
 		     .append(html)
 	         .append("<input name=\"")
             .append(encodeParameter("LoginBlock_forumId"))
             .append("\" type=hidden value=\"")
             .append(forumId)
             .append("\">")
             .toString();
   		     back="go_forum"; 		    		
   		  } 
   	   }
   	   if (reqMap.containsKey("LoginBlock_topicId")) {
   		  String topicId=((String[]) reqMap.get("LoginBlock_topicId"))[0]; 
   		  // A topic id of 0 is treated the same as none.
   		  if (!topicId.equals("") && !topicId.equals("0")) {
   			 getModule();
   		     html=new StringBuffer()
 		     .append(html)
 	         .append("<input name=\"")
             .append(encodeParameter("LoginBlock_topicId"))
             .append("\" type=hidden value=\"")
             .append(NameSanitizer.sanitize(topicId))
             .append("\">")
             .toString();
             back="go_theme"; 		    		
   		  } 
   	   }
   	   if (reqMap.containsKey("LoginBlock_start")) {
   		  String start=((String[]) reqMap.get("LoginBlock_start"))[0]; 
   		  if (!start.equals("")) {
   		     html=new StringBuffer()
 		     .append(html)
 	         .append("<input name=\"")
             .append(encodeParameter("LoginBlock_start"))
             .append("\" type=hidden value=\"")
             .append(start)
             .append("\">")
             .toString();    		    		
   		  } 
   	   }
   	   if (reqMap.containsKey("back_mode")) {
   		  String back1=((String[]) reqMap.get("back_mode"))[0]; 
   		  if (!back1.equals("")) {
   		     html=new StringBuffer()
 		     .append(html)
 	         .append("<input name=\"")
             .append(encodeParameter("back_mode"))
             .append("\" type=hidden value=\"")
             .append(back1)
             .append("\">")
             .toString();
             back="go_user_list";    		    		
   		  } 
   	   }
   	   if (reqMap.containsKey("LoginBlock_categoryId")) {
   		  String categoryId=((String[]) reqMap.get("LoginBlock_categoryId"))[0]; 
   		  if (!categoryId.equals("")) {
   		     html=new StringBuffer()
 		     .append(html)
 	         .append("<input name=\"")
             .append(encodeParameter("LoginBlock_categoryId"))
             .append("\" type=hidden value=\"")
             .append(categoryId)
             .append("\">")
             .toString();    		    		
   		  } 
   	   } 	  
   	   // flag true: editable login and password rows. Registration gets the plain password row;
   	   // own settings get the old-password row plus a new-password row; both get the re-enter row.
   	   if (flag) {      
           html=TextUtils.replaceAll(html,LOGIN_STYLE_TAG,this.getLoginFilds());
           html=TextUtils.replaceAll(html,LOGIN_NAME_TAG,encodeParameter("LoginBlock_login"));     
           if (emptyLoginPassword) {
              html=TextUtils.replaceAll(html,PASSWORD_STYLE_TAG,this.getPasswordFilds());           
              html=TextUtils.replaceAll(html,PASSWORD_NAME_TAG,encodeParameter("LoginBlock_password"));	
           } else {
        	  html=TextUtils.replaceAll(html,PASSWORD_STYLE_TAG,this.getOldPasswordFilds());           
              html=TextUtils.replaceAll(html,PASSWORD_NAME_TAG,encodeParameter("LoginBlock_password"));	  
           }
           if (!emptyLoginPassword) {
              html=TextUtils.replaceAll(html,NEW_PASSWORD_STYLE_TAG,this.getNewPasswordFilds());           
              html=TextUtils.replaceAll(html,NEW_PASSWORD_NAME_TAG,encodeParameter("LoginBlock_new_password"));	  
           } else {
        	  html=TextUtils.replaceAll(html,NEW_PASSWORD_STYLE_TAG,"");           	  
           }
           html=TextUtils.replaceAll(html,RE_PASSWORD_STYLE_TAG,this.getRePasswordFilds());
   	  } else {
   	  	  // flag false: admin controls appear only when the signed-in LoginBlock_userId may manage
   	  	  // the viewed LoginBlock_view_userId, which defaults to -1. An admin may manage anyone
   	  	  // other than themselves and other admins; a moderator only accounts that are neither
   	  	  // moderator nor admin.
   	  	  long userId1=-1;
   	  	  if (reqMap.containsKey("LoginBlock_userId")) {	 
		     try{
    	  		if (reqMap.containsKey("LoginBlock_view_userId")) {
		           userId1=Long.parseLong(((String[])reqMap.get("LoginBlock_view_userId"))[0]); 
		        }	    	  	  
			    long uid=Long.parseLong(((String[])reqMap.get("LoginBlock_userId"))[0]);	    	
       	        
       	        if ((verifyAdmin(uid) && userId1!=uid && !verifyAdmin(userId1)) || 
                    (verifyModerator(uid) && userId1!=uid && !verifyModerator(userId1) &&       			   
                    !verifyAdmin(userId1))) {	    	
       		       // Adds the deleteId field and the admin versions of submitSettingsAction,
       		       // deleteUser and ipUser, then shows the login, new-password and blocked rows.
       		       // No old-password row is added, so an admin sets a new password without
       		       // entering the old one.
       		       html=new StringBuffer()
                   .append(html)
                   .append(adminInput)
                   .append(submitSettingsActionFunctionMod)
                   .append(deleteActionFunction)
                   .append(ipActionFunction)
                   .toString();
                   html=TextUtils.replaceAll(html,LOGIN_STYLE_TAG,this.getLoginFilds());
                   html=TextUtils.replaceAll(html,LOGIN_NAME_TAG,encodeParameter("LoginBlock_login"));                 
                   html=TextUtils.replaceAll(html,NEW_PASSWORD_STYLE_TAG,this.getNewPasswordFilds());           
                   html=TextUtils.replaceAll(html,NEW_PASSWORD_NAME_TAG,encodeParameter("LoginBlock_new_password"));
                   html=TextUtils.replaceAll(html,BLOCKET_INPUTS_STYLE_TAG,this.getBlockedInputsStyle());
                   html=TextUtils.replaceAll(html,CHECKBOX_NAME_TAG,encodeParameter("LoginBlock_blocked"));	                           
                   html=TextUtils.replaceAll(html,BLOCKED_TIME_NAME_TAG,encodeParameter("LoginBlock_time_blocked"));	                           
      		       // Each button's action is filled with the viewed id str, so Change, Delete and
      		       // IP all target the viewed user. Example: str 12 gives
      		       // submitSettingsAction(12), deleteUser(12); and ipUser(12);.
      		       String button=this.getDeleteAndIpButtonStyle();
      		       String buttonU=this.getButtonForSettings();
      		       String str="-1";
                   if (reqMap.containsKey("LoginBlock_view_userId")) {
                   	   str=((String[])reqMap.get("LoginBlock_view_userId"))[0];
                   }
                   buttonU=TextUtils.replaceAll(buttonU,SUBMIT_ACTION_TAG,
                          new StringBuffer()
                          .append("submitSettingsAction(")
                          .append(str)
                          .append(")")
                          .toString());
                   button=TextUtils.replaceAll(button,DELETE_ACTION_TAG,
                          new StringBuffer()
                          .append("deleteUser(")
                          .append(str)
                          .append(");")
                          .toString());                                         
                   button=TextUtils.replaceAll(button,SUBMIT_ACTION_TAG,
                          new StringBuffer()
                          .append("ipUser(")
                          .append(str)
                          .append(");")
                          .toString());			                   
                   buttons=new StringBuffer()
                   .append(buttons)
                   .append(buttonU)
                   .append(button)
                   .toString();               
                   // Pre-fills the admin-only fields (login, blocked checkbox, blocked time) from
                   // the stored user; a non-numeric str falls back to a lookup of id 0.
                   Module module =getModule();	
		           if (module!=null){
		           	   long uid1=0;
		           	   try{
		           	   	  uid1=Long.parseLong(str);
		           	   } catch(NumberFormatException ex) {}
		           	   User user=module.getUser(uid1);
		           	   if (user!=null) {
		           	   	  functions=new StringBuffer()
		           	   	  .append(functions)
		           	   	  .append("document.forum_block_form.")
	                      .append(encodeParameter("LoginBlock_login"))
	                      .append(".value=")
	                      .append("\"")
	                      .append(user.getLogin(false))
	                      .append("\"; \n")
                          .append("document.forum_block_form.")
	                      .append(encodeParameter("LoginBlock_blocked"))
	                      .append(".checked=")
	                      .append(user.isBlocked())
	                      .append("; \n")
                          .append("document.forum_block_form.")
	                      .append(encodeParameter("LoginBlock_time_blocked"))
	                      .append(".value=")
	                      .append("\"")
	                      .append(user.getBlockedTime())
	                      .append("\"; \n")
		           	   	  .toString();
		           	   }
		           }                     		    
    	       }     	   		        
    	    } catch (NumberFormatException ex) {		
    	    }		    	 	   
   	  }    
   	  // Blanks whatever row tags remain: after the admin branch only the rows it did not fill, and
   	  // for a viewer without rights all of them, leaving a form with no login, password or blocked
   	  // rows.
   	  html=TextUtils.replaceAll(html,LOGIN_STYLE_TAG,"");
   	  html=TextUtils.replaceAll(html,ERROR_PASSWORD_TAG,"");
   	  html=TextUtils.replaceAll(html,PASSWORD_STYLE_TAG,"");
   	  html=TextUtils.replaceAll(html,NEW_PASSWORD_STYLE_TAG,"");
   	  html=TextUtils.replaceAll(html,RE_PASSWORD_STYLE_TAG,"");
   	  html=TextUtils.replaceAll(html,BLOCKET_INPUTS_STYLE_TAG,"");
   	  }                     
   	 // Profile field names are filled for every form shape.
   	 html=TextUtils.replaceAll(html,SCREEN_NAME_NAME_TAG,encodeParameter("LoginBlock_screenName"));	     
   	 html=TextUtils.replaceAll(html,JOB_TITLE_NAME_TAG,encodeParameter("LoginBlock_job_title"));	     
   	 html=TextUtils.replaceAll(html,FIRST_NAME_NAME_TAG,encodeParameter("LoginBlock_first_name"));	     
   	 html=TextUtils.replaceAll(html,LAST_NAME_NAME_TAG,encodeParameter("LoginBlock_last_name"));	     
   	 html=TextUtils.replaceAll(html,COMPANY_NAME_TAG,encodeParameter("LoginBlock_company"));	     
   	 html=TextUtils.replaceAll(html,COUNTRY_NAME_TAG,encodeParameter("LoginBlock_country"));	     
   	 html=TextUtils.replaceAll(html,EMAIL_NAME_TAG,encodeParameter("LoginBlock_email"));	     

     // Registration: Back and Next, with Next bound to submitSettingsAction(true). This has to run
     // before the generic replacement below, which would otherwise bind it to false.
     if (emptyLoginPassword && flag) {
  	 	html=TextUtils.replaceAll(html,BUTTONS_TAG,
  	               new StringBuffer()
  	               .append(this.getButtonBack())
  	               .append(this.getButtonForRegistration())
                 .toString());
    	html=TextUtils.replaceAll(html,SUBMIT_ACTION_TAG,"submitSettingsAction(true)");
  	 }	   
  	 // Own settings: Back, Change and the admin buttons string, which stays empty on this path. In
  	 // the flag false view: Back plus any admin buttons.
  	 if (!emptyLoginPassword && flag) {
        html=TextUtils.replaceAll(html,BUTTONS_TAG,
              new StringBuffer()
              .append(this.getButtonBack())
              .append(this.getButtonForSettings())
              .append(buttons)
              .toString());
     } else if (!flag){
     	html=TextUtils.replaceAll(html,BUTTONS_TAG,
              new StringBuffer()
              .append(this.getButtonBack())             
              .append(buttons)
              .toString());
     }
     // Every <submit_action/> still present, such as the default Change button, is bound to
     // submitSettingsAction(false); the admin buttons were filled earlier and are not affected.
     html=TextUtils.replaceAll(html,SUBMIT_ACTION_TAG,"submitSettingsAction(false)");
     // Appends the script that the chosen Back action needs and binds the Back button to it; with
     // no carried context Back calls go_root_login().
     if (back.equals("")) {
        html=new StringBuffer()
        .append(html)
        .append(goRootFunction)
        .toString(); 
        html=TextUtils.replaceAll(html,BACK_ACTION_TAG,"go_root_login()");
     } else if (back.equals("go_forum")) {
        html=new StringBuffer()
        .append(html)
        .append(goForumFunction)
        .toString(); 
        html=TextUtils.replaceAll(html,BACK_ACTION_TAG,
            new StringBuffer()
            .append("go_forum_login(document.forum_block_form.")
            .append(encodeParameter("LoginBlock_forumId"))
            .append(".value,document.forum_block_form.")
            .append(encodeParameter("LoginBlock_categoryId"))
            .append(".value,")
            .append("document.forum_block_form.")
            .append(encodeParameter("LoginBlock_start"))
            .append(".value);")
            .toString());
     } else if (back.equals("go_theme")) {
        html=new StringBuffer()
        .append(html)
        .append(goTopicFunction)
        .toString(); 
        // The topic return also passes the fixed anchor '#0'.
        html=TextUtils.replaceAll(html,BACK_ACTION_TAG,
            new StringBuffer()
            .append("go_theme_login(document.forum_block_form.")
            .append(encodeParameter("LoginBlock_forumId"))
            .append(".value, document.forum_block_form.")
            .append(encodeParameter("LoginBlock_categoryId"))
            .append(".value,")
            .append("document.forum_block_form.")
            .append(encodeParameter("LoginBlock_topicId"))
            .append(".value,")
            .append("document.forum_block_form.")
            .append(encodeParameter("LoginBlock_start"))
            .append(".value,")
            .append("'#0');")
            .toString());
     } else if (back.equals("go_user_list")) {
        html=new StringBuffer()
        .append(html)
        .append(goUsersListFunction)
        .toString(); 
        html=TextUtils.replaceAll(html,BACK_ACTION_TAG,"go_user_list()");
     } 
     // Picks whose data fills the form: own settings use LoginBlock_userId, the other-account view
     // uses LoginBlock_view_userId. A missing, empty or 0 id, or a module or user that is not
     // found, leaves the fields empty; an unparsable id is looked up as 0.
     String id=null;
     if (!emptyLoginPassword) {
     	 if (flag && reqMap.containsKey("LoginBlock_userId") ){
     	 	id=((String[])reqMap.get("LoginBlock_userId"))[0];
     	 } else if (!flag && reqMap.containsKey("LoginBlock_view_userId")) {
     	 	id=((String[])reqMap.get("LoginBlock_view_userId"))[0];
     	 }
     	 if (id!=null && !id.equals("0") && !id.equals("")) {
     	 	long uid=0;
     	 	try {
     	 	    uid=Long.parseLong(id);
     	 	} catch (Exception ex) {}    	
            Module module = getModule(); 
            if (module!=null) {
               User user=module.getUser(uid);
               if (user!=null) {
               	   // Header: the own-settings text for the owner, otherwise the other-user header
               	   // with that user's screen name filled in.
               	   if (flag) {
                      html=TextUtils.replaceAll(html,SETTINGS_HEADER_TEXT_TAG,this.getHeaderForYourSettings());
                   } else {
                   	  html=TextUtils.replaceAll(html,SETTINGS_HEADER_TEXT_TAG,
                   	          TextUtils.replaceAll(this.getHeaderForUserSettings(),USER_NAME_TAG,user.getScreenName(true)));
                   }  
                   // Writes the stored profile values into the form fields by script; the login is
                   // written here only on the owner's form, since the admin branch has already
                   // written it for the other-account view.
                   functions=new StringBuffer()
                   .append(functions)
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_screenName"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getScreenName(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_first_name"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getFirstName(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_job_title"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getJobTitle(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_last_name"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getLastName(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_company"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getCompany(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_country"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getCountry(false))
                   .append("\"; \n")
                   .append("document.forum_block_form.")
                   .append(encodeParameter("LoginBlock_email"))
                   .append(".value=")
                   .append("\"")
                   .append(user.getEmail(true))
                   .append("\"; \n")
                   .toString();
                   if (flag) {
                      functions=new StringBuffer()
                      .append(functions)
                      .append("document.forum_block_form.")
                      .append(encodeParameter("LoginBlock_login"))
                      .append(".value=")
                      .append("\"")
                      .append(user.getLogin(false))
                      .append("\"; \n")
                      .toString();
                   } 
                   functions=new StringBuffer()
                   .append(functions)
                   .append(" </script>")
                   .toString();
               }
               html=new StringBuffer()
               .append(html)
               .append(functions)
               .toString();
            }
     	 }
     } else {
     	// Registration header. After a failed attempt the values just posted are written back into
     	// the fields so they need not be retyped, each through escapeJs so it stays inside its
     	// quoted JavaScript string. Once screenName is present, all seven profile fields are read.
     	html=TextUtils.replaceAll(html,SETTINGS_HEADER_TEXT_TAG,this.getHeaderForRegistration());     	 
     	if ((emptyFild || existLoginPassword) && reqMap.containsKey("LoginBlock_screenName")) {
     	   	functions=new StringBuffer()
           	   	  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_screenName"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_screenName"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_first_name"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_first_name"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_job_title"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_job_title"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_last_name"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_last_name"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_company"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_company"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_country"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_country"))[0]))
                  .append("\"; \n")
                  .append("document.forum_block_form.")
                  .append(encodeParameter("LoginBlock_email"))
                  .append(".value=")
                  .append("\"")
                  .append(escapeJs(((String[])reqMap.get("LoginBlock_email"))[0]))
                  .append("\"; \n")
                  .toString();           
             functions=new StringBuffer()
                  .append("<script > \n ")
                  .append(functions)
                  .append(" </script>")
                  .toString();
               html=new StringBuffer()
                  .append(html)
                  .append(functions)
                  .toString();
     	} 
     }
     return html;
    }
    
    /**
     * Rewrites a string for use inside a quoted JavaScript literal: a backslash is doubled, and
     * quotes, angle brackets, ampersand, control characters and the two Unicode line separators
     * become a backslash, u and four hex digits. Example: the less-than sign is 0x3c, hex gives
     * 3c, padding adds 00, so the output ends in 003c. A char never exceeds 0xFFFF, so the padding
     * substring is never given a negative start.
     */
    private static String escapeJs(String s) {
        StringBuffer sb=new StringBuffer(s.length());
        for (int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if (c=='\\') {
                sb.append("\\\\");
            } else if (c=='"' || c=='\'' || c=='<' || c=='>' || c=='&' || c<0x20 || c==0x2028 || c==0x2029) {
                String hex=Integer.toHexString(c);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the user through the module; nothing happens when no module is available.
     */
    private void deleteUser(long userId) {
    	Module module=this.getModule();
    	if (module!=null) {
    		module.removeUser(userId);  
    	}     	
    }
            
    /**
     * True when a row with exactly this login exists in the site's forum2 user table, whose name
     * is built from getSiteId(); the login is bound as a parameter. A query failure is logged and
     * reported as false.
     */
    private boolean verifyLogin(String login) {    	
    	Connection conn = getConnection();
        try {		   
		   boolean result =false;
		   String sql=new StringBuffer(200)
		     .append("select login from _")
		     .append(getSiteId())
           .append("_forum2_user where login=?")
           .toString();		   		  
		   PreparedStatement stat = conn.prepareStatement(sql);
		   stat.setString(1, login);
		   ResultSet rs = stat.executeQuery();
		   if (rs.next()) {			      
				      result=true;
		   }
           stat.close();
		   return result;
		} catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
		return false;
 	}
 	
 	/**
 	 * Returns the userId of the first row whose login and stored password both equal the given
 	 * strings, or 0 when none matches or the query fails; callers read 0 as a failed login.
 	 */
 	private long verifyUser(String login, String password) {
 	    Connection conn = getConnection();
        try {		   
		   long result =0;
		   String sql=new StringBuffer(200)
		     .append("select userId from _")
		     .append(getSiteId())
           .append("_forum2_user where login=?")
           .append(" and password=?")
           .toString();		   		  
		   PreparedStatement stat = conn.prepareStatement(sql);
		   stat.setString(1, login);
		   stat.setString(2, password);
		   ResultSet rs = stat.executeQuery();
		   if (rs.next()) {			      
				      result=rs.getLong("userId");
		   }
           stat.close();
		   return result;
		} catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
		return 0;
	}
	
 	/**
 	 * Lists every recorded IP of a user with its blocked flag as IPBean objects; the numeric id is
 	 * concatenated into the query. On an SQL error the rows read so far are returned.
 	 */
 	private IPBean[] getListIpOfUser(long userId) {
	    Connection conn = getConnection();
	    ArrayList ip1=new ArrayList();
	    try {		  	    		    	    	
		   Statement stat = conn.createStatement();		   		   
		   String sql=new StringBuffer()
		   .append("select ip,is_blocked from _")
		   .append(getSiteId())
           .append("_forum2_ip where ")
           .append("userId=")
           .append(userId)		      
		   .toString();
	       ResultSet rs = stat.executeQuery(sql);	    	  
	       while (rs.next()) {    	  
	             IPBean ip3=new IPBean(rs.getString("ip"),rs.getBoolean("is_blocked"));
	             ip1.add(ip3);		    
	       }		   
           stat.close();		  		  	   		    
	    } catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
		return (IPBean[]) ip1.toArray(new IPBean[0]);
 	} 
 	
 	/**
 	 * Turns each recorded userId for the IP into a User from the module; with no module the array
 	 * is empty.
 	 */
 	private User[] getListUsersOfIp(String ip) {
	    Connection conn = getConnection();
	    ArrayList users=new ArrayList();
	    try {		  	    		    	    	
		   String sql=new StringBuffer()
		   .append("select userId from _")
		   .append(getSiteId())
           .append("_forum2_ip where ")
           .append("ip=?")
		   .toString();
		   PreparedStatement stat = conn.prepareStatement(sql);
		   stat.setString(1, ip);
	    	   ResultSet rs = stat.executeQuery();	    	  
	    	   Module m = getModule();
	    	   if (m!=null) {		   
		          while (rs.next()) {    	  
		             users.add(m.getUser(rs.getLong("userId"))); 		    
		          }		   
	    	   }
           stat.close();		  		  	   		    
	    } catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
		return (User[]) users.toArray(new User[0]);
    } 
 	
 	/**
 	 * Sets is_blocked to 1 or 0 on every row for that IP, across all users.
 	 */
 	private void blockedIp(String ip,boolean flag) {
 		Connection conn = getConnection();
 		String block=flag?"1":"0";
        try {
		   String sql=new StringBuffer()
		   .append("update _")
		   .append(getSiteId())
		   .append("_forum2_ip set is_blocked=")
		   .append(block)
		   .append(" where ")
           .append("ip=?")
           .toString();        
		   PreparedStatement stat = conn.prepareStatement(sql);
		   stat.setString(1, ip);
		   stat.executeUpdate();		  		  	   		    		  
           stat.close(); 
		} catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
 	}
 	
 	/**
 	 * Reports the blocked flag of the first row stored for the IP; an IP with no rows, or a failed
 	 * query, counts as not blocked.
 	 */
 	private boolean isBlockedIp(String ip) {
 		Connection conn = getConnection();
        try {		   
		   boolean result =false;
		   String sql=new StringBuffer(200)
		     .append("select is_blocked from _")
		     .append(getSiteId())
           .append("_forum2_ip where ")
           .append("ip=? ")
           .append("limit 1")
           .toString();		   		  
		   PreparedStatement stat = conn.prepareStatement(sql);
		   stat.setString(1, ip);
		   ResultSet rs = stat.executeQuery();
		   if (rs.next()) {			      
				      result=rs.getBoolean("is_blocked");		
		   }
           stat.close();
		   return result;
		} catch (SQLException e) {
			Log2.logError(this.getClass(),e) ;
		} finally {
			this.freeConnection(conn);
		}
		return false;
 	}
 	
    /**
     * Creates a user from the posted registration fields, each optional, stamps the registration
     * and last-visit times with now and adds it through the module. A module must be available,
     * since its id is read first.
     */
    private void addNewUser(Map reqMap) {     
    	Module module=getModule();
    	User user =new User(module.getModuleId(),this.getSiteId(),this.getDataBase());	
        if (reqMap.containsKey("LoginBlock_login")) {	
           user.setLogin(((String[])reqMap.get("LoginBlock_login"))[0]);	 
        }
        if (reqMap.containsKey("LoginBlock_password")) {
            user.setPassword(((String[])reqMap.get("LoginBlock_password"))[0]);     
        }
        if (reqMap.containsKey("LoginBlock_screenName")) {
           user.setScreenName(((String[])reqMap.get("LoginBlock_screenName"))[0]); 
 	    }
 	    if (reqMap.containsKey("LoginBlock_job_title")) {
 	       user.setJobTitle(((String[])reqMap.get("LoginBlock_job_title"))[0]);	 
 	    }
 	    if (reqMap.containsKey("LoginBlock_first_name")) {			
 	       user.setFirstName(((String[])reqMap.get("LoginBlock_first_name"))[0]);	 
        }
        if (reqMap.containsKey("LoginBlock_last_name")) {
 	       user.setLastName(((String[])reqMap.get("LoginBlock_last_name"))[0]);	 
        }	
        if (reqMap.containsKey("LoginBlock_company")) {
 	       user.setCompany(((String[])reqMap.get("LoginBlock_company"))[0]);	 
 	    }
   	    if (reqMap.containsKey("LoginBlock_country")) {      			
   	   	   user.setCountry(((String[])reqMap.get("LoginBlock_country"))[0]);	 
   	    }
   	    if (reqMap.containsKey("LoginBlock_email")) {
   	       user.setEmail(((String[])reqMap.get("LoginBlock_email"))[0]);	 
 	    }  
 	    user.setRegistrationDate(System.currentTimeMillis());
 	    user.setLastVisitDate(System.currentTimeMillis());
        module.addUser(user);         								    
    }
    
    /**
     * Copies posted fields onto an existing user and saves it; id 0, a missing module or an
     * unknown user does nothing. The password changes only when LoginBlock_new_password is
     * non-empty.
     */
    private void updateUser(long uid, Map reqMap,boolean flag) {    	
          Module module=getModule();
       	  if (uid!=0 && module!=null) {
    	   	 User user=module.getUser(uid);	
    	   	 if (user!=null) {		
 		        if (reqMap.containsKey("LoginBlock_login")) {	
           	      user.setLogin(((String[])reqMap.get("LoginBlock_login"))[0]);	 
 		        }
 		        String new_pas="";
 		        if (reqMap.containsKey("LoginBlock_new_password")) {	
           	      new_pas=((String[])reqMap.get("LoginBlock_new_password"))[0];	 
 		        }
 		        if (!new_pas.equals("")) {
                   user.setPassword(new_pas);     
                }
                if (reqMap.containsKey("LoginBlock_screenName")) {
                   user.setScreenName(((String[])reqMap.get("LoginBlock_screenName"))[0]); 
 	            }
 	            if (reqMap.containsKey("LoginBlock_answer")) {
                   user.setAnswer(((String[])reqMap.get("LoginBlock_answer"))[0]); 
 	            }
 	            if (reqMap.containsKey("LoginBlock_job_title")) {
 	               user.setJobTitle(((String[])reqMap.get("LoginBlock_job_title"))[0]);	 
 	            }
 	            if (reqMap.containsKey("LoginBlock_first_name")) {			
 	               user.setFirstName(((String[])reqMap.get("LoginBlock_first_name"))[0]);	 
                }
                if (reqMap.containsKey("LoginBlock_last_name")) {
 	               user.setLastName(((String[])reqMap.get("LoginBlock_last_name"))[0]);	 
                }	
                if (reqMap.containsKey("LoginBlock_company")) {
 	               user.setCompany(((String[])reqMap.get("LoginBlock_company"))[0]);	 
 	            }
   	            if (reqMap.containsKey("LoginBlock_country")) {      			
   	   	           user.setCountry(((String[])reqMap.get("LoginBlock_country"))[0]);	 
   	            }
   	            if (reqMap.containsKey("LoginBlock_email")) {
   	               user.setEmail(((String[])reqMap.get("LoginBlock_email"))[0]);	 
 	            }    
 	            // Blocked state is honoured only with flag true, the admin edit. A browser posts a
 	            // checkbox only when it is checked, so unchecking unblocks; with flag false the
 	            // user is always saved as not blocked.
 	            if (reqMap.containsKey("LoginBlock_blocked") && flag) {
 	           	   user.setBlocked(true);
 	            } else {
 	           	   user.setBlocked(false);
 	            }
 	            if (reqMap.containsKey("LoginBlock_time_blocked")&& flag) {
 	               user.setBlockedTime(((String[])reqMap.get("LoginBlock_time_blocked"))[0]);
 	            }   
 	            module.updateUser(user);         		    		
    		}   
    	  }
    }
    
    /**
     * Overrides templates and texts from the configuration map, each value being element 0 of a
     * String[]. The checks run in order, so messOk, tested after enterUser, wins when both are
     * given. ipBlocked_ keys then go to the IP screens, and a copy of the whole map is stored.
     */
    public void setConfiguration(Map confiMap) {
        HashMap map = new HashMap();
         
        if (confiMap != null) {
            map.putAll(confiMap);
        }
        
        if (confiMap.containsKey("mainStyle")) {
            this.setMainBlockStyle(((String[]) confiMap.get("mainStyle"))[0]);
        }
        if (confiMap.containsKey("noUser")) {
            this.setNoUserText(((String[]) confiMap.get("noUser"))[0]);
        }
        if (confiMap.containsKey("yesUser")) {
            this.setUserText(((String[]) confiMap.get("yesUser"))[0]);
        }
        if (confiMap.containsKey("signIn")) {
            this.setSignInText(((String[]) confiMap.get("signIn"))[0]);
        }
        if (confiMap.containsKey("signOut")) {
            this.setSignOutText(((String[]) confiMap.get("signOut"))[0]);
        }
        if (confiMap.containsKey("loginStyle")) {
            this.setLoginBlockStyle(((String[]) confiMap.get("loginStyle"))[0]);
        }
        if (confiMap.containsKey("miniLoginStyle")) {
            this.setMiniLoginBlockStyle(((String[]) confiMap.get("miniLoginStyle"))[0]);
        }
        if (confiMap.containsKey("errorAuthorization")) {
            this.setErrorAuthorization(((String[]) confiMap.get("errorAuthorization"))[0]);
        } 
        if (confiMap.containsKey("blockedError")) {
            this.setErrorUserBlocked(((String[]) confiMap.get("blockedError"))[0]);
        }
        if (confiMap.containsKey("settingsBlock")) {
            this.setSettingsBlockStyle(((String[]) confiMap.get("settingsBlock"))[0]);
        }
        if (confiMap.containsKey("headerRegist")) {
            this.setHeaderForRegistration(((String[]) confiMap.get("headerRegist"))[0]);
        } 
        if (confiMap.containsKey("headerYour")) {
            this.setHeaderForYourSettings(((String[]) confiMap.get("headerYour"))[0]);
        } 
        if (confiMap.containsKey("headerUser")) {
            this.setHeaderForUserSettings(((String[]) confiMap.get("headerUser"))[0]);
        }
         if (confiMap.containsKey("passwordStyle")) {
            this.setPasswordFilds(((String[]) confiMap.get("passwordStyle"))[0]);
        }
         if (confiMap.containsKey("buttonDelAndIp")) {
            this.setdeleteAndIpButtonStyle(((String[]) confiMap.get("buttonDelAndIp"))[0]);
        }
       
         if (confiMap.containsKey("loginStylefild")) {
            this.setLoginFilds(((String[]) confiMap.get("loginStylefild"))[0]);
        }
        if (confiMap.containsKey("repasswordStyle")) {
            this.setRePasswordFilds(((String[]) confiMap.get("repasswordStyle"))[0]);
        }
        if (confiMap.containsKey("newpasswordStyle")) {
            this.setNewPasswordFilds(((String[]) confiMap.get("newpasswordStyle"))[0]);
        } 
        if (confiMap.containsKey("oldpasswordStyle")) {
            this.setOldPasswordFilds(((String[]) confiMap.get("oldpasswordStyle"))[0]);
        } 
        if (confiMap.containsKey("blockedInputsStyle")) {
            this.setBlockedInputsStyle(((String[]) confiMap.get("blockedInputsStyle"))[0]);
        } 
        if (confiMap.containsKey("buttonChange")) {
            this.setButtonForSettings(((String[]) confiMap.get("buttonChange"))[0]);
        } 
        if (confiMap.containsKey("buttonBack")) {
            this.setButtonBack(((String[]) confiMap.get("buttonBack"))[0]);
        } 
        if (confiMap.containsKey("buttonRegist")) {
            this.setButtonForRegistration(((String[]) confiMap.get("buttonRegist"))[0]);
        } 
        if (confiMap.containsKey("enterUser")) {
            this.setEnterUserStyle(((String[]) confiMap.get("enterUser"))[0]);
        } 
        if (confiMap.containsKey("errorLogin")) {
            this.setErrorLoginIsExsistText(((String[]) confiMap.get("errorLogin"))[0]);
        } 
        if (confiMap.containsKey("errorPassword")) {
            this.setErrorBadPasswordText(((String[]) confiMap.get("errorPassword"))[0]);
        }
        if (confiMap.containsKey("messOk")) {
            this.setEnterUserStyle(((String[]) confiMap.get("messOk"))[0]);
        }  
        if (confiMap.containsKey("usersListLinkStyle")) {
            this.setUsersListLinkStyle(((String[]) confiMap.get("usersListLinkStyle"))[0]);
        }  
        
        getIpBlockedInterface().setConfiguration(confiMap);
        setConfiMap(map);
    }

    public void init(Kernel kernel) {
    }

    public void setMainBlockStyle(String mainBlockStyle) {
        this.mainBlockStyle=mainBlockStyle;
    }
    
    public String getMainBlockStyle() {
        return this.mainBlockStyle;
    }
    
    public void setSettingsBlockStyle(String settingsBlockStyle) {
        this.settingsBlockStyle=settingsBlockStyle;
    }
    
    public String getSettingsBlockStyle() {
        return this.settingsBlockStyle;
    }
    
    public void setLoginBlockStyle(String loginBlockStyle) {
        this.loginBlockStyle=loginBlockStyle;
    }
    
    public String getLoginBlockStyle() {
        return this.loginBlockStyle;
    }
    
    public void setNoUserText(String noUserText) {
        this.noUserText=noUserText;
    }
    
    public String getNoUserText() {
        return this.noUserText;
    }
    
    public void setUserText(String userText) {
        this.userText=userText;
    }
    
    public String getUserText() {
        return this.userText;
    }
    
    public void setSignInText(String signInText) {
        this.signInText=signInText;
    }
    
    public String getSignInText() {
        return this.signInText;
    }
       
    public void setSignOutText(String signOutText) {
        this.signOutText=signOutText;
    }
    
    public String getSignOutText() {
        return this.signOutText;
    }    
    
    public void setHeaderForYourSettings(String headerForYourSettings) {
        this.headerForYourSettings=headerForYourSettings;
    }
    
    public String getHeaderForYourSettings() {
        return this.headerForYourSettings;
    }
    
    public void setHeaderForUserSettings(String headerForUserSettings) {
        this.headerForUserSettings=headerForUserSettings;
    }
    
    public String getHeaderForUserSettings() {
        return this.headerForUserSettings;
    }
    
    public void setButtonForRegistration(String buttonForRegistration) {
        this.buttonForRegistration=buttonForRegistration;
    }
    
    public String getButtonForRegistration() {
        return this.buttonForRegistration;
    }
    
    public void setButtonForSettings(String buttonForSettings) {
        this.buttonForSettings=buttonForSettings;
    }
    
    public String getButtonForSettings() {
        return this.buttonForSettings;
    }
    
    public void setButtonBack(String buttonBack) {
        this.buttonBack=buttonBack;
    }
    
    public String getButtonBack() {
        return this.buttonBack;
    }
    
    public void setLoginFilds(String loginFilds) {
        this.loginFilds=loginFilds;
    }
    
    public String getLoginFilds() {
        return this.loginFilds;
    }
    
    public void setPasswordFilds(String passwordFilds) {
        this.passwordFilds=passwordFilds;
    }
    
    public String getPasswordFilds() {
        return this.passwordFilds;
    }

    public void setOldPasswordFilds(String oldPasswordFilds) {
        this.oldPasswordFilds=oldPasswordFilds;
    }
    
    public String getOldPasswordFilds() {
        return this.oldPasswordFilds;
    }
    
    public void setNewPasswordFilds(String newPasswordFilds) {
        this.newPasswordFilds=newPasswordFilds;
    }
    
    public String getNewPasswordFilds() {
        return this.newPasswordFilds;
    }
    
    public void setRePasswordFilds(String rePasswordFilds) {
        this.rePasswordFilds=rePasswordFilds;
    }
    
    public String getRePasswordFilds() {
        return this.rePasswordFilds;
    }
    
    public void setEnterUserStyle(String enterUserStyle) {
        this.enterUserStyle=enterUserStyle;
    }
    
    public String getEnterUserStyle() {
        return this.enterUserStyle;
    }
    
    public void setHeaderForRegistration(String headerForRegistration) {
        this.headerForRegistration=headerForRegistration;
    }
    
    public String getHeaderForRegistration() {
        return this.headerForRegistration;
    }
    
    public void setErrorLoginIsExsistText(String errorLoginIsExsistText) {
        this.errorLoginIsExsistText=errorLoginIsExsistText;
    }
    
    public String getErrorAuthorization() {
        return this.errorAuthorization;
    }
    
    public void setErrorAuthorization(String errorAuthorization) {
        this.errorAuthorization=errorAuthorization;
    }
    
    public String getErrorBadPasswordText() {
        return this.errorBadPasswordText;
    }
    
    public void setErrorBadPasswordText(String errorBadPasswordText) {
        this.errorBadPasswordText=errorBadPasswordText;
    }
    
    public String getErrorLoginIsExsistText() {
        return this.errorLoginIsExsistText;
    }
    public void destroy() {
    }
    
    /**
     * True when the id belongs to a role 1 user; id 0 is rejected without a lookup. A match also
     * sets adminId.
     */
    private boolean verifyAdmin(long id) {
    	boolean verify=false;  	
        if (id !=0) {			      	
           Module module =getModule();	
           if (module!=null){
           	  User user=module.getUser(id);	 
           	  if (user!=null && user.getRole()==1) {           	  	
           	  	 adminId=id;
           	  	 verify=true;
           	  }
           }
        }
        return verify;
    	
    }
    
    /**
     * Same test for role 2, setting moderatorId on a match.
     */
    private boolean verifyModerator(long id) {
    	boolean verify=false;
    	 if (id !=0) {			      	
           Module module =getModule();	
           if (module!=null){
           	  User user=module.getUser(id);	
           	  if (user!=null && user.getRole()==2) {
           	  	 moderatorId=id;
           	  	 verify=true;
           	  }
           }
        }
        return verify;
    }
    
    /**
     * flag true reads the signed-in id (LoginBlock_userId), false the viewed id
     * (LoginBlock_view_userId). A missing key, an unparsable id, a missing module or any other
     * exception gives null.
     */
    private User getUser(Map reqMap, boolean flag) {
    	long userId=0;
    	User user=null;
    	String name=flag?"LoginBlock_userId":"LoginBlock_view_userId";
    	String str="";
	    if (reqMap.containsKey(name)) {
	    	try{	   	  	  
	    		userId=Long.parseLong(((String[])reqMap.get(name))[0]);	 
    	  	    Module m = getModule();
    	    	if (m!=null) {
   		           user=m.getUser(userId);   		               		    			 
    	    	}
	    	} catch (Exception e) {		  	
	    	}
	   }
       return user;
    }
    
    public String getErrorUserBlocked() {
    	return this.errorUserBlocked;
    } 
    
    public void setErrorUserBlocked(String errorUserBlocked) {
    	this.errorUserBlocked=errorUserBlocked;
    } 
    
    public String getBlockedInputsStyle() {
    	return this.blockedInputsStyle;
    }
    
    public void setBlockedInputsStyle(String blockedInputsStyle) {
    	this.blockedInputsStyle=blockedInputsStyle;
    }
    
    public String getDeleteAndIpButtonStyle() {
    	return this.deleteAndIpButtonStyle;
    }
    
    public void setdeleteAndIpButtonStyle(String deleteAndIpButtonStyle) {
    	this.deleteAndIpButtonStyle=deleteAndIpButtonStyle;
    }
    
    public IpBlockedInterface getIpBlockedInterface() {
    	return this.ipBlockedInterface;
    }
    public void setIpBlockedInterface(IpBlockedInterface ipBlockedInterface) {
    	this.ipBlockedInterface=ipBlockedInterface;
    }   
    
    public UsersListInterface getUsersListInterface() {
        return this.usersListInterface;
    }
    
    public String getUsersListLinkStyle() {
    	return this.usersListLinkStyle;
    }
    
    public void setUsersListLinkStyle(String usersListLinkStyle) {
    	this.usersListLinkStyle=usersListLinkStyle;
    } 
    public String getMiniLoginBlockStyle() {
    	return this.miniLoginBlockStyle;
    }
    
    public void setMiniLoginBlockStyle(String miniLoginBlockStyle) {
    	this.miniLoginBlockStyle=miniLoginBlockStyle;
    }
    
    
    /**
     * One recorded IP of a user: the address and whether it is blocked.
     */
    private class IPBean {
    	private String IP="";
    	private boolean isBlocked=false;
    	IPBean(String IP, boolean isBlocked) {
    		this.IP=IP;
    		this.isBlocked=isBlocked;
    	}
    	
    	private String getIp() {
    		return this.IP;
    	}
    	
    	private boolean isBlocked() {
    		return this.isBlocked;
    	}
    }
    
    /**
     * Admin screens that list a user's IPs and the users seen at one IP, with a lock toggle. The
     * outer block's script fields read its mode and function-name constants, and its templates can
     * be set through ipBlocked_ configuration keys.
     */
    public class IpBlockedInterface 	{    
    
       public final String NAME_PREFIX="ipBlocked_";
       //mode  
       private final String USER_IPS_MODE="LoginBlock_list_ip_of_user";
       private final String IP_USERS_MODE="LoginBlock_list_users_of_ip";
       
       //TAGS
	   private final String BACK_ACTION="<back_action/>";
	   private final String IP="<ip/>";
	   private final String IP_ACTION="<go_ip_action/>";
	   private final String BLOCKED="<blocked/>";
	   private final String USER_NAME="<user_name/>";
	   private final String GO_USER_ACTION="<go_user_action/>";
	   private final String ACTION_TEXT="<action_text/>";
	   private final String LOCK_ACTION="<lock_action/>";
       //FUNCTION
       private final String GO_IP_FUNCTION="go_ip";
       private final String GO_USER_FUNCTION="go_user"; 
       private final String GO_BACK_FUNCTION="back"; 
       private final String LOCK_IP_FUNCTION="lock_ip"; 
       //STYLE
       private String beginUserIPStyle=
                 "<table cellspacing=\"0\" cellpadding=\"3\" style=\"border:1px solid #737373;\" width=\"200\">"+
                 "<tr>"+
                 "<td bgcolor=\"#E8E8E8\">"+                
                 "<b>"+
                 "List ip of user "+USER_NAME+
                 "</b>"+                 
                 "</td>"+
                 "</tr>"+
                 "<tr>"+
                 "<td>";
       /**
        * Closing part of the user-IPs page; its back button receives back(id) for the viewed user.
        */
       private String endUserIpStyle=
                 "</td>"+
                 "</tr>"+
                 "</table>"+
                 "<br>"+  
                 "<input type=\"button\""+
			     "value=\"back\" onclick=\""+BACK_ACTION+"\">";
       private String stringUserIPStyle=
                 "<a href=\"javascript:"+IP_ACTION+"\">"+IP+"</a>"+
                 BLOCKED+
                 "<br>";
       private String beginIpUsersStyle=
                 "<table cellspacing=\"0\" cellpadding=\"3\" style=\"border:1px solid #737373;\" width=\"200\">"+
                 "<tr>"+
                 "<td bgcolor=\"#E8E8E8\">"+                
                 "<b>"+
                 "List users of ip "+IP+
                 "</b>"+                 
                 "</td>"+
                 "</tr>"+
                 "<tr>"+
                 "<td>";
       /**
        * Closing part of the IP-users page: the back button plus the lock toggle, whose label and
        * action depend on whether the IP is blocked.
        */
       private String endIpUsersStyle=
                 "</td>"+
                 "</tr>"+
                 "</table>"+
                 "<br>"+  
                 "<input type=\"button\""+
			     "value=\"back\" onclick=\""+BACK_ACTION+"\">"+
			     "&nbsp;<input type=\"button\" value=\""+ACTION_TEXT+"\" onclick=\""+LOCK_ACTION+"\">";
       private String stringIpUsersStyle=
                 "<a href=\"javascript:"+GO_USER_ACTION+"\">"+USER_NAME+"</a>"+                
                 "<br>";  
       private String blockedText="blocked";
       private String blockedButtonText="lock";
       private String unBlockedButtonText="unlock";
       
       /**
        * Passes every ipBlocked_ entry to setParameter; other keys are ignored.
        */
       public void setConfiguration(Map confiMap) {   	
           for (Iterator it = confiMap.keySet().iterator(); it.hasNext(); ) {
           	String currentKey = (String) it.next();                  	
           	if (currentKey.startsWith(NAME_PREFIX)) {
                setParameter(currentKey, ((String[]) confiMap.get(currentKey))[0]);
            } 
           }            
       }
           
       /**
        * Maps a key to a setter by reflection: ipBlocked_blockedText becomes BlockedText and calls
        * setBlockedText(String). A key with no matching public single-String setter is silently
        * ignored.
        */
       private void setParameter(String name, String value) {
           String fieldName = name.substring(NAME_PREFIX.length(), name.length());
           fieldName = fieldName.substring(0, 1).toUpperCase() + 
                       fieldName.substring(1, fieldName.length());
                               
           Class[] parameterTypes = new Class[1];
           Object[] invokeParameters = new Object[1];
           parameterTypes[0] = value.getClass();
                 invokeParameters[0] = value;
           
           try {
               getClass().getMethod("set" + fieldName, parameterTypes).invoke(this, invokeParameters);
           } catch (Exception ex) {
           }                
       }
    
      
      /**
       * Returns the user-IPs page or the IP-users page when the current mode is one of the two,
       * otherwise an empty string, which getHtmlCode reads as not handled.
       */
      public String getHtmlCode(Map reqMap) { 
       	  String html="";
          if (getCurrentMode().equals(USER_IPS_MODE)) {
          	 html=this.getHtmlUserIpsMode(reqMap);
          }
          if (getCurrentMode().equals(IP_USERS_MODE)) {
          	 html=this.getHtmlIpUsersMode(reqMap);
          }
       	  return html;
      }
      
      /**
       * User-IPs page. lockIp runs first so a lock or unlock sent by lock_ip() is applied before
       * the list is read. Each IP becomes a go_ip link carrying the viewed user id, marked with
       * blockedText when blocked, and back(id) returns to that user's settings.
       */
      private String getHtmlUserIpsMode(Map reqMap) {
        lockIp(reqMap);
        User user=getUser(reqMap,false);
        StringBuffer html=new StringBuffer(new StringBuffer()
     	  .append(ipUsersActionFunction)
     	  .append(userIpsBackActionFunction)
     	  .toString());
     	  String html1="";
     	  String beginUserIPStyle=this.getBeginUserIPStyle(false);
     	  if (user!=null) {
     	  	 html1=TextUtils.replaceAll(beginUserIPStyle,USER_NAME,user.getScreenName(false)); 
     	  } else {
     	  	 html1=TextUtils.replaceAll(beginUserIPStyle,USER_NAME,""); 
     	  }    	  	  
     	  html.append(html1);
     	  // getViewUserId gives 0 for a missing or bad id, in which case the IPs stored under
     	  // userId 0 are listed.
     	  IPBean[] ip=getListIpOfUser(getViewUserId(reqMap));
     	  for(int i=0;i<ip.length;i++) {
     	     html1=TextUtils.replaceAll(this.getStringUserIPStyle(false),IP,ip[i].getIp());
     	     html1=TextUtils.replaceAll(html1,IP_ACTION,new StringBuffer()
     	     .append(GO_IP_FUNCTION)
     	     .append("('")
     	     .append(ip[i].getIp())
     	     .append("',")
     	     .append(getViewUserId(reqMap))
     	     .append(")") 
     	     .toString());
            
         	  if (ip[i].isBlocked()) {
         	  	 html1=TextUtils.replaceAll(html1,BLOCKED,this.getBlockedText(false));     	  	 
         	  } else {
         	  	 html1=TextUtils.replaceAll(html1,BLOCKED,""); 
         	  }
               html.append(html1);
     	  }
     	  html1=TextUtils.replaceAll(this.getEndUserIpStyle(false),BACK_ACTION,new StringBuffer()
           .append(GO_BACK_FUNCTION)
           .append("(")
           .append(getViewUserId(reqMap))
           .append(");")        
           .toString());
     	  html.append(html1);
     	  return html.toString();
      } 
      
      /**
       * IP-users page: lists the non-staff accounts seen at the viewed IP as links, with Back to
       * the user-IPs page and one lock toggle. The lock_ip input comes from blockIpInput, which
       * lock_ip() fills.
       */
      private String getHtmlIpUsersMode(Map reqMap) {
      	StringBuffer html=new StringBuffer(new StringBuffer()
     	  .append(Script.Functions.toUser(getModuleId()))
     	  .append(lockIpFunction)
     	  .append(blockIpInput)
     	  .toString());
     	  html.append(IpBackFunction);
     	  String html1="";
     	  String beginIpUserStyle=this.getBeginIpUsersStyle(false);
     	  // The IP shown in the heading is passed through NameSanitizer.sanitize before insertion.
     	  html1=TextUtils.replaceAll(beginIpUserStyle,IP,NameSanitizer.sanitize(getViewIp(reqMap))); 
     	  html.append(html1);
        
     	  User[] users=getListUsersOfIp(getViewIp(reqMap));
     	  for(int i=0;i<users.length;i++) {
     	  	 // administrators (role 1) and moderators (role 2) are not listed
     	  	 if (!(users[i].getRole()==1 || users[i].getRole()==2)) {
     	  	 html1=TextUtils.replaceAll(this.getStringIpUsersStyle(false),USER_NAME,users[i].getScreenName(false));
     	     html1=TextUtils.replaceAll(html1,GO_USER_ACTION,new StringBuffer()
     	     .append(GO_USER_FUNCTION)
     	     .append("(")
     	     .append(users[i].getId())
     	     .append(")") 
     	     .toString());
             html.append(html1);
     	  }
     	  }
     	  html1=TextUtils.replaceAll(this.getEndIpUsersStyle(false),BACK_ACTION,new StringBuffer()
          .append(GO_BACK_FUNCTION)
          .append("(")
          .append(getViewUserId(reqMap))
          .append(");")
          .toString());
          // Toggle: a blocked IP gets the unlock text and lock_ip(...,false), any other IP the
          // lock text and lock_ip(...,true). The IP goes through escapeJs because it sits inside a
          // single-quoted argument.
          if (isBlockedIp(getViewIp(reqMap))) {
             html1=TextUtils.replaceAll(html1,LOCK_ACTION,new StringBuffer()
             .append(LOCK_IP_FUNCTION)
             .append("('")
             .append(escapeJs(getViewIp(reqMap)))
             .append("',")
             .append(getViewUserId(reqMap))
             .append(",false);")
             .toString());
             html1=TextUtils.replaceAll(html1,ACTION_TEXT,this.getUnBlockedButtonText(false));
     	  } else {
             html1=TextUtils.replaceAll(html1,LOCK_ACTION,new StringBuffer()
             .append(LOCK_IP_FUNCTION)
             .append("('")
             .append(escapeJs(getViewIp(reqMap)))
             .append("',")
             .append(getViewUserId(reqMap))
             .append(",true);")
             .toString());
             html1=TextUtils.replaceAll(html1,ACTION_TEXT,this.getBlockedButtonText(false));
     	  }
     	  html.append(html1);
     	  return html.toString();     	 
      }
      
      private String getViewIp(Map reqMap) {
      	String ip="";
      	if (reqMap.containsKey("LoginBlock_view_ip")) {
      		ip=((String[])reqMap.get("LoginBlock_view_ip"))[0];
      	}
      	return ip;
      }
      
      /**
       * Applies a posted lock or unlock only for an admin or moderator requester and only for the
       * exact strings true or false, so the empty default from blockIpInput changes nothing. The
       * change is made through module.lockIp for the viewed IP.
       */
      private void lockIp(Map reqMap) {
      	String str="";
      	if (reqMap.containsKey("LoginBlock_lock_ip")) {
      		str=((String[])reqMap.get("LoginBlock_lock_ip"))[0];
      		Module module=getModule();
      		User requester=getUser(reqMap,true);
      		if (module!=null && requester!=null && (verifyAdmin(requester.getId()) || verifyModerator(requester.getId()))) {
      			if (str.equals("true")) {
                   module.lockIp(getViewIp(reqMap),true);
      			} else if (str.equals("false")) {
                   module.lockIp(getViewIp(reqMap),false);
      		    }
      		}
      	}
      }
      /**
       * Viewed user id, or 0 when missing or unparsable.
       */
      private long getViewUserId(Map reqMap){
      	long id=0;
      	if (reqMap.containsKey("LoginBlock_view_userId")) {
      		try{
      	   	   id=Long.parseLong(((String[])reqMap.get("LoginBlock_view_userId"))[0]);
      	    } catch (Exception ex) {
      	    }
      	}
      	return id;
      }
      
      
     
      /**
       * Passing true returns the template through NameSanitizer.sanitize; the page builders in
       * this class pass false and get it as stored.
       */
      public String getBeginUserIPStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(beginUserIPStyle);
      	 } else {
      	 	return beginUserIPStyle;
      	 }
      }
      
      public void setBeginUserIPStyle(String beginUserIPStyle) {
      	this.beginUserIPStyle=beginUserIPStyle;
      }
      
      public String getEndUserIpStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(endUserIpStyle);
      	 } else {
      	 	return endUserIpStyle;
      	 }
      }
      
      public void setEndUserIpStyle(String endUserIpStyle) {
      	this.endUserIpStyle=endUserIpStyle;
      }
      
      public String getStringUserIPStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(stringUserIPStyle);
      	 } else {
      	 	return stringUserIPStyle;
      	 }
      }
      
      public void setStringUserIPStyle(String stringUserIPStyle) {
      	this.stringUserIPStyle=stringUserIPStyle;
      }
      
      public String getBeginIpUsersStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(beginIpUsersStyle);
      	 } else {
      	 	return beginIpUsersStyle;
      	 }
      }
      
      public void setBeginIpUsersStyle(String beginIpUsersStyle) {
      	this.beginIpUsersStyle=beginIpUsersStyle;
      }
      
      public String getEndIpUsersStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(endIpUsersStyle);
      	 } else {
      	 	return endIpUsersStyle;
      	 }
      }
      
      public void setEndIpUsersStyle(String endIpUsersStyle) {
      	this.endIpUsersStyle=endIpUsersStyle;
      }
      
      public String getStringIpUsersStyle(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(stringIpUsersStyle);
      	 } else {
      	 	return stringIpUsersStyle;
      	 }
      }
      
      public void setStringIpUsersStyle(String stringIpUsersStyle) {
      	this.stringIpUsersStyle=stringIpUsersStyle;
      }
      
      public String getBlockedText(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(blockedText);
      	 } else {
      	 	return blockedText;
      	 }
      }
      
      public void setBlockedText(String blockedText) {
      	this.blockedText=blockedText;
      }
      
      public String getBlockedButtonText(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(blockedButtonText);
      	 } else {
      	 	return blockedButtonText;
      	 }
      }
      
      public void setBlockedButtonText(String blockedButtonText) {
      	this.blockedButtonText=blockedButtonText;
      }
      
      public String getUnBlockedButtonText(boolean flag) {
      	 if (flag) {
      	    return NameSanitizer.sanitize(unBlockedButtonText);
      	 } else {
      	 	return unBlockedButtonText;
      	 }
      }
      
      public void setUnBlockedButtonText(String unBlockedButtonText) {
      	this.unBlockedButtonText=unBlockedButtonText;
      }
    
    }
    
    /**
     * Admin users list shown in an iframe, plus public methods for filtering, counting and bulk
     * delete or block actions; all of them use the outer block's module, site id and connection.
     */
    public class UsersListInterface {    
       public final String NAME_PREFIX="usersList_";
       //mode  
       private final String USERS_LIST_MODE="LoginBlock_users_list";
       private final String DELETE_USERS_ACTION="delete_users";
       private final String BLOCKED_USERS_ACTION="blocked_users";
               
      private UsersListInterface() {
      }
      
      /**
       * Draws the list only in LoginBlock_users_list mode, otherwise returns an empty string.
       */
      public String getHtmlCode(Map reqMap) { 
       	  String html="";
          if (getCurrentMode().equals(USERS_LIST_MODE)) {
          	 html=this.getUsersList(reqMap);
          }
          return html;
      }
      
      /**
       * Language choice: the signed-in user's locale if set, else the locale of the first user
       * from getUsersByType(1), else en. A filter bean in that language is stored in the session
       * under forum2filter only when none exists yet, and the iframe URL carries site id, module
       * id and language.
       */
      private String getUsersList(Map reqMap) {
      	String lang="en";
      	Module module =getModule();
		if (module!=null){
		   User user=LoginBlock.this.getUser(reqMap,true);
		   if (user!=null && !user.getLocale().equals("")) {
		   	  lang=user.getLocale();		   	   
		   } else {
		   	   User[] users=module.getUsersByType(1);
		       if (users.length!=0) {		       	  
					lang=users[0].getLocale();
			   }
		   }
		}
        if (getContext().getRequest().getSession().getAttribute("forum2filter") == null) {          
            Forum2FilterBean forum2Filter = new Forum2FilterBean(lang);
             getContext().getRequest().getSession().setAttribute("forum2filter", forum2Filter);
        }      
      	String html=new StringBuffer() 
        .append("<center>")
     	.append("<iframe width=\"1024\" height=\"500\" frameborder=\"0\"")
     	.append("marginheight=\"0\" marginwidth=\"0\" name=\"iframe_admin\" ")
     	.append("src=\"")
     	.append(FrontOffice.CONTEXT)
        .append("/jsp/_forum2_loginblock_userslist.jsp")
        .append("?siteId=")
        .append(getSiteId())
        .append("&moduleId=")
        .append(getModuleId())
        .append("&language=")
        .append(lang)
        .append("\"")
        .append("></iframe>")
        .append("</center>")
        .toString();
        // back_mode is placed ahead of the iframe; getSettingsBlock turns a non-empty back_mode
        // into a Back to this list.
        html=new StringBuffer()
     	.append(backModeInput)
     	.append(html)
     	.toString();
        return html;
      
      }
      
      /**
       * Returns one page of role 3 users of this module that match the filter, ordered by orderBy.
       * The offset is currentGroup times groupSize: group 2 with size 20 gives limit 40, 20.
       * setFilterParameters binds the placeholders, so its order must match prepareFilter. Any
       * exception is logged and the rows read so far are returned.
       */
      public User[] getFilteringListOfUsers(Forum2FilterBean bean){
      	ArrayList users=new ArrayList();
      	Connection conn=null;
      	try {
           conn=getConnection();
           
           String filterForQuery=prepareFilter(bean);
           
		   String sql=new StringBuffer()
		   .append("SELECT ")
                   .append(" user.userId, user.email, user.is_blocked, user.login, ")
                   .append("user.last_name, user.registration_date, user.screen_name")
                   .append(" FROM ")
                   .append(" _")
                   .append(getSiteId())
                   .append("_forum2_user as user ")
                   .append("where user.role=")
                   .append(3)
                   .append(" ")
                   .append("and user.moduleId=")
                   .append(getModuleId())
                   .append(" ")
                   .append(filterForQuery)
                   .append(orderBy(bean))
                   .append(" limit ")
		   .append(bean.getCurrentGroup()*bean.getGroupSize())
		   .append(", ")
		   .append(bean.getGroupSize())
		   .append(" ")
		   .toString();
		   PreparedStatement st=conn.prepareStatement(sql);
		   setFilterParameters(st,bean);
		   ResultSet rs=st.executeQuery();
		   
		   // Each row becomes a new User holding only the selected columns.
		   while (rs.next()) {
		   	   
		   	   User user= new User(getModuleId(),getSiteId(),getDataBase());
		   	   user.setId(rs.getLong("user.userId"));
		   	   user.setEmail(rs.getString("user.email"));
		   	   user.setBlocked(rs.getBoolean("user.is_blocked"));
		   	   user.setLogin(rs.getString("user.login"));    
		   	   user.setLastName(rs.getString("user.last_name"));
		   	   user.setRegistrationDate(rs.getLong("user.registration_date"));
		   	   user.setScreenName(rs.getString("user.screen_name"));
      	   	   users.add(user);
      	   }         
		   rs.close();
		   st.close();
      	}  catch (Exception e){
      	     Log2.logError(this.getClass(),e);	     
      	} finally {           
            freeConnection(conn);
        }
        return (User[]) users.toArray(new User[0]);           
      }
      
      /**
       * Runs the delete first and then the block toggle, over the same userIds list, each only
       * when its action parameter is present.
       */
      public void doActions(HttpServletRequest request) {
      	deleteUsersAction(request);
      	blockedUsersAction(request);
      }
      
      /**
       * When delete_users is present, removes every id in the comma-separated userIds; an id that
       * fails is skipped and the rest continue.
       */
      private void deleteUsersAction(HttpServletRequest request) {
      	long userId=0;
      	if (request.getParameter(DELETE_USERS_ACTION)!=null) {
      	    Module module=LoginBlock.this.getModule();
      		if (request.getParameter("userIds")!=null) {
      			String[] ids=TextUtils.splitCommas(request.getParameter("userIds")); 
      			for(int i=0;i<ids.length;i++) {
      				try{
      				   module.removeUser(Long.parseLong(ids[i]));
      	            } catch (Exception ex) {
      	            }
      			}
      		}
      	}        
      }
      
       /**
        * Flips each listed user's blocked state rather than setting it: with 4 blocked and 9 not,
        * userIds=4,9 leaves 4 unblocked and 9 blocked.
        */
       private void blockedUsersAction(HttpServletRequest request) {
      	long userId=0;
      	if (request.getParameter(BLOCKED_USERS_ACTION)!=null) {
      	    Module module=LoginBlock.this.getModule();
      		if (request.getParameter("userIds")!=null) {
      			String[] ids=TextUtils.splitCommas(request.getParameter("userIds")); 
      			for(int i=0;i<ids.length;i++) {
      				try{
      				   User user=module.getUser(Long.parseLong(ids[i]));
      				   if (user!=null) {
      				      user.setBlocked(!user.isBlocked());
      				      module.updateUser(user);
      				   }
      	            } catch (Exception ex) {
      	            }
      			}
      		}
      	}        
      }
      
      /**
       * Builds the ORDER BY for column codes 0 to 5 (login, screen name, last name, email,
       * blocked, registration date); text columns compare lower-cased values as binary. Sort
       * direction 2 is descending and anything else ascending; an unknown code adds no ordering.
       */
      private String orderBy(Forum2FilterBean bean) {
        StringBuffer sql= new StringBuffer();
        int col;
        
        col=bean.getOrderBy();
        
        switch (col) {
        
         case 0: sql.append(" ORDER BY BINARY(lower(user.login))");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;
             
         case 1: sql.append(" ORDER BY BINARY(lower(user.screen_name))");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;

         case 2: sql.append(" ORDER BY BINARY(lower(user.last_name))");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;
         case 3: sql.append(" ORDER BY BINARY(lower(user.email)) ");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;
         case 4: sql.append(" ORDER BY user.is_blocked ");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;
                 
         case 5: sql.append(" ORDER BY user.registration_date ");
                 sql.append(bean.getSortDirect()==2?"desc":"asc");
                 break;

         default:               
        }
        return sql.toString();
    } 
      
      /**
       * Adds a condition for each non-empty text filter (email, login, screen name, last name),
       * then status unless it is -1, then the date bound. Text and status values stay as ?
       * placeholders, while date bounds are written as numbers. An inactive filter yields an empty
       * string.
       */
      private String prepareFilter(Forum2FilterBean bean) {      	
      	StringBuffer sql= new StringBuffer();
      	String andTag=" AND ";
        // every condition is appended to an existing WHERE clause, so each one starts with AND
        boolean anythingChecked=true;                
        // сборка условий если фильтр активен
        if (bean.isActive()){
                  
            if (!bean.getEmail().equals("")) {
                sql.append((anythingChecked)?andTag:"");
                anythingChecked=true;
                sql.append(" BINARY(lower(user.email)) LIKE BINARY(lower(?))");
            }
            if (!bean.getLogin().equals("")) {
                sql.append((anythingChecked)?andTag:"");
                anythingChecked=true;
                sql.append(" BINARY(lower(user.login)) LIKE BINARY(lower(?))");
            }
           
            if (!bean.getNik().equals("")) {
                sql.append((anythingChecked)?andTag:"");
                anythingChecked=true;
                sql.append(" BINARY(lower(user.screen_name)) LIKE BINARY(lower(?))");
            }
            if (!bean.getSurname().equals("")) {
                sql.append((anythingChecked)?andTag:"");
                anythingChecked=true;
                sql.append(" BINARY(lower(user.last_name)) LIKE BINARY(lower(?))");
            }
            
            if (!bean.getStatus().equals("-1")) {
                sql.append((anythingChecked)?andTag:"");
                anythingChecked=true;
                sql.append("user.is_blocked = ?");
            }
            
            // Date mode 1 sets a lower bound, 2 an upper bound and 3 both through BETWEEN, where
            // andTag supplies the AND of the BETWEEN; any other value adds nothing.
            switch(bean.getDateDirect()){
            
                case 1: sql.append((anythingChecked)?andTag:"");
                        anythingChecked=true;
                        sql.append(" user.registration_date >= ")
                        .append(bean.getLongDateBeg())
                        .toString();
                        break;
                case 2: sql.append((anythingChecked)?andTag:"");
                        anythingChecked=true;
                        sql.append(" user.registration_date <= ")
                        .append(bean.getLongDateEnd())
                        .toString();
                        break;
                case 3: sql.append((anythingChecked)?andTag:"");
                        anythingChecked=true;
                        sql.append(" user.registration_date between ")
                        .append(bean.getLongDateBeg())
                        .append(andTag)
                        .append(bean.getLongDateEnd())
                        .toString(); 
                        break;
                default:
            }
        }
        
       return sql.toString();
      	
      }
      
      /**
       * Binds the placeholders in the order prepareFilter wrote them, wrapping text values in %
       * for a substring match, so login ann becomes %ann%. Status is bound as the raw string.
       */
      private void setFilterParameters(PreparedStatement st, Forum2FilterBean bean) throws SQLException {
        if (!bean.isActive()) {
            return;
        }
        int index=1;
        if (!bean.getEmail().equals("")) {
            st.setString(index++, "%"+bean.getEmail()+"%");
        }
        if (!bean.getLogin().equals("")) {
            st.setString(index++, "%"+bean.getLogin()+"%");
        }
        if (!bean.getNik().equals("")) {
            st.setString(index++, "%"+bean.getNik()+"%");
        }
        if (!bean.getSurname().equals("")) {
            st.setString(index++, "%"+bean.getSurname()+"%");
        }
        if (!bean.getStatus().equals("-1")) {
            st.setString(index++, bean.getStatus());
        }
      }
      
       /**
        * Counts all matching rows with the same filter and no ordering or limit; any exception
        * leaves the count at 0.
        */
       public int getCountFilteringUsers(Forum2FilterBean bean){
      	int count=0;
      	Connection conn=null;
      	try {
           conn=getConnection();
           
           String filterForQuery=prepareFilter(bean);
           
		   String sql=new StringBuffer()
		   .append("SELECT ")
                   .append("count(user.userId)")
                   .append(" FROM ")
                   .append(" _")
                   .append(getSiteId())
                   .append("_forum2_user as user ")
                   .append("where user.role=")
                   .append(3)
                   .append(" ")
                   .append("and user.moduleId=")
                   .append(getModuleId())
                   .append(" ")
                   .append(filterForQuery)
                   .toString();
           PreparedStatement st=conn.prepareStatement(sql);
           setFilterParameters(st,bean);
                  
		   ResultSet rs=st.executeQuery();
		   
		   if (rs.next()) {
		   	   
		   	   count=rs.getInt(1);
		   	  
         }
		   rs.close();
		   st.close();
           
      	}  catch (Exception e){
      	     Log2.logError(this.getClass(),e);	     
      	} finally {           
            freeConnection(conn);
        }
        return count;          
      }
      
       /**
        * Reuses the session bean, or a new one, and always sets its language to ru. A col
        * parameter changes only the sort column and leaves the filters as they were; otherwise the
        * text filters, page group, dates and status are copied from the request. The bean is then
        * stored back in the session.
        */
       public Forum2FilterBean getFilter(HttpServletRequest request){
        HttpSession sess = request.getSession();
    
        Forum2FilterBean forum2Filter = new Forum2FilterBean();
        if (sess.getAttribute("forum2filter")!=null)
            forum2Filter = (Forum2FilterBean) sess.getAttribute("forum2filter");

        forum2Filter.setLang("ru");
        String temp = "";   
        
        if (request.getParameter("col")!=null) {
            temp = request.getParameter("col");
            forum2Filter.setOrderBy(temp);
        } else {
               if (request.getParameter("emailFilter")!=null) {
                   temp = request.getParameter("emailFilter");
                   forum2Filter.setEmail(temp);
               }

               if (request.getParameter("loginFilter")!=null) {
                   temp = request.getParameter("loginFilter");
                   forum2Filter.setLogin(temp);
               }
               if (request.getParameter("nikFilter")!=null) {
                   temp = request.getParameter("nikFilter");
                   forum2Filter.setNik(temp);
               }
               if (request.getParameter("surnameFilter")!=null) {
                   temp = request.getParameter("surnameFilter");
                   forum2Filter.setSurname(temp);
               }    
               if (request.getParameter("currentGroup")!=null) {
			   temp = request.getParameter("currentGroup");
			   forum2Filter.setCurrentGroup(temp);
               }    
               
            //Date
            String temp1 = "";
            if (request.getParameter("datebegFilter")!=null) {
               temp1 = request.getParameter("datebegFilter");                 
               try {
                   temp1 = (temp1==null)?"":temp1;
                   // Dates are parsed in the medium Russian date format; a value that does not
                   // parse sets the bound to -1.
                   java.util.Date date=DateFormat.getDateInstance(DateFormat.MEDIUM,new Locale("ru")).parse(temp1);
                   Calendar cal = Calendar.getInstance(new Locale("ru"));
                   cal.setTime(date);
                   forum2Filter.setDateBeg(cal.getTime().getTime());
                   
                } catch (ParseException e) {
                    forum2Filter.setDateBeg(-1);
                }
             }
            
            if (request.getParameter("dateendFilter")!=null) {
               temp = request.getParameter("dateendFilter");                 
               try {
                   temp = (temp==null)?"":temp;
                   java.util.Date date=DateFormat.getDateInstance(DateFormat.MEDIUM,new Locale("ru")).parse(temp);
                   Calendar cal = Calendar.getInstance(new Locale("ru"));
                   cal.setTime(date);
                   // Moves the end bound one day forward so that a <= comparison takes in the
                   // whole end date.
                   cal.add(Calendar.DATE, 1);
                   forum2Filter.setDateEnd(cal.getTime().getTime());
                   
                } catch (ParseException e) {
                    forum2Filter.setDateEnd(-1);
                }
            }
           temp = "";
           
            if (request.getParameter("statusFilter")!=null) {
               temp = request.getParameter("statusFilter");
               forum2Filter.setStatus(temp);
           }
            
            // A request without a status parameter flips the filter's active state; one that
            // carries it leaves the state unchanged.
            if (request.getParameter("status")==null) {
                forum2Filter.setActive(!forum2Filter.isActive());
            }
        }
        
        sess.setAttribute("forum2filter", forum2Filter);
        return forum2Filter;
      
      }
    
    }
}
