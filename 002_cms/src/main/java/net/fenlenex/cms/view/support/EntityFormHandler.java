/*
 * Copies HTML form parameters onto kernel objects (users, groups, sections, pages, XML parts,
 * resources, sites, templates, menus and menu styles) and collects localized validation messages
 * along the way. Each public method reads named parameters, either case-insensitively through
 * RequestViewHelper or from a FileUploadReader, runs most text through NameSanitizer, and calls
 * setters on the object passed in. Most methods return null on success and otherwise a string of
 * messages joined with "<br>" or newlines; the menu layout and menu settings methods return an
 * empty string instead. Several methods also call the shared Engine to check name uniqueness,
 * rename links or save related records, so the passed object may already be partly updated when an
 * error string comes back.
 */
package net.fenlenex.cms.view.support;

import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.EditableXslBuilder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.simplemenu.SimpleMenu;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Provides helper methods to work with properties, as provided to the servlet
 *
 */
public class EntityFormHandler {

	/**
	 * This object contains all the site business logic
	 */
	Engine siteLogic = Engine.getInstance();

  /**
   * Localized message lookup shared by most methods; each text is fetched per call with the locale
   * passed in or taken from the editing user.
   */
  BundleCache messages = new BundleCache();


	/**
	 * Fills an account's core fields from a multipart form and returns accumulated error text, or
	 * null when nothing failed. Each field is checked on its own, so one bad value does not stop
	 * later fields from being applied. A missing parameter is reported as an error. An empty one
	 * is also reported and, except for login, left unset. A non-null result gets one extra
	 * trailing "<br>".
	 */
	public String updateUserFromParams(FileUploadReader request, User xmlUser,
      User currentUser) throws DatabaseException {
  	
    // The editing user's locale drives both the message language and the MEDIUM date format used
    // to parse the term dates below.
    Locale locale = currentUser.getLocale();
		String ret = "";
		
  	String role = request.getParameter("role");
    String login = request.getParameter("login");
    String password = request.getParameter("passwd");
    String fname = request.getParameter("firstname");
    String mname = request.getParameter("middlename");
    String lname = request.getParameter("lastname");
    String sex = request.getParameter("gender");
    String email = request.getParameter("email");
    String fromDate = request.getParameter("termfrom");
    String toDate = request.getParameter("termtill");
    String enabled = request.getParameter("enable");

    // A non-numeric role makes new Integer throw NumberFormatException, which is not caught in
    // this method.
    if ( role != null ) {
    	int r = (new Integer(role)).intValue();
    	// role 9 is never assigned from this form
    	if ( r != 9)
    		xmlUser.getPermission().setState(r);
    }
     
		if (login != null) {
			// The login is accepted when an existing account (non-zero id) keeps its own login, or
			// when no account on the editor's site holds it; otherwise a red duplicate-login
			// message is added. Because of short-circuit evaluation, an existing account
			// resubmitting its current login never reaches the isLoginTaken lookup.
			if ( ( (xmlUser.getId() != 0) && (xmlUser.getLogin().equals(login))) ||  
					 !siteLogic.isLoginTaken(login, currentUser.getSiteId()) ) {
				if (login.equals(""))
					ret += messages.getString(locale,"errors.emptylogin")+"<br>";
			} else {
				ret += "<span style=\"color:#ff0000\">"+messages.getString(locale, "errors.userwithloginexists")+"</span><br>";
			}
			// The login is stored even when it was reported empty or taken, so callers must check
			// the returned text before persisting the user.
			xmlUser.setLogin(NameSanitizer.sanitize(login));

		} else {
			ret += messages.getString(locale,"errors.emptylogin") + "\n";
		}
		if (password != null) {
			if (password.equals("")) {
				ret += messages.getString(locale, "errors.emptypassword") + "<br>";
			} else {
				// Only a non-empty password replaces the stored one; an empty or missing value
				// keeps the old password and adds an error.
				xmlUser.setPassword(NameSanitizer.sanitize(password));
			}
		} else {
			ret += messages.getString(locale, "errors.emptypassword") + "\n";
		}
		
		if (fname != null) {
			if (fname.equals("")) {
				ret += messages.getString(locale,"errors.emptyfirstname")+"<br>";
			} else {
				xmlUser.setFirstName(NameSanitizer.sanitize(fname));
			}
		} else {
			ret += messages.getString(locale, "errors.emptyfirstname") + "\n";
		}
		if ( mname != null ){
				xmlUser.setMiddleName(NameSanitizer.sanitize(mname));
		}

		if (lname != null) {
			if (lname.equals("")) {
				ret += messages.getString(locale, "errors.emptylastname") + "<br>";
			} else {
				xmlUser.setLastName(NameSanitizer.sanitize(lname));
			}
		} else {
			ret += messages.getString(locale, "errors.emptylastname") + "<br>";
		}

		// new Boolean yields true only for the text "true" in any case; any other value that is
		// present sets false.
		if (sex != null)
			xmlUser.setSex(new Boolean(sex));

		if (email != null) {
			// The address is accepted only if it is non-empty and contains '@'. For example "a@b"
			// is stored, while "ab" adds the empty-email message and keeps the old address.
			if (email.equals("") || email.indexOf('@') == -1) {
				ret += messages.getString(locale, "errors.emptyemail")+ "<br>";
			} else {
				xmlUser.setEmail(NameSanitizer.sanitize(email));
			}
		} else {
			ret += messages.getString(locale, "errors.emptyemail") + "<br>";
		}


		// An empty term date clears it to 0, a parsable one is stored as epoch milliseconds, and
		// an unparsable one keeps the previous value and adds an error. Parsing uses the locale's
		// MEDIUM style, so the accepted text differs between locales.
		if ( fromDate != null) {
			if ( fromDate.equals("") ) {
				xmlUser.setBeginActiveDate(0);
			} else {
				try {
					xmlUser.setBeginActiveDate(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).parse(fromDate).getTime());				
				} catch(ParseException e) {
					ret += messages.getString(locale, "errors.incorrectfrom")+"<br>";
				}
			}
		}
		
