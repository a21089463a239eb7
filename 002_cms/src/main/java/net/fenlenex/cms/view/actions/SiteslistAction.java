/*
 * Loads every site from the Engine, wraps each in a SiteListBean, and passes the beans as an array
 * to the sites list JSP.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.SiteListBean;
import net.fenlenex.cms.view.controller.Forward;

public class SiteslistAction extends net.fenlenex.cms.view.controller.Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {
        Engine               ds = Engine.getInstance();
        // This starts as an empty array, but a DatabaseException rethrows, so the loop always sees
        // the Engine's result.
        Site[]               sites = new Site[0];
        
        try
        {
            sites = ds.getSites();
        }
        catch(DatabaseException ErrorExceptionObj)
        {
            Log2.logError(this.getClass(), ErrorExceptionObj);   
            // The database failure is logged, then rethrown as ServletException with the original
            // as its cause.
            throw new ServletException(ErrorExceptionObj);
        }
        
        ArrayList al = new ArrayList();
        for (int i = 0; i < sites.length; i ++)
        {
            al.add(new SiteListBean(sites[i]));
        }
        
        // Converting to a typed SiteListBean[] keeps the order returned by getSites.
        request.setAttribute("list", al.toArray(new SiteListBean[0]));

        return new Forward("/jsp/siteslist.jsp");        
    }

}
