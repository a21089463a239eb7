/*
 * Renders a two-step e-mail subscription form as HTML and records the choices through a lazily
 * created SubscribeBase. Every block is built from a configurable template whose placeholder tags
 * are swapped in with TextUtils.replaceAll. execute picks the step from the request parameters.
 * With no e-mail it shows the login block. A visible "email" parameter shows the theme list for
 * subscribing or unsubscribing. A hidden "emailhidden" parameter applies the ticked themes through
 * subscribeUser and shows the login block again with a result message. The theme with id 1 never
 * appears in any list, and a new address is put on it automatically.
 */
package net.fenlenex.cms.modules.subscribe2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.beans.SubscribeInformationBean;

public class Subscribe extends AbstractModule implements DisabledInStandard{

    /**
     * Placeholder tags found in the templates below. Templates set through setConfiguration must
     * keep the same tags, or the substitution leaves them untouched.
     */
    private final String EMAIL_NAME = "<email_name/>";
    private final String CHECK_STATUS_NAME = "<check_status_name/>";
    private final String SUBMIT_ACTION = "<submit_action/>";
    private final String HEADER = "<header/>";
    private final String BUTTON = "<button/>";
    private final String CHECK_THEME_NAME = "<check_theme_name/>";
    private final String THEME = "<theme/>";
    private final String MESSAGE = "<message/>";
    private final String EMAIL = "<email/>";
    private final String THEME_ID = "<theme_id/>";
    private final String ACTION = "<action/>";
    /**
     * Unlike the tags, this is plain text inside SUBSCRIBE_FORM_BEGIN, and the builders replace it
     * with its encoded form.
     */
    private final String SUBSCRIBE_FORM_NAME = "subscribeForm";
    private final String EMAIL_PARAM_NAME = "email";
    private final String STATUS_PARAM_NAME = "status";
    private final String THEME_PARAM_NAME = "themeid";
    /**
     * Appended to the e-mail and status names for the fields of the second form. This is how
     * execute tells a theme-list submission ("emailhidden", "statushidden") from a first-step
     * submission ("email", "status").
     */
    private final String HIDDEN = "hidden";
    private String returnAddress = "";
    /**
     * Default login-block template. It holds the message, e-mail field, unsubscribe checkbox and
     * submit tags, and setConfiguration can replace it under the "loginStyle" key.
     */
    private String loginBlockStyle = "<style>\n td, table{ font-family:Verdana; font-size:8pt; }\n</style><table cellpadding=\"5\" cellspacing=\"0\" width=\"\">\n<tr>\n<td bgcolor=\"#FFCC00\">Head</td></tr>\n<tr>\n<td style=\"padding:10px\" bgcolor=\"#FFFFCC\" align=\"center\"><font color=#FF0000><message/><br></font></td></tr><tr>\n<td style=\"padding:10px\" bgcolor=\"#FFFFCC\">\nYour e-mail&nbsp;&nbsp;<input name=\"<email_name/>\" style=\"width:150px; height:20px\"><br>\n<input name=\"<check_status_name/>\" type=\"checkbox\">&nbsp;&nbsp;Unsubscribe<br><br>\n<div align=\"center\"><input type=\"button\" value=\"subscribe\" style=\"background-color:#FFCC00; border:1px solid black;\" align=\"\" onClick=\"<submit_action/>\">\n</div>\n</td></tr></table>";
    private String beginListThemesStyle = "<table cellpadding=\"5\" cellspacing=\"0\" width=\"\">\n<tr><td bgcolor=\"#FFCC00\"><header/></td></tr>\n<tr>\n<tr><td bgcolor=\"#FFFFCC\"> Your email:&nbsp;<email/></td></tr>\n<tr>\n<td style=\"padding:10px\" bgcolor=\"#FFFFCC\">\n<div align=\"center\">\n<table>";
    private String endListThemesStyle = "</table><br> <button/></div>\n</td>\n</tr>\n</table>\n";
    private String stringThemeStyle = "<tr><td><input name=\"<check_theme_name/>\" type=\"checkbox\" value=\"<theme_id/>\" ></td><td><theme/></td></tr>\n";
    private String headerTextSubscribe = "Subscribe";
    private String headerTextUnSubscribe = "Unsubscribe";
    private String buttonStyleSubscribe = "<input type=\"button\" onClick=\"<submit_action/>\" value=\"subscribe\" style=\"background-color:#FFCC00;border:1px solid black;\" align=\"\">";
    private String buttonStyleUnSubscribe = "<input type=\"button\" onClick=\"<submit_action/>\" value=\"unsubscribe\" style=\"background-color:#FFCC00;border:1px solid black;\" align=\"\">";
    private String actionNoHappenMessage = "Subscription is failed";
    private String subscribeHappenMessage = "Subscription is succeeded";
    private String invalidEmailStringMessage = "Mistake regarding e-mail";
    private String subscriberNoRegistredMessage = "you are not Registered";
    private final String RESOUCE_BASE = "net.fenlenex.cms.modules.subscribe2.module";
    /**
     * Copy of the last configuration map. It is rebuilt on every setConfiguration call and handed
     * to setParamsMap.
     */
    private HashMap parameters = new HashMap();
    /**
     * ACTION is filled with path. The literal form name is replaced with the encoded name so that
     * it matches the "document.<name>.submit()" call the builders insert.
     */
    private final String SUBSCRIBE_FORM_BEGIN = "<form method=\"post\" name=subscribeForm action=\"<action/>\" style=\"margin:0px; padding:0px;\">";
    private final String SUBSCRIBE_FORM_END = "</form>";
    private final String HIDDEN_EMAIL_ELEMENT = "<input type=\"hidden\" name=\"<email_name/>\" value=\"<email/>\">";
    /**
     * Its presence alone marks the second step as an unsubscribe, because execute only checks that
     * the key exists. The "false" value is never read.
     */
    private final String HIDDEN_STAUS_ELEMENT = "<input type=\"hidden\" name=\"<check_status_name/>\" value=\"false\">";
    /**
     * Form action URL. It stays "#" until execute builds the redirect URL, and preview output
     * never uses it because edit mode omits the form tag.
     */
    private String path = "#";
    /**
     * Created on first use by getBase and reset by init so it is rebuilt with the current ids.
     */
    private SubscribeBase base = null;

