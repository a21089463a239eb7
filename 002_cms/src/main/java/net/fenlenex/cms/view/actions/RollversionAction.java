/*
 * Restores a page's content from an archived version and returns the user to the page's version
 * archive view. First the lock this session holds on the page is released, and the page ID is
 * dropped from the session's listener list. If another lock still remains, nothing is restored and
 * a warning hint is shown. Otherwise the current content is backed up, the page realization for
 * the chosen version is removed, the page is locked again, and the archived content token is
 * written back as the current content. Module and data events are then recorded.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

// ----------------------------------------------------------------------------
/**
 * Rolls a version of page from archive.
 *
 */
public class RollversionAction extends Action {

    // ------------------------------ MEMBERS ---------------------------------

    /** logic engine */
    Engine logic = Engine.getInstance();

    /** bundle cache */
    BundleCache bundleCache = new BundleCache();

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action, rolls a page version from archive .
     * Returns an action if version parameter not present.
     *
     * @param servlet
     * @param request
     * @param response
     * @return forward to version archive page of the current page
     * @throws IOException
     * @throws ServletException
     */
    public synchronized Forward perform(HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The method is synchronized, so one instance of this action handles only one roll request
        // at a time.
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String versionPID = request.getParameter("version");
        String pidParam = request.getParameter("pid");
        // When the "pid" parameter is missing, pid stays 0 and every forward below carries pid=0.
        long pid = 0;
        if (pidParam != null) {
            pid = Long.parseLong(pidParam);
            // The unlock uses the session ID, so only a lock taken by this session is released
            // here.
            logic.unlock(pid, session.getId());
            ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(pid));
            // A lock that survives this session's own unlock is held elsewhere, so the roll is
            // refused.
            boolean pageLocked = logic.isLocked(pid);
            if (pageLocked) {
                String caption = bundleCache.getString(locale,
                        "errorbox.warning_title");
                String hint = bundleCache.getString(locale,
                        "errors.logicexception");
                session.setAttribute("hint", new ErrorBoxBean(caption, hint));
                // On refusal the hint is left in the session and the archive page is reloaded
                // without changing anything.
                return new Forward("/jsp/vcs.do?pid=" + pid + "&id=" + pid);
            }
        }
        // Without a "version" parameter the call only releases the lock and reloads the archive
        // page.
        if (versionPID != null) {
              try {
                // The parameter has the form "version,pageId". For example, "1700,42" gives ver
                // 1700 and pageId 42. A value with no comma makes substring(0, -1) throw
                // StringIndexOutOfBoundsException, which none of the catch blocks below handle.
                String version = versionPID.substring(0,
                        versionPID.indexOf(","));
                String pageID = versionPID.substring(versionPID.indexOf(",") + 1);
                long ver = Long.parseLong(version);
                long pageId = Long.parseLong(pageID);
                Site site = logic.getSite(user.getSiteId());
                String lang = request.getParameter("language");
                // If no language is requested, the site's default language is used.
                if(lang == null){
                    lang = site.getLanguage();
                }
                // The page is looked up by pid from the "pid" parameter, not by the ID taken from
                // the version string.
                Page page = logic.getPage(pid, site.getId(), lang);
                XMLPart xmlPart = logic.getXmlPart(page.getXMLID(), site.getId());
                Token contentToken = logic.getToken(xmlPart.getContentID(), site.getId());
                // The current content is backed up before the realization is deleted, so the state
                // being replaced also goes into the archive. The XSL token is passed as null
                // because a page has only content.
                logic.createBackup(user.getSiteId(), page, contentToken, null, user.getId());
                // The page returned by deletePageRealization is used for every step after this
                // one, including the new lock held under this session's ID.
                page = logic.deletePageRealization(pid, user.getSiteId(), ver, session.getId(), lang);
                logic.lockEntity(page, session.getId());
                // The XML part is read again from the returned page, so the content ID used for
                // the restore comes from it.
                xmlPart = logic.getXmlPart(page.getXMLID(), user.getSiteId());
                // The archived content token for version ver is written back as the current
                // content for pid, and the current user is recorded.
                contentToken = logic.getContentBackup(xmlPart.getContentID(),
                        user.getSiteId(), ver);
                logic.updateToken(contentToken, user.getSiteId(), user.getId(), pid);
                String appRootDir = servlet.getServletContext().getRealPath("");
                // getRealPath("") gives the application's root directory on disk, and the module
                // event needs it.
                EventLog.queueModuleEvent(75, user.getSiteId(), page.getId(), user.getId(), appRootDir, lang);
                User author = (User) logic.getEntity(xmlPart.getAuthorId(), user.getSiteId());
                if (author != null) {
                    // Because ver is passed to new Date, it is read as milliseconds since the
                    // epoch. The data event is logged only when the author entity is found.
                    EventLog.logDataEventWithArgs(75, user, page, lang, new Object[]{new Date(ver), author.getFirstName(), author.getLastName(), author.getLogin()});
                }
            } catch(NumberFormatException e){
                return new ErrorForward(request, e.getMessage());
            } catch (CacheException ex) {
                // A CacheException is only logged. Control falls through to the normal archive
                // forward with no hint for the user.
                Log2.logError(this.getClass(), ex);
            } catch (ResourceStoreException ex) {
                String caption = bundleCache.getString(locale,
                        "errorbox.warning_title");
                String hint = bundleCache.getString(locale,
                        "errors.logicexception");
                session.setAttribute("hint", new ErrorBoxBean(caption, hint));
                return new Forward("/jsp/vcs.do?pid=" + pid + "&id=" + pid);
            } catch (DatabaseException ex) {
              return new ErrorForward(request,
                      bundleCache.getString(locale, "errors.databaseexception"),
                      "/jsp/vcs.do?pid=" + pid + "&id=" + pid);
            }
        }
        return new Forward("/jsp/vcs.do?pid=" + pid + "&id=" + pid);
    }
}
//----------------------------------------------------------------------------
// eof
