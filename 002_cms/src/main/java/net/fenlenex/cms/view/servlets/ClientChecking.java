/*
 * Writes a minimal HTML page whose script reloads the "/jsp/clientchecking" URL after a quarter of
 * the system waiting time, so an open page keeps requesting it. The URL goes through encodeURL so
 * a session id can travel without cookies, and a random "r" parameter makes each reload a distinct
 * URL. If reading the waiting time throws a DatabaseException, no markup is written and only log
 * entries record it.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

public class ClientChecking extends HttpServlet
{
    /**
     * Built once in the static block by appending CMSSystem.getCharset() directly after
     * "text/html;".
     */
    private static final String contentType;
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        response.setContentType(contentType);
        PrintWriter writer = response.getWriter();
        try
        {
            // The page reloads itself after a quarter of the waiting time
            StringBuffer sb = new StringBuffer();
            sb.append("<html><body onLoad=\"setTimeout('rs()',")
              .append(Engine.getInstance().getSystem().getWaitingTime() / 4L)
              .append(");\">");
            sb.append("<script>function rs(){")
              .append("window.location.href='")
              .append(response.encodeURL((new StringBuffer()).append(FrontOffice.CONTEXT).append("/jsp/clientchecking").toString()))
              .append("?r='+Math.random()").append("}")
              .append("")
              .append("")
              .append("</script>")
              .append("</body>")
              .append("</html>");
            writer.print(sb.toString());
        }
        catch(DatabaseException e)
        {
            Log2.log(Log2.WARN_LEVEL, getClass(), "Cannot update clientChecking iframe; reason:");
            Log2.logError(getClass(), e);
            Log2.log(Log2.INFO_LEVEL, getClass(), "This session will be killed after default timeout.");
        }
    }

    static 
    {
        contentType = (new StringBuffer()).append("text/html;").append(CMSSystem.getCharset()).toString();
    }
}
