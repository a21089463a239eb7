/*
 * Stores the module held in the session as "module" after applying the posted configuration, then
 * queues a module event and a logger event. A module whose id is 0 counts as new and uses event
 * 34; any other id counts as an update and uses event 13. On success, or when no module is in the
 * session, the attribute is cleared and the request goes to the module list. A DatabaseException
 * instead returns a localized error page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class SavemoduleconfigurationAction extends Action {
    /**
     * Shared engine instance, fetched once when the action is constructed.
     */
    Engine contentService;

    public SavemoduleconfigurationAction() {
        contentService = Engine.getInstance();
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        // A "user" must be in the session; its site id scopes the save and the events.
        long siteID = user.getSiteId();
        AbstractModule module = (AbstractModule)session.getAttribute("module");
        if (module != null) {
            try {
                module.setConfiguration(request.getParameterMap());
                // a module without id is being created, otherwise it is updated
                int event = 34;
                // Example: a module with id 0 keeps event 34 (create); a module with id 57
                // switches to 13 (update).
                if (module.getId() != 0L) {
                    event = 13;
                }

                // The save is stamped with the current time in milliseconds and recorded under the
                // acting user's id.
                contentService.saveModule(module.getType(), module.getName(), module, siteID, user.getId(), System.currentTimeMillis());
                // The site is fetched only so that its language can go with the module event.
                Site site = contentService.getSite(siteID);
                if (event == 34) {
                    EventLog.queueModuleEvent(34, user.getSiteId(), module.getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
                    // A create log names both the module's type description, in the user's
                    // language, and its name; an update log names only the module.
                    EventLog.queueLoggerEvent(34, user, new String[] {
                        module.getTypeDescription(user.getLanguage()), module.getName()
                    });
                } else {
                    EventLog.queueModuleEvent(13, user.getSiteId(), module.getId(), user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
                    EventLog.queueLoggerEvent(13, user, new String[] {
                        module.getName()
                    });
                }
            } catch (DatabaseException tE) {
                // On a database error the error text is looked up in the user's locale. The
                // "module" attribute is not removed on this path, so it stays in the session.
                BundleCache locator = new BundleCache();
                Locale locale = user.getLocale();
                return new ErrorForward(request, locator.getString(locale, "errors.databaseexception"));
            }
        }
        // Reached on success or when the session held no module.
        session.removeAttribute("module");
        return new Forward("/jsp/modules.do");
    }
}
