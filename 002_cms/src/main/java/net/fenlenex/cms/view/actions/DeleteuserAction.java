package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.SessionRegistry;

/**
 * This class is used to process the deletion events of some user accounts.
 * Multiple accounts can be deleted at the same time. A check is performed if
 * delete is allowed.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * <li>If a {@link NumberFormatException} is caught, it is logged and the next
 * user is processed.</li>
 * 
 * <li>If a user may not be deleted, a warning messagebox is set in the session
 * and the users list page is returned.</li>
 * 
 * <li>If a {@link DatabaseException} is caught, an {@link ErrorForward} with
 * the database error message and the session attribute returnaction is
 * returned.</li>
 * 
 * <li>If a {@link ResourceStoreException} is caught, a warning messagebox is
 * set in the session and the web page specified in the session attribute
 * returnaction is returned.</li>
 * 
 * <li>A {@link CacheException} while looking up a user for the log entry is
 * ignored.</li>
 * 
 * <li>Otherwise the users list page is returned.</li>
 * </ul>
 * 
 * @see jsp/userslist.do
 * 
 */
public class DeleteuserAction extends Action {

    Engine userService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

        BundleCache bundle = new BundleCache();
        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");

        long siteId = user.getSiteId();
        Locale locale = user.getLocale();
        long uid;
        User u;
        Site site;

        String userIds[] = req.getParameterValues("uid");

        SessionRegistry ses = (SessionRegistry) servlet.getServletContext().getAttribute("activesessions");

        if (userIds != null) {
            for (int i = 0; i < userIds.length; i++) {
                try {
                    uid = Long.parseLong(userIds[i]);

                    ActiveSessionListener asl = (ActiveSessionListener) session.getAttribute("userlistener");
                    AbstractCollection c = asl.getList();
                    c.remove(new Long(uid));

                    u = null;
                    try {
                        u = (User) userService.getEntity(uid, siteId);
                    } catch (CacheException e) {
                    } catch (DatabaseException e) {
                    }
                    if (!userService.deleteUser(uid, session.getId())) {
                        String warning = bundle.getString(locale, "errorbox.warning_title");
                        String hint = bundle.getString(locale, "errors.delusers");
                        session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                        return new Forward("/jsp/userslist.do");
                    }
                    if (u != null) {
                        EventLog.queueLoggerEvent(59, user, new String[] { u.getFirstName(), u.getLastName(), u.getLogin() });
                    }
                    if (siteId > 0) {
                        site = userService.getSite(siteId);
                        EventLog.queueModuleEvent(59, siteId, uid, user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
                    }
                } catch (NumberFormatException e) {
                    Log2.logError(getClass(), e);
                } catch (DatabaseException e) {
                    Log2.logError(getClass(), e);
                    String hint = bundle.getString(locale, "errors.databaseexception");
                    return new ErrorForward(req, hint, session.getAttribute("returnaction").toString());
                } catch (ResourceStoreException e) {
                    Log2.logError(getClass(), e);
                    String warning = bundle.getString(locale, "errorbox.warning_title");
                    String hint = bundle.getString(locale, "errors.logicexception");
                    session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                    return new Forward(session.getAttribute("returnaction").toString());
                }
            }
        }
        return new Forward("/jsp/userslist.do");
    }
}
