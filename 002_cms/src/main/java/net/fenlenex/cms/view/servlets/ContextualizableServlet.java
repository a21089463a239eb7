/*
 * Makes the current request and response reachable per thread: the final service method binds a
 * new DefaultContext through the factory from ContextFactory, calls the subclass's execute, and
 * unbinds it afterwards. init sets the logging flag from the WEB-INF/config directory and
 * activates the engine only when the settings report a configured database and a license.
 * Subclasses implement execute instead of doGet or doPost, because service cannot be overridden.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.context.ContextFactory;
import net.fenlenex.cms.context.thread.DefaultContext;
import net.fenlenex.cms.context.thread.ThreadContextFactory;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.util.Log2;

public abstract class ContextualizableServlet 
    extends HttpServlet
{
    /**
     * Static, so every subclass instance shares one factory; each init reassigns it and any
     * destroy clears it for all of them.
     */
    private static ThreadContextFactory contextManager;

    public void init() 
        throws ServletException
    {
        super.init();
        synchronized(this)
        {
            // The cast requires ContextFactory.getFactory() to return a ThreadContextFactory,
            // otherwise init fails with ClassCastException.
            contextManager = (ThreadContextFactory)ContextFactory.getFactory();
        }
        try
        {
            applyConfigFlags(getConfigDir());
            AppSettings settings = new AppSettings();
            // Without both checks passing, the servlet still starts, but the engine stays inactive
            // here.
            if(settings.isDatabaseConfigured() && settings.isLicensed())
            {
                Engine eng;
                eng = Engine.getInstance();
                eng.activate();
            }
        }
        catch(DatabaseException2 e)
        {
            Log2.logError(getClass(), e);
            // Only database init failures stop the servlet from starting; the other two catches
            // log and let init complete.
            throw new ServletException("Internal database init error");
        }
        catch(LogicRuntimeException e)
        {
            Log2.logRoot(e.getMessage());
        }
        catch(Exception e)
        {
            Log2.logError(getClass(), e);
        }
    }

    protected final void service(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        DefaultContext context = new DefaultContext();
        context.setRequest(req);
        context.setResponse(resp);
        synchronized(contextManager)
        {
            // Binding and unbinding are serialized on the shared factory.
            contextManager.bind(context);
        }
        try
        {
            // Code running on this thread during execute can read the request and response from
            // the bound context.
            execute(req, resp);
        }
        finally
        {
            // Unbinding in finally keeps a pooled thread from carrying this request's context into
            // the next one, even when execute throws.
            synchronized(contextManager)
            {
                contextManager.unbindContext((Context) context);
            }
        }
        context = null;
    }

    /**
     * Called exactly once per request, between bind and unbind.
     */
    protected abstract void execute(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
        throws ServletException, IOException;

    public void destroy()
    {
        super.destroy();
        synchronized(this)
        {
            contextManager = null;
        }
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
}
