/*
 * Drives the sitemap module's configuration editor. The SiteMap being edited lives in the session
 * under "editingmenu". Requests with a "mode" parameter add or delete one entry across six
 * parallel style lists. "save" and "cancel" clear the editing state and move on. Any other request
 * loads a SiteMap (new, stored, or from the session) and stores it under both "editingmenu" and
 * "module" before showing sitemapconfig.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.sitemap.SiteMap;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Forward;

public class SitemapAction extends net.fenlenex.cms.view.controller.Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException 
    {

        Engine           sm = Engine.getInstance();
        BundleCache      bc = new BundleCache();
        
        User             user = (User)request.getSession().getAttribute("user");
        
        Locale currLoc = new Locale(user.getLanguage(), "");
        
                
        HttpSession session = request.getSession();

        if (request.getParameter("mode") != null)
        {
            String mode = request.getParameter("mode");
        
            // Whenever "mode" is present, the session must already hold "editingmenu"; otherwise
            // the next call throws a NullPointerException.
            SiteMap map = (SiteMap)session.getAttribute("editingmenu");
            
            // The submitted parameter map is handed to the SiteMap before its lists change, so the
            // add or delete works on the state the form just posted.
            map.setConfiguration(request.getParameterMap());

            ArrayList groupAddre = new ArrayList(0);

            // "add" appends one default entry to each of the six lists. Because "del" removes the
            // same index from all six, position i in every list describes the same entry.
            if (mode.equals("add"))
            {
                String opt = "";
                opt = "<tr><td>----------------<br></td></tr>";
                ArrayList beginLevelBlockStyle = map.getBeginLevelBlockStyle();
                beginLevelBlockStyle.add(opt);
                map.setBeginLevelBlockStyle(beginLevelBlockStyle);

                opt = "<tr><td>----------------<br></td></tr>";
                ArrayList endLevelBlockStyle = map.getEndLevelBlockStyle();
                endLevelBlockStyle.add(opt);
                map.setEndLevelBlockStyle(endLevelBlockStyle);

                opt = "<tr><td><a style=\"color:red\" href=\"<link/>\"><item/></a></td></tr>";
                ArrayList selectedItemStyle = map.getSelectedItemStyle();
                selectedItemStyle.add(opt);
                map.setSelectedItemStyle(selectedItemStyle);

                opt = "<tr><td><a href=\"<link/>\"><item/></a></td></tr>";
                ArrayList noSelectedItemStyle = map.getNoSelectedItemStyle();
                noSelectedItemStyle.add(opt);
                map.setNoSelectedItemStyle(noSelectedItemStyle);
                
                
                opt = "<tr><td><span style=\"color:red\"><item/></span></td></tr>";
                ArrayList selectedItemStyleNoLink = map.getSelectedItemStyleNoLink();
                selectedItemStyleNoLink.add(opt);
                map.setSelectedItemStyleNoLink(selectedItemStyleNoLink);

                // The view-index flag is stored as the string "false", not as a Boolean, in the
                // same index-aligned way.
                String opt1 = "false";
                ArrayList viewIndexPage = map.isViewIndexPage();
                viewIndexPage.add(opt1);
                map.setViewIndexPage(viewIndexPage);

                session.setAttribute("editingmenu", map);

                return new Forward("/jsp/sitemapconfig.jsp");
            }
            else if (mode.equals("del"))
            {
                // "del" without a "current" parameter does nothing here and falls through to the
                // save/cancel/load handling below.
                if (request.getParameter("current") != null)
                {
                    String current = request.getParameter("current");
                    
                    try
                    {
                        // Parsing to int makes each remove call choose ArrayList.remove(int),
                        // which removes by position rather than by matching an object. For
                        // example, current=1 drops the second entry of every list.
                        int index = Integer.parseInt(current);
                        
                        ArrayList beginLevelBlockStyle = map.getBeginLevelBlockStyle();
                        beginLevelBlockStyle.remove(index);
                        map.setBeginLevelBlockStyle(beginLevelBlockStyle);

                        ArrayList endLevelBlockStyle = map.getEndLevelBlockStyle();
                        endLevelBlockStyle.remove(index);
                        map.setEndLevelBlockStyle(endLevelBlockStyle);

                        ArrayList selectedItemStyle = map.getSelectedItemStyle();
                        selectedItemStyle.remove(index);
                        map.setSelectedItemStyle(selectedItemStyle);

                        ArrayList noSelectedItemStyle = map.getNoSelectedItemStyle();
                        noSelectedItemStyle.remove(index);
                        map.setNoSelectedItemStyle(noSelectedItemStyle);

                        ArrayList selectedItemStyleNoLink = map.getSelectedItemStyleNoLink();
                        selectedItemStyleNoLink.remove(index);
                        map.setSelectedItemStyleNoLink(selectedItemStyleNoLink);

                        ArrayList viewIndexPage = map.isViewIndexPage();
                        viewIndexPage.remove(index);
                        map.setViewIndexPage(viewIndexPage);

                    }
                    catch (Exception e) {
                        // A non-numeric or out-of-range index ends up here and returns to the
                        // editor without storing the map back into the session.
                        return new Forward("/jsp/sitemapconfig.jsp");       
                    }
                    
                    session.setAttribute("editingmenu", map);

                    return new Forward("/jsp/sitemapconfig.jsp");       
                }
            }
        }

        // "save" wins over "cancel" if both are sent. Both branches drop the editing copy and the
        // cancel snapshot.
        if (request.getParameter("save") != null)
        {
            session.removeAttribute("editingmenu");
            session.removeAttribute("editingmenuforcancel");
            
            // Math.random() gives every save forward a different "r" query value.
            return new Forward("/jsp/savemoduleconfiguration.do?r=" + Math.random());
        }
        else if (request.getParameter("cancel") != null)
        {
            session.removeAttribute("editingmenu");
            session.removeAttribute("editingmenuforcancel");
            
            return new Forward("/jsp/modules.do");
        }

        // Past this point the request is a plain load. The old "module" attribute is cleared
        // before a new one is chosen.
        session.setAttribute("submenu", "attrmenu");
        session.removeAttribute("module");

        SiteMap m = null;

        String par = request.getParameter("mid");
        Engine sm2 = Engine.getInstance();

        if ((par != null) )
        {
            try
            {
                // An id of "0" starts a fresh SiteMap. Any other id loads the stored module, but
                // only when the request does not come from the editor.
                if (par.equals("0"))
                {                

                    m = new SiteMap();
                }
                else
                {
                    if (request.getParameter("fromedit") == null)
                    {
                        // If the stored module is not a SiteMap, or the id is not numeric, the
                        // exception is only logged and m stays null.
                        m = (SiteMap)sm2.getModule(Long.parseLong(par), user.getSiteId());
                    }
                }
            }
            catch (Exception e)
            {
                Log2.logError(this.getClass(), e); 
            }
        }

        // A "fromedit" request keeps working on the session's editing copy and sets "delArr" for
        // the JSP.
        if (request.getParameter("fromedit") != null)
        {
            m = (SiteMap)session.getAttribute("editingmenu");
            request.setAttribute("delArr", "true");
        }

        // "cancelresource" overrides both choices above and restores "editingmenuforcancel". This
        // action only ever removes that key, never writes it.
        if (request.getParameter("cancelresource") != null)
        {
            m = (SiteMap)session.getAttribute("editingmenuforcancel");
        }

        // The same object is stored under both keys, so changes made through "module" are seen
        // through "editingmenu" too. A null m clears both.
        session.setAttribute("editingmenu", m);
        session.setAttribute("module", m);
            
        return new Forward("/jsp/sitemapconfig.jsp");

    }
}
