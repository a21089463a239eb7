/*
 * Sends every request it handles to the "/jsp/redirect.do" action, passing the full original
 * request URL in the "url" request attribute and making sure a session exists first. Unlike the
 * parent, whose activation depends on database configuration and license, init here activates the
 * engine unconditionally after the parent's setup.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

public class Redirect extends ContextualizableServlet
{
    private static final String contentType;

    public Redirect()
    {
    }

    public void execute(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.setContentType(contentType);
        // Creates the session, if none exists, before the forward, so the action can use it.
        req.getSession();
        // The full URL, including scheme and host, is what the action receives.
        req.setAttribute("url", req.getRequestURL().toString());
        // FrontOffice.CONTEXT is empty until FrontOffice has handled a request.
        req.getRequestDispatcher((new StringBuffer()).append(FrontOffice.CONTEXT).append("/jsp/redirect.do").toString()).forward(req, resp);
    }

    /**
     * Empty override: super.destroy is not called, so this servlet does not clear the shared
     * context factory.
     */
    public void destroy()
    {
    }

    private String getConfigDir()
    {
        String path = (new StringBuffer()).append(getServletContext().getRealPath("")).append(File.separator).append("WEB-INF").append(File.separator).append("config").append(File.separator).toString();
        File configDir = new File(path);
        if(!configDir.isDirectory())
            configDir.mkdir();
        return path;
    }

    private void applyConfigFlags(String configDir)
    {
        String logEnabled = (new AppSettings(configDir)).getString(AppSettings.systemLogging);
        Log2.configure(logEnabled != null && logEnabled.equalsIgnoreCase("true"));
    }

    public void init()
        throws ServletException
    {
        super.init();
        try
        {
            applyConfigFlags(getConfigDir());
            Engine ngn = Engine.getInstance();
            // A DatabaseException2 stops start-up; other exceptions are not caught here.
            ngn.activate();
        }
        catch(DatabaseException2 e)
        {
            Log2.logError(getClass(), e);
            throw new ServletException("Internal database init error");
        }
    }

    static
    {
        // This content type has a space after the semicolon, unlike the other servlets.
        contentType = (new StringBuffer()).append("text/html; ").append(CMSSystem.getCharset()).toString();
    }
}