	/**
	 * Constructor
	 */
	public Subscribe() {
                setName("newSubscribe2");
	}

    /**
     * Only message 49 is handled, matching the single entry returned by getListenerMessage. A 49
     * aimed at another module id is ignored.
     */
    public void notify(int message, long sourceId, long value, String data) {
        switch(message) {
            // message 49 addressed to this module: tear down its storage
            case 49:
                if(sourceId == this.getId()) {
                    this.getBase().destroy();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Registers interest in message 49 only, the one case notify acts on.
     */
    public int[] getListenerMessage() {
        int[] messages = new int[1];
        messages[0] = 49;
        return messages;
    }

	public void init(){
                // Storage is only initialized once both the module id and the site id are
                // non-zero, since getBase builds the base from these two ids.
                if(getId() != 0 && getSiteId() != 0) {
                    // a base made for the preview, before the module had its id, names other tables
                    this.base = null;
                    this.getBase().init();
                }
	}

	public void destroy(){
	}

        /**
         * Loads the module bundle for the language code given as name, with no country part.
         */
        protected ResourceBundle getResourceBundle(String name) {
          return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(name, ""));
        }

        /**
         * In edit mode the form wrapper is left out and submit becomes "return false;", so a
         * preview cannot post. Otherwise the template is wrapped in a form that posts to path.
         */
        private String getHTMLLoginBlock(boolean Edit, String message) {
                String html = "";
                // The form start is prepended before the tag replacements below, so those
                // replacements run over the whole assembled string.
                if(!Edit) html = TextUtils.replaceAll(TextUtils.replaceAll(SUBSCRIBE_FORM_BEGIN, ACTION, path), SUBSCRIBE_FORM_NAME, encodeParameter(this.SUBSCRIBE_FORM_NAME));
                html += this.getLoginBlockStyle(false);
                html = TextUtils.replaceAll(html, this.EMAIL_NAME, this.encodeParameter(EMAIL_PARAM_NAME));
                html = TextUtils.replaceAll(html, this.CHECK_STATUS_NAME, this.encodeParameter(STATUS_PARAM_NAME));
                // An empty message (first visit) leaves an empty red line in the default template.
                html = TextUtils.replaceAll(html, MESSAGE, message);
                if(!Edit) html = TextUtils.replaceAll(html, this.SUBMIT_ACTION, "document."+this.encodeParameter(this.SUBSCRIBE_FORM_NAME)+".submit();");
                else html = TextUtils.replaceAll(html, this.SUBMIT_ACTION, "return false;");
                if(!Edit) html += this.SUBSCRIBE_FORM_END;

                return html;
        }

        /**
         * Builds the second step. For live requests it first validates: a malformed address, or an
         * unsubscribe request from an unknown address, falls back to the login block with an error
         * message. Otherwise it emits a form carrying the e-mail (and, for unsubscribe, the
         * status) as hidden fields, one checkbox row per theme, and the header and button for the
         * chosen mode.
         */
        private String getHTMLThemesListBlock(boolean Edit, String email, boolean subscribe) {
                String html = "";
                Theme themes[] = null;

                // Appended to the fallback login block so the rejected address reappears in its
                // visible e-mail input. The value is escaped so it cannot end the script string
                // early.
                String hiddenScript = "<script language=\"javascript\">\n document."+this.encodeParameter(SUBSCRIBE_FORM_NAME)+"."+this.encodeParameter(EMAIL_PARAM_NAME)+".value=\""+escapeScriptString(email)+"\"\n </script>";
                if(!Edit) {
                  if(!emailCheck(email)) {
                      String tmpString = this.getHTMLLoginBlock(false, this.getInvalidEmailStringMessage(false));
                      return tmpString+hiddenScript;
                  }

                  if(!(this.getBase().isEmailPrecent(email)) && !subscribe) {
                      String tmpString = this.getHTMLLoginBlock(false, this.getSubscriberNoRegistredMessage(false));
                      return tmpString+hiddenScript;
                  }

                }

                if(!Edit) {
                  html = TextUtils.replaceAll(TextUtils.replaceAll(SUBSCRIBE_FORM_BEGIN, ACTION, path), SUBSCRIBE_FORM_NAME, encodeParameter(this.SUBSCRIBE_FORM_NAME));
                  // The hidden e-mail field is named "emailhidden" (encoded) and carries the
                  // submitted address as its value.
                  html = TextUtils.replaceAll(TextUtils.replaceAll(html + this.HIDDEN_EMAIL_ELEMENT, EMAIL_NAME, this.encodeParameter(EMAIL_PARAM_NAME+HIDDEN)), EMAIL, email);
                  // The hidden status field is added only for unsubscribe, so a subscribe
                  // submission reaches execute without "statushidden".
                  if(!subscribe) html = TextUtils.replaceAll(html + HIDDEN_STAUS_ELEMENT, this.CHECK_STATUS_NAME, this.encodeParameter(this.STATUS_PARAM_NAME+this.HIDDEN));
                }
                html += this.getBeginListThemesStyle(false);
                // Preview lists every theme from storage. A live request lists only the themes
                // this address can still add, or can drop.
                if(!Edit) themes = this.getThemesListForUser(email, subscribe); else themes = this.getBase().selectAllTheme(false, true, false);

                for(int i=0; i<themes.length; i++) {
                  // Theme id 1 is the default subscription given to new addresses and is never
                  // offered as a checkbox.
                  if(themes[i].getId() == 1) {
                      continue;
                  }
                  String data = this.getStringThemeStyle(false);
                  // Checkbox names use the row position, not the theme id, and the value carries
                  // the id. For themes [id 1, id 7, id 9] the rows are themeid1 with value 7 and
                  // themeid2 with value 9. buildListOfThemeIds only looks for positions below the
                  // count of all themes.
                  data = TextUtils.replaceAll(data, CHECK_THEME_NAME, this.encodeParameter(THEME_PARAM_NAME)+String.valueOf(i));
                  data = TextUtils.replaceAll(data, THEME_ID, String.valueOf(themes[i].getId()));
                  data = TextUtils.replaceAll(data, THEME, themes[i].getThemeName());
                  html+=data;
                }

                html += this.getEndListThemesStyle(false);
                if(!Edit) html += this.SUBSCRIBE_FORM_END;

                String buttonStyle = "";
                // Header and button are filled only after the rows are appended. The HEADER tag
                // sits in the begin template and BUTTON in the end template, so both are present
                // in the assembled string.
                if(subscribe) {
                  buttonStyle = this.getButtonStyleSubscribe(false);
                  html = TextUtils.replaceAll(html, this.HEADER, this.getHeaderTextSubscribe(false));
                } else {
                  buttonStyle = this.getButtonStyleUnSubscribe(false);
                  html = TextUtils.replaceAll(html, this.HEADER, this.getHeaderTextUnSubscribe(false));
                }

                // EMAIL here fills the "Your email" line of the begin template. The hidden field's
                // tag was already replaced when that field was added.
                html = TextUtils.replaceAll(TextUtils.replaceAll(html, this.BUTTON, buttonStyle), EMAIL, email);

                // This must come after the BUTTON replacement, because the button templates
                // themselves contain the SUBMIT_ACTION tag.
                if(!Edit) html = TextUtils.replaceAll(html, SUBMIT_ACTION, "document."+this.encodeParameter(this.SUBSCRIBE_FORM_NAME)+".submit();");
                else html = TextUtils.replaceAll(html, SUBMIT_ACTION, "return false");

                return html;
        }

        // Escapes a value for use inside a double-quoted script string literal
        private String escapeScriptString(String value) {
            // A null value becomes the text "null" through String.valueOf.
            String text = String.valueOf(value);
            StringBuffer result = new StringBuffer();
            for(int i=0; i<text.length(); i++) {
                char ch = text.charAt(i);
                if(ch == '\\' || ch == '"' || ch == '\'' || ch == '<' || ch == '>' || ch == '&' || ch == '\n' || ch == '\r') {
                    result.append(String.format("\\u%04x", (int) ch));
                } else {
                    result.append(ch);
                }
            }
            return result.toString();
        }

        /**
         * Chooses the themes to show, sorted by Theme.compareTo (by index, zero last). When
         * subscribing an unknown address, it first stores the address and puts it on theme 1,
         * which is a write with a side effect. When unsubscribing, an unknown address or a failed
         * lookup yields an empty array.
         */
        private Theme[] getThemesListForUser(String email, boolean subscribe) {
          ArrayList v = new ArrayList();
          Theme[] array = new Theme[0];
          Email em = null;
          Information[] inf = null;

          if(this.getBase().isEmailPrecent(email)==false && subscribe) {
              em = new Email();
              em.setEmail(email);
              this.getBase().addEmail(em);
              this.subscribeUser(true, email, new long[] {1});
          }
          else if(this.getBase().isEmailPrecent(email)==false && !subscribe) return array;

          em = this.getBase().selectEmail(email);

          if(em != null) inf = this.getBase().getInformation(em.getId()); else return array;

          if(subscribe) {

              Theme[] allThemes = this.getBase().selectAllTheme(false, true, false);
              // If the address has no active subscription, every available theme except id 1 is
              // offered. Otherwise the next branch offers only those not already active.
              if(!(this.getBase().isSubscribe(em.getId()))) {
                  for(int i=0; i<allThemes.length; i++)
                    if(allThemes[i].getId()!=1 && allThemes[i].isAvaiable()) v.add(allThemes[i]);
                  Theme[] sortedThemes = (Theme[])v.toArray(new Theme[] {});
                  Arrays.sort(sortedThemes);
                  return sortedThemes;
              } else {
                  for(int i=0; i<allThemes.length; i++) {
                      boolean flag = true;
                      for(int j=0; j<inf.length; j++) {
                          // Only an active record blocks a theme. A record left inactive by an
                          // earlier unsubscribe lets the theme be offered again.
                          if(allThemes[i].getId() == inf[j].getThemeId() && inf[j].isStatus() == true) {
                              flag = false;
                              break;
                          }
                      }

                      if(flag && allThemes[i].getId()!=1 && allThemes[i].isAvaiable()) v.add(allThemes[i]);
                  }
                  Theme[] sortedThemes = (Theme[])v.toArray(new Theme[] {});
                  Arrays.sort(sortedThemes);
                  return sortedThemes;
              }
          } else {
              // Unsubscribe lists only themes with an active record that still exist, are
              // available and are not id 1.
              if(!this.getBase().isSubscribe(em.getId())) return array;
              for(int i=0; i<inf.length; i++) {
                  Theme th = this.getBase().selectTheme(inf[i].getThemeId());
                  if(inf[i].isStatus() && th != null && th.getId()!=1 && th.isAvaiable()) v.add(th);
              }
              Theme[] sortedThemes = (Theme[])v.toArray(new Theme[] {});
              Arrays.sort(sortedThemes);
              return sortedThemes;
          }
        }

        /**
         * Applies the chosen theme ids to the address. Ids with no stored theme are skipped.
         * Subscribing adds a new record stamped with the current time. Unsubscribing stamps every
         * record of that theme with an end time and marks it inactive. The first failed write
         * returns false at once and skips changeEmailStatus, leaving earlier writes in place.
         */
        private boolean subscribeUser(boolean subscribe, String email, long[] themeID) {
          Email em = null;
          Information inf = null;
          em = this.getBase().selectEmail(email);

          if(em != null ) {
              for(int i=0; i<themeID.length; i++) {
                  Theme th = this.getBase().selectTheme(themeID[i]);
                  if(th != null && subscribe) {
                      inf = new Information();
                      inf.setEmailId(em.getId());
                      inf.setThemeId(themeID[i]);
                      inf.setDateIn(System.currentTimeMillis());
                      // Each subscribe call adds a new record, even if the address already has one
                      // for this theme.
                      if(!this.getBase().addInformation(inf)) return false;
                  } else if(th != null && !subscribe) {
                      Information[] infArray = this.getBase().getInformation(em.getId());
                      for(int j=0; j<infArray.length; j++) {
                          if(infArray[j].getThemeId() == themeID[i]) {
                              infArray[j].setDateOut(System.currentTimeMillis());
                              infArray[j].setStatus(false);
                              if(!this.getBase().addInformation(infArray[j])) return false;
                          }
                      }
                  }
              }
              // Runs only after all ids have been processed, even for an empty id array, so the
              // address status reflects the final records.
              this.changeEmailStatus(em);
              return true;
          }
          // An address that is not found changes nothing and still reports true, so execute shows
          // the success message.
          return true;
        }

        /**
         * Recomputes the address status: it is active when any active record points at a theme
         * that selectAllTheme returns. The address is written back only when the status actually
         * changes.
         */
        private void changeEmailStatus(Email em) {
            if(em == null) return;
            boolean status = false;
            Information[] infArray = this.getBase().getInformation(em.getId());
            Theme[] themes = this.getBase().selectAllTheme(false, true, false);
            for(int i=0; i<infArray.length; i++) {
                for(int j=0; j<themes.length; j++) {
                    if(infArray[i].getThemeId() == themes[j].getId()) {
                        if(infArray[i].isStatus()) {status = true; break;}
                    }
                }
                if(status) break;
            }
            if(em.isStatus() != status) {
                em.setStatus(status);
                if(status) {
                    // Becoming active restarts the registration date and clears the unsubscribe
                    // date to 0. Becoming inactive only sets the unsubscribe date.
                    em.setDateRedistration(System.currentTimeMillis());
                    em.setDateUnsubscribe(0);
                }
                else em.setDateUnsubscribe(System.currentTimeMillis());
                this.getBase().updateEmail(em);
            }
        }

  /**
   * Each recognized key is expected to hold a String[], and only its first element is used. Keys
   * that are absent keep the current value. A null map leaves every setting as it is and stores an
   * empty parameter map.
   */
  public void setConfiguration(Map map) {
      parameters = new HashMap();
      if(map!=null)
          parameters.putAll(map);
      // From here on the checks read the copy, so the caller's map is not consulted again.
      map = parameters;
       if(map.containsKey("name"))
           setName(NameSanitizer.sanitize(((String[])parameters.get("name"))[0]));

       if(map.containsKey("returnAdd"))
           setReturnAddress(((String[])parameters.get("returnAdd"))[0]);

       if(map.containsKey("loginStyle"))
           setLoginBlockStyle(((String[])parameters.get("loginStyle"))[0]);

       if(map.containsKey("beginThemeStyle"))
           setBeginListThemesStyle(((String[])parameters.get("beginThemeStyle"))[0]);

       if(map.containsKey("endThemeStyle"))
           setEndListThemesStyle(((String[])parameters.get("endThemeStyle"))[0]);

       if(map.containsKey("stringThemeStyle"))
           setStringThemeStyle(((String[])parameters.get("stringThemeStyle"))[0]);

       if(map.containsKey("headerSubscribe"))
           setHeaderTextSubscribe(((String[])parameters.get("headerSubscribe"))[0]);

       if(map.containsKey("headerUnSubscribe"))
           setHeaderTextUnSubscribe(((String[])parameters.get("headerUnSubscribe"))[0]);

       if(map.containsKey("buttonSubscribe"))
           setButtonStyleSubscribe(((String[])parameters.get("buttonSubscribe"))[0]);

       if(map.containsKey("buttonUnSubscribe"))
           setButtonStyleUnSubscribe(((String[])parameters.get("buttonUnSubscribe"))[0]);

       if(map.containsKey("messOK"))
           setSubscribeHappenMessage(((String[])parameters.get("messOK"))[0]);

       if(map.containsKey("messNoOK"))
           setActionNoHappenMessage(((String[])parameters.get("messNoOK"))[0]);

       if(map.containsKey("messBadEmail"))
           setInvalidEmailStringMessage(((String[])parameters.get("messBadEmail"))[0]);

       if(map.containsKey("errorAuthorization"))
           setSubscriberNoRegistredMessage(((String[])parameters.get("errorAuthorization"))[0]);

       setParamsMap(parameters);
  }

	/**
	 * Builds the preview HTML: the login block and both theme lists.
	 */
	public String previewModule(){
              String html = "";

              // Preview runs every builder in edit mode with placeholder text. Only the theme
              // lists touch storage, through selectAllTheme.
              html += getHTMLLoginBlock(true, "message");
              html += "<br><br><br><br>";
              html += getHTMLThemesListBlock(true, "email", true);
              html += "<br><br><br><br>";
              html += getHTMLThemesListBlock(true, "email", false);

              return html;
	}

	/**
	 * Renders the module for a page and handles submitted subscribe forms.
	 */
	public String execute(Map map, long pageId, String language) {
                String html = "";
                // Set before any builder runs, since the form start tag reads path.
                this.path="redirect.do?pid="+pageId+"&language="+language+"&sid="+this.getSiteId();

                // First-step submission. A ticked unsubscribe checkbox sends "status", which
                // switches the list to unsubscribe mode.
                if(map.containsKey(EMAIL_PARAM_NAME)) {
                  String email = ((String[])map.get(EMAIL_PARAM_NAME))[0];

                  boolean subscribe = true;

                  if(map.containsKey(STATUS_PARAM_NAME)) subscribe = false;
                  html += this.getHTMLThemesListBlock(false, email, subscribe);

                } else if(map.containsKey(EMAIL_PARAM_NAME+HIDDEN)) {
                  String email = ((String[])map.get(EMAIL_PARAM_NAME+HIDDEN))[0];
                  boolean subscribe = true;

                  if(map.containsKey(STATUS_PARAM_NAME+HIDDEN)) subscribe = false;

                  if(subscribeUser(subscribe, email, this.buildListOfThemeIds(map) )) {
                      html += this.getHTMLLoginBlock(false, this.getSubscribeHappenMessage(false));
                  } else {
                      html += this.getHTMLLoginBlock(false, this.getActionNoHappenMessage(false));
                  }

                } else {
                  // Plain page view: an empty login block with no message.
                  html += this.getHTMLLoginBlock(false, "");
                }

                return html;
	}

        /**
         * Collects the values of the checkboxes themeid0 up to themeid(n-1), where n is the number
         * of themes in storage, in position order. For example, themeid1="7" and themeid2="9" give
         * [7, 9]. A non-numeric value makes Long.parseLong throw NumberFormatException.
         */
        private long[] buildListOfThemeIds(Map map) {
            ArrayList v = new ArrayList();
            Theme[] themes = this.getBase().selectAllTheme(false, true, false);
            long[] ids;

            for(int i=0; i<themes.length; i++) {
                if(map.containsKey(THEME_PARAM_NAME+String.valueOf(i))) {
                    long ID = Long.parseLong(((String[])map.get(THEME_PARAM_NAME+String.valueOf(i)))[0]);
                    v.add(new Long(ID));
                }
            }
            ids = new long[v.size()];

            for(int i=0; i<ids.length; i++) {
                ids[i] = ((Long)v.get(i)).longValue();
            }
            return ids;
        }

        public boolean emailCheck(String s) {
            // String.matches requires the whole string to match: one or more word characters, '-'
            // or '.', then '@', then the same again. "a.b@c" passes, while "a@b@c" and "@c" fail.
            String reg =  "(\\w|[-.])+@(\\w|[-.])+";
            return s.matches(reg);
        }

        public String getListOfEmails(SubscribeInformationBean[] beans) {
            String result = "";
            for(int i=0; i<beans.length; i++) {

            }
            return result;
        }

        public SubscribeBase getBase() {
            // The base is created from the site and module ids current at first use. init clears
            // it so that it is rebuilt once both ids are known.
            if(this.base == null) this.base = new SubscribeBase(this.getSiteId(), this.getId());
            return this.base;
        }

    /**
     * With clean set, the stored text passes through NameSanitizer. The HTML builders always ask
     * for the raw template with clean false.
     */
    public String getLoginBlockStyle(boolean clean) {
        if(clean) return NameSanitizer.sanitize(loginBlockStyle);
        else return loginBlockStyle;
    }

    public void setLoginBlockStyle(String loginBlockStyle) {
        this.loginBlockStyle = loginBlockStyle;
    }

    public String getBeginListThemesStyle(boolean clean) {
        if(clean) return NameSanitizer.sanitize(beginListThemesStyle);
        else return beginListThemesStyle;
    }

    public void setBeginListThemesStyle(String beginListThemesStyle) {
        this.beginListThemesStyle = beginListThemesStyle;
    }

    public String getEndListThemesStyle(boolean clean) {
        if(clean) return NameSanitizer.sanitize(endListThemesStyle);
        else return endListThemesStyle;
    }

    public void setEndListThemesStyle(String endListThemesStyle) {
        this.endListThemesStyle = endListThemesStyle;
    }

    public String getStringThemeStyle(boolean clean) {
        if(clean) return NameSanitizer.sanitize(stringThemeStyle);
        else return stringThemeStyle;
    }

    public void setStringThemeStyle(String stringThemeStyle) {
        this.stringThemeStyle = stringThemeStyle;
    }

    public String getHeaderTextSubscribe(boolean clean) {
        if(clean) return NameSanitizer.sanitize(headerTextSubscribe);
        else return headerTextSubscribe;
    }

    public void setHeaderTextSubscribe(String headerTextSubscribe) {
        this.headerTextSubscribe = headerTextSubscribe;
    }

    public String getHeaderTextUnSubscribe(boolean clean) {
        if(clean) return NameSanitizer.sanitize(headerTextUnSubscribe);
        else return headerTextUnSubscribe;
    }

    public void setHeaderTextUnSubscribe(String headerTextUnSubscribe) {
        this.headerTextUnSubscribe = headerTextUnSubscribe;
    }

    public String getButtonStyleSubscribe(boolean clean) {
        if(clean) return NameSanitizer.sanitize(buttonStyleSubscribe);
        else return buttonStyleSubscribe;
    }

    public void setButtonStyleSubscribe(String buttonStyleSubscribe) {
        this.buttonStyleSubscribe = buttonStyleSubscribe;
    }

    public String getButtonStyleUnSubscribe(boolean clean) {
        if(clean) return NameSanitizer.sanitize(buttonStyleUnSubscribe);
        else return buttonStyleUnSubscribe;
    }

    public void setButtonStyleUnSubscribe(String buttonStyleUnSubscribe) {
        this.buttonStyleUnSubscribe = buttonStyleUnSubscribe;
    }

    public String getActionNoHappenMessage(boolean clean) {
        if(clean) return NameSanitizer.sanitize(actionNoHappenMessage);
        else return actionNoHappenMessage;
    }

    public void setActionNoHappenMessage(String actionNoHappenMessage) {
        this.actionNoHappenMessage = actionNoHappenMessage;
    }

    public String getSubscribeHappenMessage(boolean clean) {
        if(clean) return NameSanitizer.sanitize(subscribeHappenMessage);
        else return subscribeHappenMessage;
    }

    public void setSubscribeHappenMessage(String subscribeHappenMessage) {
        this.subscribeHappenMessage = subscribeHappenMessage;
    }

    public String getInvalidEmailStringMessage(boolean clean) {
        if(clean) return NameSanitizer.sanitize(invalidEmailStringMessage);
        else return invalidEmailStringMessage;
    }

    public void setInvalidEmailStringMessage(String invalidEmailStringMessage) {
        this.invalidEmailStringMessage = invalidEmailStringMessage;
    }

    public String getSubscriberNoRegistredMessage(boolean clean) {
        if(clean) return NameSanitizer.sanitize(subscriberNoRegistredMessage);
        else return subscriberNoRegistredMessage;
    }

    public void setSubscriberNoRegistredMessage(String subscriberNoRegistredMessage) {
        this.subscriberNoRegistredMessage = subscriberNoRegistredMessage;
    }

    public String getReturnAddress(boolean clean) {
        if(clean) return NameSanitizer.sanitize(returnAddress);
        else return returnAddress;
    }

    public void setReturnAddress(String returnAddress) {
        this.returnAddress = returnAddress;
    }

}
