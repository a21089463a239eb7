/*
 * Restores a template from an archived version, including both its content and its XSL, and
 * returns to the template version archive view. The lock handling follows the page roll: release
 * this session's lock, drop the ID from the listener list, and refuse if a lock remains. Unlike
 * the page roll, the template is first loaded as it was at that version, both archived tokens are
 * written back, and only then is a backup created from the restored tokens. Cache, resource-store
 * and database failures each lead back to the archive page with a message.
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
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.BackupBean;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

// ----------------------------------------------------------------------------
/**
 * Rollback a version of template.
 *
 */
public class RollversiontemplateAction extends Action {


    // ------------------------------- FIELDS ---------------------------------
private final String ERRORBOX_WARNING_TITLE =
            "errorbox.warning_title";
    /**
     * This and the neighbouring constants are message keys looked up through BundleCache for the
     * user's locale.
     */
    private final String ERRORS_LOGICEXCEPTION =
            "errors.logicexception";
    private final String ERRORS_DATABASEEXCEPTION =
            "errors.databaseexception";
    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action, rolls a template version from archive .
     * Returns an action if version parameter not present.
     *
     * @param servlet
     * @param request
     * @param response
     * @return forward to archive page for current template
     * @throws IOException
     * @throws ServletException
     */
    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // tid stays 0 when "tid" is missing, so the forwards then carry pid=0 and id=0.
        long tid = 0;
        Engine logic = Engine.getInstance();
        HttpSession session = request.getSession();
        // The session's "table" backup list is read and removed on every call, whether or not a
        // version is rolled.
        BackupBean[] backuplist = (BackupBean[]) session.getAttribute("table");
        session.removeAttribute("table");
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        // A new BundleCache is created on each call instead of being kept in a field.
        BundleCache bundleCache = new BundleCache();
        String versionPID = request.getParameter("version");
        String templateParam = request.getParameter("tid");
        if (templateParam != null) {
            tid = Long.parseLong(templateParam);
            // Only this session's lock on the template is released. A lock still present
            // afterwards belongs elsewhere and stops the roll.
            logic.unlock(tid, session.getId());
            ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(tid));
            boolean pageLocked = logic.isLocked(tid);
            if (pageLocked) {
                String caption = bundleCache.getString(locale, ERRORBOX_WARNING_TITLE);
                String hint = bundleCache.getString(locale, ERRORS_LOGICEXCEPTION);
                session.setAttribute("hint", new ErrorBoxBean(caption, hint));
                return new Forward("/jsp/vcstemplates.do?pid=" + tid + "&id=" + tid);
            }
        }
        if (versionPID != null) {
            try {
                // The "version" format matches the page roll, "version,id". For example, "1700,9"
                // gives ver 1700. Without a comma, substring throws an exception that is not
                // caught here.
                String version = versionPID.substring(0, versionPID.indexOf(","));
                String pageID = versionPID.substring(versionPID.indexOf(",") + 1);
                long ver = Long.parseLong(version);
                long pageId = Long.parseLong(pageID);
                String lang = request.getParameter("language");
                if(lang == null){
                    lang = logic.getSite(user.getSiteId()).getLanguage();
                }
                // The template is loaded from the archive as it stood at version ver in the chosen
                // language, and it is then locked under this session's ID.
                Template template = logic.getTemplateBackup(tid, user.getSiteId(), ver, lang);
                logic.lockEntity(template, session.getId());
                XMLPart xmlPart = logic.getXmlPart(template.getXMLID(), user.getSiteId());
                // The archived content token for ver is written back as the template's current
                // content under tid.
                Token contentToken = logic.getContentBackup(xmlPart.getContentID(), user.getSiteId(), ver);
                logic.updateToken(contentToken, user.getSiteId(), user.getId(), tid);
                // The XSL token is fetched by passing getMaxCount() of the limits read for the
                // template's XSL ID as the content ID, at the same version ver. That token is then
                // written back under tid.
                Limits xslLimits = logic.getLimits(template.getXSLID(), user.getSiteId());
                Token xslToken = logic.getContentBackup(xslLimits.getMaxCount(), user.getSiteId(), ver);
                logic.updateToken(xslToken, user.getSiteId(), user.getId(), tid);
                // The backup is created after both tokens are restored, so it holds the restored
                // content and XSL rather than the replaced ones.
                logic.createBackup(user.getSiteId(), template, contentToken, xslToken, user.getId());
                String appRootDir = servlet.getServletContext().getRealPath("");
                EventLog.queueModuleEvent(76, user.getSiteId(), tid, user.getId(), appRootDir, lang);
                // The author comes from the XSL limits rather than the XML part. The event, with
                // ver read as milliseconds in new Date, is logged only when a user is found.
                User author = logic.getUser(xslLimits.getAuthorId());
                if (author != null) {
                    EventLog.logDataEventWithArgs(76, user, template, lang, new Object[] {new Date(ver), author.getFirstName(), author.getLastName(), author.getLogin()});
                }
            } catch (NumberFormatException e) {
                return new ErrorForward(request, e.getMessage());
            } catch (CacheException ex) {
                // Unlike the page roll, a CacheException here shows a warning hint and reloads the
                // archive page.
                String caption = bundleCache.getString(locale, ERRORBOX_WARNING_TITLE);
                String hint = bundleCache.getString(locale, ERRORS_LOGICEXCEPTION);
                session.setAttribute("hint", new ErrorBoxBean(caption, hint));
                return new Forward("/jsp/vcstemplates.do?pid=" + tid + "&id=" + tid);
            } catch (ResourceStoreException ex) {
                String caption = bundleCache.getString(locale, ERRORBOX_WARNING_TITLE);
                String hint = bundleCache.getString(locale, ERRORS_LOGICEXCEPTION);
                session.setAttribute("hint", new ErrorBoxBean(caption, hint));
                return new Forward("/jsp/vcstemplates.do?pid=" + tid + "&id=" + tid);
            } catch (DatabaseException ex) {
                // A database failure returns an ErrorForward with the localized message, which
                // points back to the template archive page.
                return new ErrorForward(request, bundleCache.getString(locale, ERRORS_DATABASEEXCEPTION), "/jsp/vcstemplates.do?pid=" + tid + "&id=" + tid);
            }
        }
        return new Forward("/jsp/vcstemplates.do?pid=" + tid + "&id=" + tid);
    }
}
//----------------------------------------------------------------------------
// eof
