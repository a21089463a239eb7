package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Create new resource 
 */

public class NewresourceAction extends Action {
    
    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return a <code>Forward</code> instance describing where and how
     * control should be forwarded.
     *
     * @param servlet The Servlet
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating
     * @return Next controller to which forward to
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException {
        
        // The map's values go through a TreeSet, so the page gets them sorted and with duplicates
        // removed. The iterator can be traversed only once.
        Hashtable extensions = MimeTypes.getMimeTypesFor("text");
        Iterator textenum = (new TreeSet(extensions.values())).iterator();
        
        request.setAttribute("iterator", textenum);
        // The list of disabled extensions is passed along so the form can reject those file types.
        request.setAttribute("dizabledextensions", FrontOffice.dizabledExtensions);
        
        return (new Forward("/jsp/newresource.jsp"));
    }
    
    
}
