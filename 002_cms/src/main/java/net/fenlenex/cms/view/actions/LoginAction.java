/*
 * Logs a user in from the "_login" and "_passwd" parameters. The site is found from the request
 * host, the attempt is queued as an event, and the credentials are checked against that site. A
 * found user is still refused if the session registry already holds a session for them or if they
 * cannot log on. Otherwise the user, a session listener and a main menu bean go into the session.
 * The target is then a stored post-login redirect, the user's start action, or a first page chosen
 * from the stored menu position and permission, with updateActiveMenu saving the new position.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class LoginAction extends Action {
  
  /**
   * Both collaborators are created once per action instance and shared by every request that
   * instance handles.
   */
  Engine logic = Engine.getInstance();
  BundleCache bundleCache = new BundleCache();
  
  /**
   * Performs the tasks which are neccessary to login an user
   */
  public synchronized Forward 
    perform(HttpServlet servlet, HttpServletRequest request, 
            HttpServletResponse response)
            throws IOException, ServletException {
              
    HttpSession session;
    String login;
    String passwd;
    boolean secure;
    
    Site site = null;
    
    User u = null;
    
    String remoteHost = request.getRemoteHost();
    
    session = request.getSession();
    login = request.getParameter("_login");
    passwd = request.getParameter("_passwd");
    
    String scheme = request.getScheme();
    
    // The flag reflects only the request scheme and is passed to both the attempt event and the
    // success event.
    if(scheme.equalsIgnoreCase("https"))
      secure = true;
    else
      secure = false;

    try {
      
      // The backend is refreshed before every lookup, so the site and the user come from current
      // data.
      logic.refreshBackend();
      URL url = new URL(request.getRequestURL().toString());
      
      site = logic.findSiteByUrl(url.getHost());
      
      
      // The attempt is queued before the user lookup and whatever its outcome, using the raw login
      // name and the remote host.
      EventLog.queueLoginAttempt(login, remoteHost, secure);
      
      u = logic.findUserOnSite(login, passwd, site);
    }
    catch(DatabaseException dbex) {
      
      Log2.logError(getClass(), dbex);
      
      return new ErrorForward(request, 
          bundleCache.getString("errors.databaseexception", null, request));
      
    } catch(MalformedURLException e) {
      
      // A malformed request URL is only logged: site and u stay null, and the flow falls through
      // to the invalid-user message with an empty site URL.
      Log2.logError(getClass(), e);
      
    }
    
    String siteURL = "";
        
    if(site != null)
      siteURL = site.getURL();
    
    // The message puts the quoted site URL between two bundle strings; u is null here, so null is
    // what both lookups receive.
    if(u == null) {
      request.setAttribute("message", 
          "" 
          + bundleCache.getString("errors.invaliduser.begin", u, request)
          + " '" + siteURL + "' "
          + bundleCache.getString("errors.invaliduser.end", u, request));
      
      return showLoginPage(request, servlet);
    }
    
    ServletContext servletContext = session.getServletContext();
    // The registry is read from the servlet context attribute "activesessions", so the check
    // covers every session of the application, not just this one.
    SessionRegistry reg = 
      (SessionRegistry)servletContext.getAttribute("activesessions");
    
    if(reg.hasUserSession(u.getId())) {
      
      request.setAttribute("message", bundleCache.getString(
          "errors.userLoggedOn", null, request));

      return showLoginPage(request, servlet);
    }
    
    if(!u.isCanLogon()) {
      
      request.setAttribute("message", bundleCache.getString(
          "errors.logindenied", null, request));

      return showLoginPage(request, servlet);
      
    }
    
    // The user is stored and the login event queued before the listener is attached, so both have
    // already happened if the listener step fails below.
    session.setAttribute("user", u);
    EventLog.queueLoginEvent(u, remoteHost, secure);

    try {
      // An UnsupportedOperationException while creating or binding the listener is reported with
      // the "errors.notLicense" message on the login page.
      session.setAttribute("userlistener", new ActiveSessionListener());
    }
    catch(UnsupportedOperationException usoe) {
      request.setAttribute("message", bundleCache.getString("errors.notLicense", 
          null, request));

      return showLoginPage(request, servlet);
    }

    MainMenuBean menuBean;

    try {
      
      menuBean = new MainMenuBean(u);
      // The bean's active index is one less than the stored menu number, while the submenu is
      // copied unchanged.
      menuBean.setActive(u.getActivMenu() - 1);
      menuBean.setActiveSubmenu(u.getActivSubMenu());
      session.setAttribute("menu", menuBean);

      // Only non-administrators get a "curdir" attribute, which is set to the site they belong to.
      if(u.getPermission().getState() != User.SYSTEM_ADMIN)
        session.setAttribute("curdir", 
          logic.getSite(u.getSiteId()));

	}
	catch(DatabaseException dbex) {
                  
    Log2.logError(getClass(), dbex);
    
	  return new ErrorForward(request, 
          bundleCache.getString("errors.databaseexception", null, request));
	}
	catch(CacheException cex) {
	  return new ErrorForward(request, 
      bundleCache.getString("errors.invaliduser", null, request));
	}

    String firstPage = "";
    
    // First we check if a start action is defined for this user
    String startAction = menuBean.getStartActionForUser();
    
    // A stored redirect target wins over every other destination. Cancel and return actions point
    // at the start action if one exists, and at the profile page otherwise.
    String redirAfterLogin = (String)session.getAttribute("redirafterlogin");

    if(redirAfterLogin != null) {

      redirAfterLogin = TextUtils.decodeUrlSafe(redirAfterLogin);

      if(startAction != null && !startAction.equals("")) {
        session.setAttribute("cancelaction", "/jsp/" + startAction);
        session.setAttribute("returnaction", "/jsp/" + startAction);
      } else {
        session.setAttribute("cancelaction", "/jsp/profile.do");
        session.setAttribute("returnaction", "/jsp/profile.do");
      }

      // Redirect through the front office
      return new Forward(
          response.encodeRedirectURL(FrontOffice.CONTEXT + 
              redirAfterLogin), false);
    }
         
    if(startAction != null && !startAction.equals("")) {
      return new Forward("/jsp/" + startAction);
    }

    // The menu number is read before updateActiveMenu changes it, and the first page is chosen
    // from this old value. A non-administrator at menu 2 goes to the profile page and is moved to
    // 7; any other non-administrator goes to messages and is moved to 2; an administrator goes to
    // the admin page with menu 1.
    int activeMenu = u.getActivMenu();

    updateActiveMenu(u, session);

    // Now we redirect to first page considering permission
    if(u.getPermission().getState() != User.SYSTEM_ADMIN) {
      if(activeMenu != 2) {
        firstPage = "/jsp/messages.do";
      }
      else {
        firstPage = "/jsp/profile.do";
      }
    }
    else
      firstPage = "/jsp/admin.do";

    return new Forward(firstPage);
  }
    
  /**
   * Sets the active menu of the user depending on the permission and stores the user
   */
  private void updateActiveMenu(User u, HttpSession session) {

	  // Non-administrators alternate between two positions: anything other than 2 becomes 2 with
	  // submenu 1, and 2 becomes 7 with submenu -1.
	  if(u.getPermission().getState() != User.SYSTEM_ADMIN) {
	    if(u.getActivMenu() != 2) {
	      u.setActivMenu(2);
	      u.setActivSubMenu(1);
	    } else {
	      u.setActivMenu(7);
	      u.setActivSubMenu(-1);
	    }
	  } else {
	    // Admin menu
	    u.setActivMenu(1);
	    u.setActivSubMenu(5);
	  }

	  // A failed store is printed and ignored, so the changed user is still placed in the session.
	  try {
	    logic.updateUser(u, session.getId());
	  } catch (Exception e) {
	    e.printStackTrace();
	  }

	  session.setAttribute("user", u);
	}

  /**
   * Prepares the page before showing the login screen
   */
  private Forward showLoginPage(HttpServletRequest request, HttpServlet servlet) {
    // The build number and edition are set on every path that shows the login page.
    request.setAttribute("buildNumber", new AppSettings().getString(AppSettings.systemBuildNumber));
    request.setAttribute("systemVersion", Engine.getInstance().getEdition());
    
    String url = request.getRequestURL().toString();
    String unsecureURL = url.substring(url.indexOf(":"), url.lastIndexOf("/") + 1) + "login.do?r=" + Math.random(); 
    String unsecure = "http" + unsecureURL;    
    String secure = "https" + unsecureURL;      
    
    request.setAttribute("secured", secure);
    request.setAttribute("unsecured", unsecure);

    return new Forward("/jsp/login.jsp");
  }
}
