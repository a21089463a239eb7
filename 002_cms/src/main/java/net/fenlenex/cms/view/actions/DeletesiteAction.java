package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.SessionRegistry;

/**
 * This class processes the events concerning deleting of multiple site
 * objects.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * 
 * <li>If a {@link DatabaseException} is caught, it is logged.</li>
 * 
 * <li>In every case the list of sites is returned.</li>
 * </ul>
 * 
 * @see jsp/siteslist.do
 * 
 */
public class DeletesiteAction extends Action {

    Engine siteService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        User u = (User) req.getSession().getAttribute("user");

        // The ids of the sites to delete.
        String reqId[] = req.getParameterValues("sid");

        try {
            for (int i = 0; reqId != null && i < reqId.length; i++) {
                long id = Long.valueOf(reqId[i]).longValue();
                EventLog.publishModuleEvent(55, id, id, u.getId(), servlet.getServletContext().getRealPath(""), "");

                // The site and its administrator, for the log entry
                Site s = null;
                User sau = null;
                try {
                    s = Engine.getInstance().getSite(id);
                    sau = (User) Engine.getInstance().getEntity(s.getAdminID(), id);
                } catch (CacheException e) {
                    Log2.logError(getClass(), e);
                } catch (DatabaseException e) {
                    Log2.logError(getClass(), e);
                }

                siteService.deleteSite(id, (SessionRegistry) servlet.getServletContext().getAttribute("activesessions"));

                if (s != null && sau != null) {
                    EventLog.queueLoggerEvent(55, u, new String[] { s.getName(), sau.getFirstName(), sau.getLastName(), sau.getLogin() });
                }
            }
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }

        return new Forward("/jsp/siteslist.do");
    }
}
