package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.PageShadowing;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * Handles the surface editing actions on a page: saving as draft, completing, publishing,
 * rejecting, leaving the editor and starting to edit.
 */
public class VieweditAction extends Action {

  /**
   * Performs the appropriate action according to the users dialog input.
   */
  public Forward perform(
      HttpServlet servlet,
      HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    Engine engine = Engine.getInstance();
    BundleCache bundles = new BundleCache();

    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();

    // Cleanup the session from values that could be left from former usages.
    clearSessionAttributes(session);

    String isDraft = request.getParameter("draft");

    String pageIdString = request.getParameter("pid");
    String language;
    Page page;
    String redirectURL, backURL, message;

    try {

      // Fall back to the site language
      language = request.getParameter("language");
      if (language == null) {
        language = engine.getSite(user.getSiteId()).getLanguage();
      }

      page = null;
      long pid = 0;

      if (pageIdString != null) {
        pid = Long.parseLong(pageIdString);

        // If a wrong pid was given, we would not be able to fetch the page
        page = engine.getPage(pid, user.getSiteId(), language);

        if (page == null) {
          // Inform the user the page could not be found.
          redirectURL = bundles.getString(locale, "errorbox.warning_title");
          backURL = bundles.getString(locale, "errors.entitynotfoundexception");
          session.setAttribute("hint", new ErrorBoxBean(redirectURL, backURL));
          return (new Forward(session.getAttribute("returnaction").toString()));
        }

        String isCompleted = request.getParameter("completed");
        String isPublishing = request.getParameter("publish");
        String isRejecting = request.getParameter("reject");
        String isBacking = request.getParameter("back");

        // Request coming from the applet
        if (request.getParameter("fromapplet") != null) {

          // Release authors lock and remove page id from list
          engine.unlockEntity(page, session.getId());
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));
        }

        if (isDraft != null) {

          // Release the lock and remove the page id from the list
          engine.unlockEntity(page, session.getId());
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));

          // Load the page's shadow part and update its state
          XMLPart xmlpart = (XMLPart) engine.getEntity(
              PageShadowing.resolveShadowId(page.getId(), user.getSiteId(), language),
              user.getSiteId());
          xmlpart.setState(1);
          xmlpart.setLastModified(System.currentTimeMillis());
          engine.updateXmlPart(xmlpart, user.getSiteId(), user.getId(), session.getId());

          page.setState(1);

          EventLog.queueModuleEvent(31, user.getSiteId(), page.getId(), user.getId(),
              servlet.getServletContext().getRealPath(""), language);
          // Log the action for the user
          EventLog.logDataEvent(31, user, page, language);

