/*
 * Applies posted form values to the SiteMap held in the session under "module", then shows either
 * the column page or, for "fromedit" requests, the main sitemap configuration page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.modules.sitemap.SiteMap;
import net.fenlenex.cms.view.controller.Forward;

public class SitemapcolumneditAction extends net.fenlenex.cms.view.controller.Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException 
    {

        HttpSession session = request.getSession();

        SiteMap map = (SiteMap)session.getAttribute("module");
        

        // fill all resource parameters from received request
        if (map != null)
        {
            // With no SiteMap in the session, the parameters are ignored and the page is still
            // shown.
            map.setConfiguration(request.getParameterMap());
        }
        
        // This stores back the same object, or null, that was read; SitemapAction keeps that
        // object under "editingmenu" too.
        session.setAttribute("module", map);
        
        String opt = "";
        // "fromedit" returns to sitemapconfig.jsp and sets "delArr", matching the flag
        // SitemapAction sets for its own "fromedit" path.
        if (request.getParameter("fromedit") != null)
        {
            request.setAttribute("delArr", "true");
            opt = "/jsp/sitemapconfig.jsp";   
        }
        else opt = "/jsp/sitemapcolumn.jsp";   
        
        return new Forward(opt);
        
    }
}