		// Same rules as the start date, applied to the end of the active term.
		if ( toDate != null) {
			if ( toDate.equals("") ) {
				xmlUser.setEndActiveDate(0);
			} else {
				try {
					xmlUser.setEndActiveDate(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).parse(toDate).getTime());				
				} catch(ParseException e) {
					ret += messages.getString(locale, "errors.incorrecttill")+"<br>";
				}
			}
		}

		// Checkbox semantics: logon is allowed only when the enable parameter is present, whatever
		// its value.
		xmlUser.setCanLogon(enabled != null);

		if (ret.equals(""))
			return null;
		else
			return ret + "<br>"; 


	}
  	
  	
  	
  /**
   * Copies optional profile fields, sanitized, for each parameter that is present; absent ones
   * leave the stored value. Performs no validation and always returns null.
   */
  public String updateUserProfile(HttpServletRequest request, User user) {

    String position = RequestViewHelper.getParameterIgnoreCase(request,"position");
    String dep = RequestViewHelper.getParameterIgnoreCase(request,"dep");
    String org = RequestViewHelper.getParameterIgnoreCase(request,"org");
    String chief = RequestViewHelper.getParameterIgnoreCase(request,"chief");
    String deputy = RequestViewHelper.getParameterIgnoreCase(request,"deputy");
    String wfone = RequestViewHelper.getParameterIgnoreCase(request,"wfone");
    String mfone = RequestViewHelper.getParameterIgnoreCase(request,"mfone");
    String hfone = RequestViewHelper.getParameterIgnoreCase(request,"hfone");
    String notes = RequestViewHelper.getParameterIgnoreCase(request,"notes");


    if (position != null)
      user.setPost(NameSanitizer.sanitize(position));

    if(dep!=null)
      user.setDepartment(NameSanitizer.sanitize(dep));

    if(org!=null)
      user.setOrganization(NameSanitizer.sanitize(org));

    if (chief!=null)
      user.setChief(NameSanitizer.sanitize(chief));

    if (deputy!=null)
      user.setDeputy(NameSanitizer.sanitize(deputy));

    if (wfone!=null)
      user.setWorkPhone(NameSanitizer.sanitize(wfone));

    if (mfone!=null)
      user.setMobilePhone(NameSanitizer.sanitize(mfone));

    if (hfone!=null)
      user.setHomePhone(NameSanitizer.sanitize(hfone));

    if(notes!=null)
      user.setNotes(NameSanitizer.sanitize(notes));

    return null;

  }

  /**
   * Fills the edited user from the request.
   * Returns null if everything is ok, otherwise returns error message
   *
   * @param request HttpServletRequest
   * @param context User edited user
   * @param userLanguage Locale of the error messages
   * @return String null if there are no errors, otherwise error message
   */
  public String validateUserForm(HttpServletRequest request,
      User context, Locale userLanguage) {

    // Unlike updateUserFromParams, an empty first name, last name or email is both reported and
    // stored, so the user object holds the empty value alongside the error.
    String ret = "";

    String password = RequestViewHelper.getParameterIgnoreCase(request,"password");
    String fname = RequestViewHelper.getParameterIgnoreCase(request,"firstname");
    String mname = RequestViewHelper.getParameterIgnoreCase(request,"middlename");
    String lname = RequestViewHelper.getParameterIgnoreCase(request,"lastname");
    String sex = RequestViewHelper.getParameterIgnoreCase(request,"gender");
    String email = RequestViewHelper.getParameterIgnoreCase(request,"email");
    String position = RequestViewHelper.getParameterIgnoreCase(request,"position");
    String dep = RequestViewHelper.getParameterIgnoreCase(request,"dep");
    String org = RequestViewHelper.getParameterIgnoreCase(request,"org");
    String chief = RequestViewHelper.getParameterIgnoreCase(request,"chief");
    String deputy = RequestViewHelper.getParameterIgnoreCase(request,"deputy");
    String wfone = RequestViewHelper.getParameterIgnoreCase(request,"wfone");
    String mfone = RequestViewHelper.getParameterIgnoreCase(request,"mfone");
    String hfone = RequestViewHelper.getParameterIgnoreCase(request,"hfone");
    String language = RequestViewHelper.getParameterIgnoreCase(request,"language");

    // Password handling depends on this permission check. Any exception from the check is
    // swallowed and treated as lacking the permission, and the password parameter is then ignored
    // entirely.
    boolean codeRedactorRight = false;
    try {
			codeRedactorRight = siteLogic.hasAnyPermission(context, 16384L);
		} catch (Exception e) {
		}
		if (codeRedactorRight) {
			if (password != null) {
				if (password.equals(""))
					ret += messages.getString(userLanguage, "errors.emptypassword")+ "<br>";

				// An empty password is reported yet still set on the user.
				context.setPassword(NameSanitizer.sanitize(password));
			} else {
				ret += messages.getString(userLanguage, "errors.emptypassword") + "\n";
			}
		}

    if (fname != null) {
      if (fname.equals(""))
        ret += messages.getString(userLanguage, "errors.emptyfirstname")+ "<br>";

      context.setFirstName(NameSanitizer.sanitize(fname));
    } else
      ret += messages.getString(userLanguage, "errors.emptyfirstname") + "\n";

    if ( mname != null ){
      context.setMiddleName(NameSanitizer.sanitize(mname));
    }

    if (lname != null) {
      if (lname.equals(""))
        ret += messages.getString(userLanguage, "errors.emptylastname")+ "<br>";

      context.setLastName(NameSanitizer.sanitize(lname));
    } else
        ret += messages.getString(userLanguage, "errors.emptylastname")+"<br>";

    if (sex != null)
      context.setSex(new Boolean(sex));

    if (email != null) {
      if (email.equals(""))
        ret += messages.getString(userLanguage, "errors.emptyemail")+ "<br>";

      context.setEmail(NameSanitizer.sanitize(email));
    } else
      ret += messages.getString(userLanguage, "errors.emptyemail") + "<br>";




    if (position != null)
      context.setPost(NameSanitizer.sanitize(position));

    if(dep!=null)
      context.setDepartment(NameSanitizer.sanitize(dep));

    if(org!=null)
      context.setOrganization(NameSanitizer.sanitize(org));

    if (chief!=null)
      context.setChief(NameSanitizer.sanitize(chief));

    if (deputy!=null)
      context.setDeputy(NameSanitizer.sanitize(deputy));

    if (wfone!=null)
      context.setWorkPhone(NameSanitizer.sanitize(wfone));

    if (mfone!=null)
      context.setMobilePhone(NameSanitizer.sanitize(mfone));

    if (hfone!=null)
      context.setHomePhone(NameSanitizer.sanitize(hfone));

    // The language code is stored as received, without NameSanitizer.
    if (language!=null)
      context.setLanguage(language);



    if (ret.equals(""))	ret=null;


    return ret;
  }


  /**
   * Applies a resource's filename, name, type and system flag. The filename must first pass
   * TextUtils.isSafe; if it does not, the link-error message is returned and nothing on the
   * resource changes. The filename is stored in lower case, e.g. "Logo.PNG" becomes "logo.png".
   */
  public String updateResource(HttpServletRequest request,
      Resource resource, Locale userLanguage) {

    String filename = RequestViewHelper.getParameterIgnoreCase(request,"filename");
  	String name = RequestViewHelper.getParameterIgnoreCase(request,"resourcename");
  	String type = RequestViewHelper.getParameterIgnoreCase(request,"resourcetype");
  	String isSystem = RequestViewHelper.getParameterIgnoreCase(request,"issystem");

		String ret = "";

		if ( !TextUtils.isSafe(filename) ) {
			return messages.getString(userLanguage, "errors.errorlink");
		}

		resource.setFilename(filename.toLowerCase());
		resource.setName( NameSanitizer.sanitize(name) );
		resource.setType( NameSanitizer.sanitize(type) );
		// The presence of the issystem parameter, not its value, sets the system flag.
		resource.setSystem(isSystem!=null);


		// Nothing after the filename check adds a message, so reaching this point always yields
		// null.
		if (ret.equals("")) ret=null;

  	return ret;
  }


  /**
   * Updates a section's name, link, order, administrator and publicity. The name is applied only
   * when both name and admin are non-empty and Engine.checkSectionName accepts it for the given
   * link, id, parent and site.
   */
  public String updateSection(HttpServletRequest request, Section section, Locale userLanguage, User user) throws DatabaseException {

    String name = RequestViewHelper.getParameterIgnoreCase(request,"name");

    String admin = RequestViewHelper.getParameterIgnoreCase(request,"admin");
    String publicity = RequestViewHelper.getParameterIgnoreCase(request,"publicity");
    String zIndex = RequestViewHelper.getParameterIgnoreCase(request,"zindex");

    String ret = "";
    String link = RequestViewHelper.getParameterIgnoreCase(request,"link1");
    if (!name.equals("") && !admin.equals("")) {
    	if (siteLogic.checkSectionName(name, link, section.getId(), section.getParentId(), user.getSiteId())) {
    		section.setName( NameSanitizer.sanitize(name) );
    	} else
    		ret += messages.getString(userLanguage, "errors.existsectionname") + "\n";
    } else
        ret += messages.getString(userLanguage, "errors.emptysectionname") + "\n";


		// The unsafe-link check returns early. By then the name may already be set, but the link,
		// order and admin have not been touched.
		if ( !TextUtils.isSafe(link) ) {
			return messages.getString(userLanguage, "errors.errorlink");
		}

    try {
    	// A link rename is attempted only for a stored section (id not 0) and only when the name
    	// step produced no message. Failures are logged and not reported to the caller, and the
    	// link is set on the object regardless.
    	if ( ret.length() == 0 && ( section.getId() != 0L) ) {
    		siteLogic.renameSectionLink(section, link, user.getSiteId(), user.getId());
    	}
    } catch (Exception e) {
    	Log2.logError(getClass(), e);
    }

		section.setLink(link);

    // zindex and admin must be numeric; otherwise NumberFormatException propagates from here,
    // after the link has already been set.
    section.setZIndex(Integer.parseInt(zIndex));
    section.setAdminID( new Long(admin) );
    // Puts an entry keyed by the administrator's id with FlagPair(-1L, 0L) into the section's
    // user-permission map.
    section.getUserPermissions().put(new Long(admin),new FlagPair(-1L,0L) );
    section.setStatus( publicity != null );

    if (ret.equals(""))	ret=null;

    return ret;
  }



  /**
   * Updates site identity, SMTP settings and language from the form, taking site and user ids from
   * the session's "user" attribute. Always returns null. An invalid URL instead throws
   * UnsupportedOperationException, after the SSL, e-mail and name fields have already been
   * applied.
   */
  public String updateSite(HttpServletRequest request, Site site, HttpSession session) {

    User user = (User)session.getAttribute("user");

    String name = RequestViewHelper.getParameterIgnoreCase(request,"name");
    String url = RequestViewHelper.getParameterIgnoreCase(request,"url");
    String admin = RequestViewHelper.getParameterIgnoreCase(request,"admin");

    String language = RequestViewHelper.getParameterIgnoreCase(request,"language");
    String smtphost = RequestViewHelper.getParameterIgnoreCase(request,"smtphost");
    String smtpport = RequestViewHelper.getParameterIgnoreCase(request,"smtpport");
    // smtpauth, sslRealmProtection and onEmail are checkboxes: only their presence matters.
    boolean smtpauthorization = RequestViewHelper.getParameterIgnoreCase(request,"smtpauth")!=null;
    String smtplogin = RequestViewHelper.getParameterIgnoreCase(request,"smtplogin");
    String smtppass = RequestViewHelper.getParameterIgnoreCase(request,"smtppasswd");
    String isPassChange = RequestViewHelper.getParameterIgnoreCase(request,"passwordChanged");
    boolean SSLRealmProtection = RequestViewHelper.getParameterIgnoreCase(request,"sslRealmProtection")!=null;
    boolean OnEmail = RequestViewHelper.getParameterIgnoreCase(request,"onEmail")!=null;

    String ret = "";

    site.setSSLRealmProtection(SSLRealmProtection);
    site.setOnEmail(OnEmail);

    if(name!=null)
      site.setName(NameSanitizer.sanitize(name));

    if(url!=null) {
    	if ( !siteLogic.isValidUrl(url) ) {
    		throw new UnsupportedOperationException();
    	}
      site.setURL(NameSanitizer.sanitize(url));
    }

    if(admin!=null)
      site.setAdminID(new Long(admin));

    if(smtphost!=null)
      site.setSmtphost(smtphost);

    if(smtpport!=null)
      site.setSmtpport(Integer.parseInt(smtpport));

    // A language change is propagated: each template and page of the user's site gets the new
    // language and is saved through Engine.updateData with the session id. Any exception is logged
    // and ends the loops. Items after the failing one keep the old language, while the site
    // already has the new one.
    if(language!=null && !site.getLanguage().equals(language)) {

      try{

        site.setLanguage(NameSanitizer.sanitize(language));

        Template allTemplates[] = siteLogic.getTemplates(user.getSiteId());
        for (int i=0; i < allTemplates.length; i++) {
          allTemplates[i].setLanguage(site.getLanguage());
          siteLogic.updateData(allTemplates[i],
            user.getSiteId(), user.getId(), session.getId());
        }

        Page allPages[] = siteLogic.getPages(user.getSiteId());
        for (int i=0; i < allPages.length; i++) {
          allPages[i].setLanguage(site.getLanguage());
          siteLogic.updateData(allPages[i],
            user.getSiteId(), user.getId(), session.getId());
        }
      }catch(Exception ex) {
        Log2.logError(getClass(), ex);
      }
    }

    // With authentication on, the SMTP password is replaced only when passwordChanged is present
    // and not "0", so a form submitted with that flag at "0" keeps the stored password. With
    // authentication off, both login and password are cleared to null.
    if(smtpauthorization) {

      site.setSmtplogin(smtplogin);

      if(isPassChange!=null && !isPassChange.equals("0"))
        site.setSmtppass(smtppass);

    }else{
      site.setSmtplogin(null);
      site.setSmtppass(null);
    }

    if (ret.equals(""))	ret=null;

    return ret;

  }

  /**
   * Applies the SMTP host and port, system language, skin and editor, each only when its parameter
   * is present. smtpport and editor must be integers, or NumberFormatException propagates with the
   * earlier fields already set. Always returns null.
   */
  public String updateSiteSettings(HttpServletRequest request, Site site) {

    String smtphost = RequestViewHelper.getParameterIgnoreCase(request,"smtphost");
    String smtpport = RequestViewHelper.getParameterIgnoreCase(request,"smtpport");
    String site_language = RequestViewHelper.getParameterIgnoreCase(request,"language");
    String skin = RequestViewHelper.getParameterIgnoreCase(request,"skin");
		String editor = RequestViewHelper.getParameterIgnoreCase(request,"editor");
    String ret = "";


    if(smtphost!=null)
      site.setSmtphost(NameSanitizer.sanitize(smtphost));

    if(smtpport!=null)
      site.setSmtpport(Integer.parseInt(NameSanitizer.sanitize(smtpport)));

    if(site_language!=null)
      site.setSystem_language(NameSanitizer.sanitize(site_language));

    if(skin!=null)
      site.setSkin(NameSanitizer.sanitize(skin));

		if(editor!=null)
      site.setEditor(Integer.parseInt(editor));

    if (ret.equals(""))	ret=null;

    return ret;

  }

  /**
   * Fills Page properties from the request.
   * Returns null if everything is ok, otherwise returns error message
   *
   * @param request FileUploadReader
   * @param page Page edited page
   * @return String null if there are no errors, otherwise error message
   * @throws DatabaseException
   * @throws CacheException
   */

  public String updatePage(FileUploadReader request,
      Page page, User user, String sessionId)
		throws DatabaseException, CacheException {

    Locale userLanguage = user.getLocale();
    String name = request.getParameter("name");
    String section = request.getParameter("section");
    String title = request.getParameter("title");
    request.getParameter("author");
    String dateFrom = request.getParameter("datefrom");
    String dateTill = request.getParameter("datetill");
    String hasImage = request.getParameter("hasimage");
    String hasSummary = request.getParameter("hassummary");
    String summary = request.getParameter("summary");
    String publicity = request.getParameter("publicity");
    String news = request.getParameter("news");
    String main = request.getParameter("main");
    String zindex = request.getParameter("zindex");

    String link1 = request.getParameter("link1");


    String ret = "";


    // The parent section id must be present and numeric. Otherwise new Long throws
    // NumberFormatException before any other change.
    page.setParentId( new Long(section) );

    // An unsafe link returns the link error with only the parent id changed.
    if ( !TextUtils.isSafe(link1) ) {
    	return messages.getString(userLanguage,"errors.errorlink");
    }
    page.setLink(link1);

    // The page is saved here with only its new parent and link. The title, summary, flags, name
    // and dates below are applied to the in-memory object after this save. A
    // ResourceStoreException returns the logic-error message and skips all of those later fields.
    try{
    	this.siteLogic.updateData(page, user.getSiteId(), user.getId(), sessionId);
    }catch(ResourceStoreException ex) {
      return messages.getString(userLanguage, "errors.logicexception");
    }

    page.setTitle( NameSanitizer.sanitize(title) );

    // Summaries longer than 500000 characters are cut to their first 500001 characters before
    // sanitizing; for example, a 600000-character summary keeps 500001.
    if(summary.length()> 500000) {
      summary = summary.substring(0, 500001);
    }
    page.setSummary( NameSanitizer.sanitize(summary) );
    page.setHasSummary(hasSummary!=null);
    page.setHasImage(hasImage!=null);
    page.setStatus(publicity!=null);
    page.setMain(main!=null);
    page.setNews(news!=null);
    page.setZIndex( Integer.parseInt(zindex) );

    if (name.equals("")) {
      ret += messages.getString(userLanguage, "errors.emptypagename") + "\n";
    } else {
      // Name uniqueness is checked against the link, id, parent and site through
      // Engine.checkPageName. A refused or empty name leaves the previous name and adds a message.
      boolean canChange = this.siteLogic.checkPageName(name, link1, page.getId(), page.getParentId(), user.getSiteId());
      if (canChange) {
        page.setName(NameSanitizer.sanitize(name));
      } else {
        ret += messages.getString(userLanguage, "errors.existpagename") + "\n";
      }
    }

    // Publication dates follow the same rule as user terms: empty clears to 0, parsable
    // MEDIUM-format text is stored in milliseconds, and failures keep the old value and add an
    // error.
    if (dateFrom != null) {
      if (dateFrom.equals("")) {
        page.setPublicationTime(0);
      } else {
        try {
          page.setPublicationTime(
              DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateFrom).getTime()
          );
        } catch (ParseException e) {
          ret += messages.getString(userLanguage, "errors.start_publication") + "<br>";
        }
      }
    }
    if (dateTill != null) {
      if(dateTill.equals("")) {
        page.setUnpublicationTime(0);
      } else {
        try {
          page.setUnpublicationTime(
              DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateTill).getTime()
          );
        } catch (ParseException e) {
          ret += messages.getString(userLanguage, "errors.stop_publication") + "<br>";
        }
      }
    }

    if (ret.equals(""))	ret=null;

    return ret;
  }

  /**
   * Updates an XML part from the form. Each change is mirrored onto the page only when the page's
   * XML id equals the part's id, so editing any other part leaves the page untouched.
   */
  public String updatePageFromXml(XMLPart XMLpart,	HttpServletRequest request,
  	Locale userLanguage, Page page) throws DatabaseException, CacheException {


    String ret = "";

    String title = RequestViewHelper.getParameterIgnoreCase(request,"title");
    RequestViewHelper.getParameterIgnoreCase(request,"author");
    String dateFrom = RequestViewHelper.getParameterIgnoreCase(request,"datefrom");
    String dateTill = RequestViewHelper.getParameterIgnoreCase(request,"datetill");

    String summary = RequestViewHelper.getParameterIgnoreCase(request,"summary");
    String publicity = RequestViewHelper.getParameterIgnoreCase(request,"publicity");

    XMLpart.setTitle( NameSanitizer.sanitize(title) );

    if ( page.getXMLID() == XMLpart.getId() ) {
    	page.setTitle( NameSanitizer.sanitize(title) );
    }

    // The summary is optional here, unlike in updatePage; when it is present it gets the same
    // 500000-character cut.
    if(summary!=null) {
      if(summary .length()> 500000) {
        summary = summary.substring(0, 500001);
      }
      XMLpart.setSummary( NameSanitizer.sanitize(summary) );
      
      if ( page.getXMLID() == XMLpart.getId() ) {
      	page.setSummary( NameSanitizer.sanitize(summary) );
      }
    }

    XMLpart.setStatus(publicity!=null);
    if ( page.getXMLID() == XMLpart.getId() ) {
    	page.setStatus(publicity!=null);
    }

    // A parsed date is computed once and written to the part and, when mirrored, to the page. An
    // empty date clears only the part's date, not the page's.
    if(dateFrom!=null) {
      if(dateFrom.equals("")) {
        XMLpart.setBegin_date(0);
      }else {
        try{
          java.util.Date dt = DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateFrom);
          XMLpart.setBegin_date(dt.getTime());
          if ( page.getXMLID() == XMLpart.getId() ) {
          	page.setPublicationTime(dt.getTime());
          }
        }catch(ParseException ex){
          ret += messages.getString(userLanguage, "errors.start_publication")+"<br>";

        }
      }
    }

    if(dateTill!=null) {
      if(dateTill.equals("")) {
        XMLpart.setEnd_date(0);
      }else{
        try{
          java.util.Date dt = DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateTill);
          XMLpart.setEnd_date(dt.getTime());
        	if ( page.getXMLID() == XMLpart.getId() ) {
        		page.setUnpublicationTime(dt.getTime());
        	}
        }catch(ParseException ex){
          ret += messages.getString(userLanguage, "errors.stop_publication")+"<br>";
        }
      }
    }

    if (ret.equals(""))	ret=null;


    return ret;

  }

  /**
   * Validates the publication dates in the request.
   * Returns null if everything is ok, otherwise returns error message
   *
   * @param request HttpServletRequest
   * @return String null if there are no errors, otherwise error message
   */
  public String validatePublicationDates(HttpServletRequest request, Locale userLanguage,
  	 long startPublication, long stopPublication) {

    // Only checks that the from and till parameters parse in the locale's MEDIUM format. Nothing
    // is stored and the parsed values are discarded; empty or missing values are accepted.
    String dateFrom = RequestViewHelper.getParameterIgnoreCase(request,"from");
    String dateTill = RequestViewHelper.getParameterIgnoreCase(request,"till");

    String ret = "";

    if (dateFrom != null) {
      if (!dateFrom.equals("")) {
        try {
        	DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateFrom).getTime();
        } catch (ParseException e) {
          ret += messages.getString(userLanguage, "errors.start_publication") + "<br>";
        }
      }
    }

    if (dateTill != null) {
      if(!dateTill.equals("")) {
        try {
        	DateFormat.getDateInstance(DateFormat.MEDIUM, userLanguage).parse(dateTill).getTime();
        } catch (ParseException e) {
          ret += messages.getString(userLanguage, "errors.stop_publication") + "<br>";
        }
      }
    }

    if (ret.equals(""))	ret=null;

    return ret;
  }

  /**
   * Fills a group from the request.
   * Returns null if everything is ok, otherwise returns error message
   *
   * @param request HttpServletRequest
   * @param group Group edited group
   * @return string null if there are no errors, otherwise error message
   */
	public String validateGroup(HttpServletRequest request, User user, 
		 Group group, Locale userLanguage ) throws DatabaseException { 

		String ret = "";

		String name = RequestViewHelper.getParameterIgnoreCase(request,"name");
		String notes = RequestViewHelper.getParameterIgnoreCase(request,"notes");

		if ( name != null ) {
				
			long groupID = group.getId();
      String groupName = group.getName();
      
			// Same rule as for logins: an existing group (non-zero id) may keep its own name,
			// otherwise the name must be free on the user's site.
			if ( ( ( groupID != 0L ) && (groupName.equals(name) ) ) ||  
					 !siteLogic.isGroupNameTaken(name, user.getSiteId()) ) {
				if ( name.equals("") ) {
					ret += messages.getString(userLanguage, "errors.emptygroupname")+"<br>";
				}
				group.setName(NameSanitizer.sanitize(name));
				
			} else {
				// A taken name is echoed, sanitized and quoted, above the message, and the group
				// keeps its old name.
				ret += "\"" + NameSanitizer.sanitize(name) + "\"<br>";
				ret += messages.getString(userLanguage, "errors.groupwithnamexists") + "<br>";
			}
		} else {
			ret += messages.getString(userLanguage, "errors.emptygroupname") + "\n";
		}

		if( notes !=null )
			group.setNotes( NameSanitizer.sanitize(notes) );

		// Errors are wrapped in a red font block with leading and trailing breaks.
		if ( ret.equals("") )
			return null;
		else
			return "<font color=#FF0000><br>" + ret + "<br></font>";

	}

  /**
   * Updates a template's notes and draft status. When a language parameter is present, it first
   * creates a language variant of the template. Any exception is logged and rethrown as
   * DatabaseException carrying its text. Reaching the end always returns null, because nothing is
   * added to ret.
   */
  public String updateTemplate(HttpServletRequest request, Template template, HttpSession session )
		throws DatabaseException {
		String ret = "";

    try{

      User context = (User)session.getAttribute("user");
      long userId = context.getId();
      long siteId	= context.getSiteId();
      long templateID = template.getId();
      String sessionID = session.getId();

      String language = RequestViewHelper.getParameterIgnoreCase(request,"language");

      RequestViewHelper.getParameterIgnoreCase(request,"create");

      String notes = RequestViewHelper.getParameterIgnoreCase(request,"notes");

      // Missing notes become an empty string, so the notes branch below always runs and blanks the
      // notes when the field is absent.
      if(notes==null) notes="";


      // Building the variant follows this order. First, fetch the transform source of the template
      // in the site's default language and split it with EditableXslBuilder. Next, save the
      // template half as a token and wrap it in a new XMLPart. Then save the stylesheet half as a
      // token and record its id in a new Limits record. Only after that does the template point at
      // the saved part and limits ids.
      if ( language != null) {


        template.setLanguage(language);

        String siteDefaultLanguageTemplateID = siteLogic.getTransformSource(templateID, siteId, siteLogic.getSite(siteId).getLanguage()).getHtml();
        EditableXslBuilder xsl = new EditableXslBuilder(siteDefaultLanguageTemplateID,"");

        Token XMLToken = new Token(xsl.getTemplate());
        Entity XML = this.siteLogic.saveToken(XMLToken, siteId);

        XMLPart newPart = new XMLPart();
        newPart.setContentID( XML.getId() );
        XMLPart part = this.siteLogic.saveXmlPart(newPart, siteId);

        Token XSLToken = new Token(xsl.getStylesheet());
        Entity XSL = this.siteLogic.saveToken(XSLToken, siteId);
        Limits limits = new Limits();
        // The new Limits carries link ids in its numeric slots: max count holds the stylesheet
        // token id and warn size the XML part id, and min size is set to the template id further
        // down.
        limits.setMaxCount( XSL.getId() );

        limits.setWarnSize( part.getId() );
        limits = this.siteLogic.saveLimits(limits, siteId);
        

        template.setXMLID( part.getId() );
        template.setXSLID( limits.getId() );

        // These back-references are filled after the first save, because the saved limits id is
        // needed for the template first; updateLimits then persists them.
        limits.setMinSize(templateID);
        limits.setLanguage(language);
        limits.setAuthorId(userId);

        template.setAuthorId(userId);

        this.siteLogic.updateLimits(limits, siteId, userId, sessionID);

        // The part is tied back to the template and tagged with the new language before its
        // update.
        part.setDataID( templateID );
        part.setLanguage(language);

        this.siteLogic.updateXmlPart(part, siteId, userId, sessionID);

        // Log
        String[] params = { template.getName(), ( new Locale(language) ).getDisplayLanguage(context.getLocale()) };
        // Queues event 41 with the template name and the language's display name in the editor's
        // locale.
        EventLog.queueLoggerEvent(41, context, params);

      }

      // Looks up the limits record for the template's current language, which after a language
      // change is the new one. When it is null, only the template receives the notes and status.
      Limits limits = this.siteLogic.getLimitsRealization(templateID, template.getLanguage(), siteId);

      if(notes!=null){
        template.setNotes(NameSanitizer.sanitize(notes));
        if(limits!=null)
          limits.setMessage(template.getNotes());
      }
	
			// The draft flag is true only for the exact text "true". The same value enables or
			// disables the limits record, which is then saved.
			boolean newStatus = RequestViewHelper.getParameterIgnoreCase(request,"status").equals("true");

			template.setDraft( newStatus );
			if ( limits != null ) {
				limits.setEnabled( newStatus );
				this.siteLogic.updateLimits(limits, siteId, userId, sessionID);
			}

			if ( ret.equals("") )
				return null;
			else
				return "<font color=#FF0000><br>" + ret + "<br></font>";

    }catch(Exception e) {
    	Log2.logError(getClass(), e);
      throw new DatabaseException(e.toString(), e);
    }
	}

  /**
   * Checks installation settings by opening and immediately closing a TCP connection to the
   * database host and port. Only if that connection succeeds does it call Engine.register and map
   * the return code to a message: 0 adds nothing, 1 to 3 add specific messages, and any other code
   * adds a generic one. The SMTP host and port are probed the same way independently. Returns null
   * when nothing failed, otherwise the messages in a red font block.
   */
  public String checkInstallOptions(HttpServletRequest request, Locale userLanguage) {
			StringBuffer err = new StringBuffer();
			BundleCache messages = new BundleCache();
			String dbname = RequestViewHelper.getParameterIgnoreCase(request,"server");
			String dbport = RequestViewHelper.getParameterIgnoreCase(request,"port");
			try {
				new Socket(dbname, Integer.parseInt(dbport)).close();
				switch ( siteLogic.register(
					dbname,
					dbport,
					RequestViewHelper.getParameterIgnoreCase(request,"username"),
					RequestViewHelper.getParameterIgnoreCase(request,"password"),
					RequestViewHelper.getParameterIgnoreCase(request,"db_name")) ) {
					case 1: err.append(messages.getString(userLanguage, "checkInstallOptions.errorInuNameorPass") + "<br>" );  break;
					case 2: err.append(messages.getString(userLanguage, "checkInstallOptions.errorInDbName") + "<br>");  break;
					case 3: err.append(messages.getString(userLanguage, "checkInstallOptions.errorInRespondCorrectly") + " " + dbname + ":" + dbport + "<br>"); break;
					case 0: break;
					default: err.append(messages.getString(userLanguage, "checkInstallOptions.errorInUnknownDbError") + "<br>");
				}
			} catch ( java.lang.NumberFormatException e ) {
				err.append(messages.getString(userLanguage, "checkInstallOptions.errorInPort") + "<br>");
			} catch ( IOException e ) {
				err.append(messages.getString(userLanguage, "checkInstallOptions.errorInHost") + " " + dbname + ":" + dbport + "<br>");
			}

			// The database variables are reused for the SMTP probe, so the SMTP messages show the
			// SMTP host and port.
			dbname = RequestViewHelper.getParameterIgnoreCase(request,"smtphost");
			dbport = RequestViewHelper.getParameterIgnoreCase(request,"smtpport");

			try {
				new Socket(dbname, Integer.parseInt(dbport)).close();
			} catch ( java.lang.NumberFormatException e ) {
				err.append(messages.getString(userLanguage, "checkInstallOptions.errorInSMTPPort") + "<br>");
			} catch ( IOException e ) {
				err.append(messages.getString(userLanguage, "checkInstallOptions.errorInSMTPHost")+ " " + dbname + ":" + dbport + "<br>");
			}

			if ( err.toString().length() == 0 ) {
				return null;
			} else {
				err.insert(0, "<font color=#FF0000><br>");
				err.append("<br></font>");
				return err.toString();
			}
		
		
  }
	/**
	 * Changes the top, left, width and position of a menu according to the parameters of the request.
	 * @param request request where the users set the values of the menu layout
	 * @param menu menu which layout will be updated
	 * @throws DatabaseException
	 */
	public String updateMenuLayout(HttpServletRequest request, SimpleMenu menu, Locale userLanguage)
		throws DatabaseException
	{
		// Top, left and width are parsed in that order, and the first non-integer stops the rest.
		// For example, a bad left value leaves the new top applied and width unchanged. One
		// message covers all three. Returns an empty string, not null, when parsing succeeds.
		String ret = "";
		try{
			menu.setTop(Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request,"menu top")));
			menu.setLeft(Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request,"menu left")));
			menu.setWidth(Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request,"menu width")));
		}catch(NumberFormatException e){
			ret += messages.getString(userLanguage, "errors.menu_top_not_integer") + "<br>";
		}
		// Position is stored as pos1 and pos2 joined with a colon, e.g. "10" and "20" give
		// "10:20"; a missing part appears as "null" through string concatenation.
		menu.setPosition(RequestViewHelper.getParameterIgnoreCase(request,"pos1") + ":" + RequestViewHelper.getParameterIgnoreCase(request,"pos2"));
		menu.setTextAlignment(RequestViewHelper.getParameterIgnoreCase(request, "align"));
		// Each checkbox is converted to 1 when present and 0 when absent.
		menu.setAlwaysVisible(RequestViewHelper.getParameterIgnoreCase(request, "always visible") != null ? 1 : 0);
		menu.setScroll(RequestViewHelper.getParameterIgnoreCase(request, "follow scrolling") !=null ? 1 : 0);
		menu.setHorisontal(RequestViewHelper.getParameterIgnoreCase(request, "horisontal menu") != null ? 1 : 0);
		menu.setKeepAlive(RequestViewHelper.getParameterIgnoreCase(request, "keep alive") != null ? 1 : 0);
		menu.setOpenOnClick(RequestViewHelper.getParameterIgnoreCase(request, "open onclick") != null ? 1 : 0);
		return ret;
	}	
	/**
	 * Takes general settings up and changes them.
	 * @param request
	 * @param menu
	 * @param userLanguage
	 * @throws DatabaseException
	 */
	public String updateMenuSettings(HttpServletRequest request, SimpleMenu menu, Locale userLanguage)
		throws DatabaseException
	{
		// Returns an empty string on success; otherwise the text of the exception raised while
		// reading the level items.
		String ret = "";
		menu.setName(NameSanitizer.sanitize(RequestViewHelper.getParameterIgnoreCase(request,"name")));
		// The full-function mode is on when the simple checkbox is absent.
		menu.setFullFunctionalMenu(RequestViewHelper.getParameterIgnoreCase(request, "simple") == null);
		try{
			// Source ids are loaded one by one through Engine.getData for the menu's site. Any
			// failure, including a missing parameter (null array) or a non-numeric id, discards
			// the partial list and sets an empty source.
			String[] ids = ((ServletRequest) request).getParameterValues("source");
			Vector vct = new Vector();
			Engine logic = Engine.getInstance();
			for(int i=0; i<ids.length; i++)
				vct.add(logic.getData(Long.parseLong(ids[i]), menu.getSiteID()));
			menu.setSource(vct);
		}catch(Exception e){
			menu.setSource(new Vector());
		}

		// max depth is one more than the requested level
		int depth = Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request, "level")) +1;
		// Example: level "2" gives depth 3, so menu_text1 to menu_text3 are parsed into child[0]
		// to child[2]. A non-numeric level is not caught and propagates.
		menu.setMaxDepth( depth);
		// Values are written into the array returned by getChild. Any failure, such as a missing
		// item parameter or a depth larger than the array, stops the loop and appends the
		// exception text to ret.
		long[] child = menu.getChild();
		Engine.getInstance();
		
		try {
			for(int i=1; i<depth+1; i++) {
				child[i-1] = Long.parseLong(RequestViewHelper.getParameterIgnoreCase(request, "menu_text" + i)); 
																
			}
		}catch(Exception e) { 
			ret +=  e; 
		} 
		return ret;


	}
	/**
	 * Gets style from request and sets them to the style of a menu. If there are any errors in style format returns
	 * error string, otherwise returns a null value. 
	 */
	public String updateMenuStyle(HttpServletRequest request, Style style, Locale userLanguage)
		throws DatabaseException{

		// Stays null on success. A NumberFormatException from font_size or menu_item_pad replaces
		// it with the exception text, and the fields set before the failure stay changed.
		String ret = null;

		try {
			style.setMouseOffFontColor(RequestViewHelper.getParameterIgnoreCase(request, "mouse_off_f_color"));
			style.setMouseOffBgColor(RequestViewHelper.getParameterIgnoreCase(request, "mouse_off_b_color"));
			style.setMouseOnFontColor(RequestViewHelper.getParameterIgnoreCase(request, "mouse_on_f_color"));
			style.setMouseOnBgColor(RequestViewHelper.getParameterIgnoreCase(request, "mouse_on_b_color"));
			style.setBorderColor(RequestViewHelper.getParameterIgnoreCase(request, "menu_border_color"));

			String name = RequestViewHelper.getParameterIgnoreCase(request, "style_name");

			// Renaming resets the style id to 0L; the remaining fields are then written onto the
			// same object.
			if(!name.equals(style.getName())) {
				style.setName(name); style.setId(0L);
			}
			String fontsize_type = RequestViewHelper.getParameterIgnoreCase(request, "font_size_type");
			// Font size is the number times -1 when the type ends in "m", and times 1000 when it
			// ends in "t". For example, size 12 gives -12 for a type ending in "m", 12000 for one
			// ending in "t", and 12 otherwise.
			style.setFontSize(
				Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request, "font_size")) *
				( fontsize_type.endsWith("m") ? -1 : 1 ) * ( fontsize_type.endsWith("t") ? 1000 : 1 ));
			style.setFontStyle(RequestViewHelper.getParameterIgnoreCase(request, "font_style"));
			style.setFontWeight(RequestViewHelper.getParameterIgnoreCase(request, "font_weight"));
			style.setFontName(RequestViewHelper.getParameterIgnoreCase(request, "font_name"));
			style.setMenuItemPadding(Integer.parseInt(RequestViewHelper.getParameterIgnoreCase(request, "menu_item_pad")));

			// The 3D border is only ever switched on here; an absent checkbox leaves the previous
			// value.
			if(RequestViewHelper.getParameterIgnoreCase(request, "3d_bs") != null)
				style.setBorder3d("3d_yes");
			style.setHigh3dColor(RequestViewHelper.getParameterIgnoreCase(request, "high_color"));
			style.setLow3dColor(RequestViewHelper.getParameterIgnoreCase(request, "low_color"));
			style.setCurrentFontColor(RequestViewHelper.getParameterIgnoreCase(request, "cur_page_f_color"));
			style.setCurrentBgColor(RequestViewHelper.getParameterIgnoreCase(request, "cur_page_b_color"));
			style.setHeaderFontColor(RequestViewHelper.getParameterIgnoreCase(request, "menu_header_f_color"));
			style.setHeaderBgColor(RequestViewHelper.getParameterIgnoreCase(request, "menu_header_b_color"));
			style.setMouseOffTextDecorationFF(RequestViewHelper.getParameterIgnoreCase(request, "mouse_off_t_decoration"));
			style.setMouseOnTextDecorationFF(RequestViewHelper.getParameterIgnoreCase(request, "mouse_on_t_decoration"));

		}
		catch (NumberFormatException e) { //Number is incorrectly encoded
			ret = e.toString();
			Log2.logError(getClass(), e);
		}
		return ret;
	}
	/**
	 * Replaces the menu's sources with the data items named by the did parameters, loaded for the
	 * given site. Ids that are non-numeric or fail to load are skipped without a message, and no
	 * did values yield an empty source. Always returns null.
	 */
	public String setMenuSourcesFromRequest(HttpServletRequest request, SimpleMenu menu, Locale userLanguage, long siteid) throws DatabaseException {
		String ret = null;
		Vector allNews = new Vector();
		String[] did = ((ServletRequest) request).getParameterValues("did");

		if(did!=null){
			for(int i=0; i<did.length; i++){
				try {
					allNews.add(this.siteLogic.getData(Long.parseLong(did[i]), siteid));
				} catch(DatabaseException e) {
				} catch(CacheException e) {
				} catch(NumberFormatException e) {
				}
			}
		}
		menu.setSource(allNews);
		return ret;
	}
	/**
	 * Appends the loaded did items to the vector returned by getSource and sets it back. Skipped
	 * ids follow the same rules as in setMenuSourcesFromRequest, and an id already present is
	 * added again.
	 */
	public String addMenuSources(HttpServletRequest request, SimpleMenu menu, Locale userLanguage, long siteid) throws DatabaseException {
		String ret = null;
		Vector allNews = menu.getSource();
		String[] did = ((ServletRequest) request).getParameterValues("did");

		if(did!=null){
			for(int i=0; i<did.length; i++){
				try {
					allNews.add(this.siteLogic.getData(Long.parseLong(did[i]), siteid));
				} catch(DatabaseException e) {
				} catch(CacheException e) {
				} catch(NumberFormatException e) {
				}
			}
		}
		menu.setSource(allNews);
		return ret;
	}
	/**
	 * For each did value, removes the first source entry whose Data id matches, so an id listed
	 * twice removes two matching entries. A non-numeric id throws NumberFormatException when it is
	 * first compared, after earlier ids have already been removed.
	 */
	public String removeMenuSources(HttpServletRequest request, SimpleMenu menu, Locale userLanguage, long siteid) throws DatabaseException {
		String ret = null;
		Vector news = menu.getSource();
		String[] did = ((ServletRequest) request).getParameterValues("did");

		if (did!=null) {
			for(int i=0; i<did.length; i++)
				for (int j=0; j<news.size(); j++)
					if ( ((Data)news.get(j)).getId() == Long.parseLong(did[i]) ) {
						// The break stops after one removal per id, which also avoids skipping the
						// element that shifts into index j.
						news.remove(j);
						break;
					}
		}

		menu.setSource(news);
		return ret;
	}
}
