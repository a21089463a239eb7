/*
 * Looks up the module named by the "mid" request parameter within the current user's site and
 * forwards to that module's visualization URL, keeping the module in the session and queueing a
 * logger event. If the module is not found or has no visualization URL, it stores an ErrorBoxBean
 * under "hint" in the session and forwards to the path held in the session attribute
 * "returnaction". A "mid" that does not parse as a long gives a generic error forward, and a
 * database failure gives an error forward that also carries "/jsp/modules.do".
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
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class VisualizingmoduledataAction extends Action
{
	/**
	 * Taken once when the action object is created and then shared by every call of perform on
	 * that object.
	 */
	Engine logic = Engine.getInstance();
    
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
        BundleCache bundleCache = new BundleCache();
        
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
        // Get the locale, for the possible error messages.
        Locale locale = user.getLocale();

		try
		{
            // Retrieve the module from the engine.
            long siteId = user.getSiteId();
            // Long.parseLong throws NumberFormatException when "mid" is missing (null) or not a
            // number, for example "12a". The catch below turns that into the "errors.exception"
            // message.
            long moduleId = Long.parseLong(request.getParameter("mid"));
            AbstractModule module = logic.getModule(moduleId, siteId);

            // Check whether the module has been found.
            if (module != null)
            {
                // Retrieve the URL of the module's data visualization interface.
                String visualizationURL = module.getVisualizationURL();

                // A null URL means the module has no data view, so this is handled as a warning
                // hint rather than as an error.
                if (visualizationURL != null)
                {
                    // The raw "mid" text is passed on as a request attribute so the forwarded page
                    // receives the same identifier.
                    request.setAttribute("mid", request.getParameter("mid"));
                    session.setAttribute("module", module);

                    // Queues event code 90 for this user, with the module name as its only
                    // argument.
                    EventLog.queueLoggerEvent(90, user, new String[] { module.getName() });

                    return new Forward(visualizationURL);
                }
                else
                {
		            String title = bundleCache.getString(locale, "errorbox.warning_title");
		            String message = bundleCache.getString(locale, "modulespage.notvisualizingdata");
		            ErrorBoxBean errorBoxBean = new ErrorBoxBean(title, message);
		            session.setAttribute("hint", errorBoxBean);				

		            // The session must already hold "returnaction", because its toString() result
		            // is used as the forward path.
		            return new Forward(session.getAttribute("returnaction").toString());
                }
            }
            else
            {
                // A missing module uses the same hint-and-return path as a module without a URL,
                // but with the entity-not-found message.
                String title = bundleCache.getString(locale, "errorbox.warning_title");
                String message = bundleCache.getString(locale, "errors.entitynotfoundexception");
                ErrorBoxBean errorBoxBean = new ErrorBoxBean(title, message);
                session.setAttribute("hint", errorBoxBean);			

                return new Forward(session.getAttribute("returnaction").toString());
            }
		}
		catch (NumberFormatException nfex)
		{
			return new ErrorForward(request, bundleCache.getString(locale, "errors.exception"));
		}
		catch (DatabaseException dbException)
		{
			// Unlike the number-format case, this passes "/jsp/modules.do" to ErrorForward as an
			// extra argument.
			return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"), "/jsp/modules.do");
		}
    }
}