          return (new Forward(session.getAttribute("cancelaction").toString()));
        } else if (isCompleted != null) {
          // Release the lock and remove the page id from the list
          engine.unlockEntity(page, session.getId());
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));

          // Load the page's shadow part and update its state
          XMLPart xmlpart = (XMLPart) engine.getEntity(
              PageShadowing.resolveShadowId(page.getId(), user.getSiteId(), language),
              user.getSiteId());
          xmlpart.setState(2);
          xmlpart.setLastModified(System.currentTimeMillis());
          engine.updateXmlPart(xmlpart, user.getSiteId(), user.getId(), session.getId());
          page.setState(2);

          EventLog.queueModuleEvent(91, user.getSiteId(), page.getId(), user.getId(),
              servlet.getServletContext().getRealPath(""), language);
          // Log the action for the user
          EventLog.logDataEvent(91, user, page, language);

          return (new Forward("/jsp/selecteditors.do?language=" + language + "&pid=" + page.getId()));
        } else if (isPublishing != null) {
          // Remove the locked page from the list
          engine.unlockEntity(page, session.getId());
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));

          // Publish the page
          PageShadowing.publishPage(page, null, user.getSiteId(), user.getId(), true,
              session.getId(), language);

          page.setState(8);

          EventLog.queueModuleEvent(72, user.getSiteId(), page.getId(), user.getId(),
              servlet.getServletContext().getRealPath(""), language);
          // Log the action for the user
          EventLog.logDataEvent(72, user, page, language);

          return (new Forward(session.getAttribute("returnaction").toString()));
        } else if (request.getParameter("reject") != null) {
          // Release the lock and remove the page id from the list
          engine.unlockEntity(page, session.getId());
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));

          // Load the page's shadow part and update its state
          XMLPart xmlpart = (XMLPart) engine.getEntity(
              PageShadowing.resolveShadowId(page.getId(), user.getSiteId(), language),
              user.getSiteId());
          xmlpart.setState(4);
          xmlpart.setLastModified(System.currentTimeMillis());
          engine.updateXmlPart(xmlpart, user.getSiteId(), user.getId(), session.getId());

          // Now update the page too
          page.setState(4);
          // Update the author's permission flags
          ((FlagPair) page.getUserPermissions().get(new Long(page.getAuthorId()))).setAllowDeny(
              1048576L, true, false);
          // Refresh the parent page
          engine.refreshSite(page.getParentId());

          // Build the notification message with a link to the page
          message = bundles.getString(locale, "mail.need_to_be_corrected")
              + "<br><br>"
              + bundles.getString(locale, "mail.name")
              + " "
              + engine.getPath(page.getId(), user.getSiteId())
              + "<br>"
              + bundles.getString(locale, "mail.language")
              + " "
              + "<!--\""
              + page.getLanguage()
              + "\"-->"
              + "<br>"
              + "<br>"
              + "<a onclick='go("
              + page.getId()
              + ")'>"
              + bundles.getString(locale, "mail.action.go") + "</a> ";

          Content content = new Content(user.getId(), message,
              bundles.getString(locale, "mail.need_to_be_corrected"));
          content.setTimestamp(page.getAuthorId());
          content.setKind(1);
          content.setCreatedAt((new Date()).getTime());

          engine.sendMessage(page.getAuthorId(), content, user.getSiteId(), true, false);

          // And send a e-mail
          URL rawURL = new URL(request.getRequestURL().toString());
          User rejectedUser = engine.getUser(page.getAuthorId());
          Locale preferedLocale = rejectedUser.getLocale();

          String url = TextUtils.encodeUrlSafe(
              "/jsp/viewedit.do?pid=" + page.getId() + "&sid=" + rejectedUser.getSiteId() + "&r=" +
                  Math.random() + "&language=" + page.getLanguage());
          url = rawURL.getProtocol()
              + "://"
              + rawURL.getHost()
              + ":"
              + (rawURL.getPort() == -1 ? rawURL.getDefaultPort() : rawURL.getPort())
              + FrontOffice.CONTEXT
              + "/jsp/start.do?redirafterlogin="
              + url;

          String mailText = bundles.getString(preferedLocale, "mail.correctpage");
          mailText = TextUtils.replaceAll(mailText, "$user",
              rejectedUser.getFirstName() + " " + rejectedUser.getLastName());
          mailText = TextUtils.replaceAll(mailText, "$editor",
              user.getFirstName() + " " + user.getLastName());
          mailText = TextUtils.replaceAll(mailText, "$path",
              engine.getPath(page.getId(), user.getSiteId()));
          mailText = TextUtils
              .replaceAll(mailText, "$language",
                  (new Locale(page.getLanguage(), "")).getDisplayLanguage(preferedLocale));
          mailText = TextUtils.replaceAll(mailText, "$url", url);
          Engine.sendNotification(content.getAuthorName(), mailText, page.getAuthorId(), true);

          EventLog.queueModuleEvent(74, user.getSiteId(), page.getId(), user.getId(),
              servlet.getServletContext().getRealPath(""), language);
          // Log the action for the user
          EventLog.logDataEvent(74, user, page, language);

          return (new Forward(session.getAttribute("cancelaction").toString()));
        }
        if (isBacking != null) {

          // User wants to get back, but has not changed the page.
          engine.unlockEntity(page, session.getId());
          boolean locked = engine.isEntityLocked((Entity) page);
          ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(page.getId()));

          // Merge the shadow unless the page is still locked
          if (!locked) {
            PageShadowing.mergeShadow(page, user.getSiteId(), language, user.getId(), session.getId());
          }
          return (new Forward(session.getAttribute("returnaction").toString()));

        }

        // None of the buttons above was used, so the editing session is still
        // running. First check if the current user has the right to edit this Page.
        if (!engine.hasPermission(page, user.getId(), 1048576L, user.getSiteId())) {
          redirectURL = bundles.getString(locale, "errorbox.warning_title");
          backURL = bundles.getString(locale, "errors.not_can_edit");
          session.setAttribute("hint", new ErrorBoxBean(redirectURL, backURL));
          return (new Forward(session.getAttribute("returnaction").toString()));
        }

        // User is about to start editing a page. Log action before attaching to editor
        // popup.
        EventLog.queueModuleEvent(65, user.getSiteId(), page.getId(), user.getId(),
            servlet.getServletContext().getRealPath(""), language);

        // Attach to editor popup now.
        redirectURL = "/surfedit" + "?language=" + language;

        return (new Forward(redirectURL));
      } else {

        // No pid parameter in this call
        if (session.getAttribute("pid") != null) {
          redirectURL = "/surfedit" + "?language=" + language;
        } else {
          redirectURL = request.getSession().getAttribute("returnaction").toString();
        }

        return (new Forward(redirectURL));
      }
    } catch (DatabaseException e) {
      redirectURL = bundles.getString(locale, "errors.databaseexception");
      return (new ErrorForward(request, redirectURL));
    } catch (ResourceStoreException e) {
      redirectURL = bundles.getString(locale, "errorbox.warning_title");
      backURL = bundles.getString(locale, "errors.logicexception");

      session.setAttribute("hint", new ErrorBoxBean(redirectURL, backURL));
      return (new Forward(session.getAttribute("returnaction").toString()));
    } catch (Exception e) {
      redirectURL = bundles.getString(locale, "errorbox.warning_title");
      backURL = bundles.getString(locale, "errors.logicexception");

      session.setAttribute("hint", new ErrorBoxBean(redirectURL, backURL));
      return (new Forward(session.getAttribute("returnaction").toString()));
    }
  }

  /**
   * Cleans up the session from values that could be left from former usages.
   */
  private void clearSessionAttributes(HttpSession session) {
    session.removeAttribute("data");
    session.removeAttribute("name");
    session.removeAttribute("sessionid");
    session.removeAttribute("number");
    session.removeAttribute("pid");
    session.removeAttribute("siteId");
    session.removeAttribute("locale");
    session.removeAttribute("language");
  }

}
