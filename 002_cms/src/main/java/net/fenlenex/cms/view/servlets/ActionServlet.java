/*
 * Dispatches each request to an action class chosen by the last segment of the servlet path, then
 * forwards to whatever view that action returns. init runs the parent's setup first, then sets the
 * logging flag and publishes the session registry and a start timestamp as servlet-context
 * attributes. execute resolves the class name, gets the action from the cache and runs it under a
 * per-user lock. Any exception is logged, and its message, or a localized default, is stored in
 * the session before forwarding to an error JSP. destroy shuts down the engine obtained from
 * Engine.getInstance().
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.view.beans.ErrorMessageBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ActionCache;

public class ActionServlet 
    extends ContextualizableServlet
{
    private Engine cmsEngine = Engine.getInstance();
    /**
     * Turns action class names into Action instances; created once per servlet instance in the
     * constructor.
     */
    private ActionCache actionFactory;
    /**
     * Published to other components as the "activesessions" context attribute in
     * registerAppAttributes and dropped in destroy.
     */
    private SessionRegistry activeSessions;

    public ActionServlet()
    {
        actionFactory = new ActionCache();
        activeSessions = new SessionRegistry();
    }

    public void init() 
        throws ServletException
    {
        // Must run first: it binds the shared thread-context factory and may activate the engine
        // before this class adds its own attributes.
        super.init();
        applyConfigFlags(getConfigDir());
        registerAppAttributes();
    }

    private void registerAppAttributes()
    {
        getServletContext().setAttribute("activesessions", activeSessions);
        // Epoch milliseconds, boxed as a Long, so other code can tell when this servlet was
        // initialised.
        getServletContext().setAttribute("starttime", new Long(System.currentTimeMillis()));
    }

    private void applyConfigFlags(String configDir)
    {
        String logEnabled = (new AppSettings(configDir)).getString(AppSettings.systemLogging);
        // Logging is on only for a case-insensitive "true"; a missing setting or any other value
        // turns it off.
        Log2.configure(logEnabled != null && logEnabled.equalsIgnoreCase("true"));
    }

    private String getConfigDir()
    {
        // Yields "<webapp root>/WEB-INF/config/" with a trailing separator, so callers can append
        // file names directly.
        String path = (new StringBuffer()).append(getServletContext().getRealPath("")).append(File.separator).append("WEB-INF").append(File.separator).append("config").append(File.separator).toString();
        File configDir = new File(path);
        // Uses mkdir, so only the last level is created, and its result is ignored; the path is
        // returned either way.
        if(!configDir.isDirectory())
            configDir.mkdir();
        return path;
    }

    public void execute(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        User u;
        try
        {
            Action action = actionFactory.getAction(resolveActionName(req));
            // Actions of the same logged-in user run one at a time
            Object mutex = req.getSession().getAttribute("user");
            // Without a logged-in user, the lock is a new object each time, so anonymous requests
            // never wait on each other.
            if(mutex == null)
                mutex = new Object();
            synchronized(mutex)
            {
                // The forward runs inside the lock too, so the view for this action finishes
                // before another action of the same user starts.
                action.launch(this, req, resp).forward(this, req, resp);
            }
        }
        catch(Exception e)
        {
            HttpSession s;
            s = req.getSession();
            u = (User)s.getAttribute("user");
            if(u == null)
            {
                // A failing anonymous request gets a placeholder user with zero ids and empty
                // strings, so the locale lookup below and later requests have a language.
                u = new User(0L, "", "", "",  "", 0L);
                u.setLanguage(Engine.currentLanguage());
                s.setAttribute("user", u);
            }
            String message = e.getMessage();
            if(message == null || message.length() == 0)
                message = (new BundleCache()).getString(u.getLocale(), "errors.exception");
            // The message travels in the session attribute "globalerror", not in the request.
            s.setAttribute("globalerror", new ErrorMessageBean(message));
            Log2.logError(getClass(), e);
            getServletContext().getRequestDispatcher("/jsp/error_drill.jsp").forward(req, resp);
        }
    }

    // Maps the servlet path (e.g. "/jsp/login.do") to an action class name
    private String resolveActionName(HttpServletRequest req)
    {
        // Example: "/jsp/login.do" gives delimPos 4 and dotPos 10, so s becomes "login" and the
        // result is "net.fenlenex.cms.view.actions.LoginAction"; "/jsp/news" has no extension and
        // gives "NewsAction".
        String path = req.getServletPath();
        String s = path;
        int delimPos = s.lastIndexOf("/");
        int dotPos;
        dotPos = s.lastIndexOf(".");
        // Requiring the dot after the last slash keeps a dot in a directory name from cutting the
        // action name.
        if(dotPos > 0 && dotPos > delimPos)
        {
            s = s.substring(delimPos + 1, dotPos);
        } else
        {
            s = s.substring(delimPos + 1);
            if(s.equals("backoffice"))
                return "net.fenlenex.cms.view.actions.StartAction";
        }
        // Only the first letter is upper-cased; an empty last segment makes substring throw, which
        // execute turns into the error page.
        s = (new StringBuffer()).append("net.fenlenex.cms.view.actions.").append(s.substring(0, 1).toUpperCase()).append(s.substring(1)).append("Action").toString();
        return s;
    }

    public void destroy()
    {
        // Stops the instance returned by Engine.getInstance(), which the other servlets in this
        // package also use.
        Engine.getInstance().shutdown();
        actionFactory = null;
        activeSessions = null;
        super.destroy();
    }
}
