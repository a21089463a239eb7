/*
 * Prepares the template list page for one section. The sectionID parameter picks the section, or
 * else the first section the user can write to; its name and id go into request attributes for
 * templates.jsp. Each request clears the selected template and its language entry from the
 * session. A return from the applet releases the named template's lock for this session. The
 * navigation attributes point back here.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

public class TemplatesAction extends Action {
    /**
     * Engine singleton shared by perform and checkPermission.
     */
    Engine contentLogic = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    
    public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        
        Locale userLocale = user.getLocale();
        
        // Cleared together with tid below, so the list always starts with no template selected.
        session.removeAttribute("tlanguage");
        
        // "0" stands for no section and is kept when the user has no writable sections or the
        // lookup fails.
        String sectionID = "0";
        String stringSectionID = req.getParameter("sectionID");
        try {
            session.removeAttribute("tid");
            
            // On a return from the applet, the tid parameter must be present and numeric;
            // otherwise parseLong throws NumberFormatException, which the outer catch turns into
            // an ErrorForward.
            if(req.getParameter("fromapplet") != null){
                // the applet is done with the template: release it for this session
                long tid = Long.parseLong(req.getParameter("tid")); 
                contentLogic.unlock(tid, session.getId());
                ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(tid));
            }
    
            try {
                String sectionName;
                if (stringSectionID == null) {
                    // Without a sectionID, the first writable section is chosen; an empty list
                    // shows the no-sections text as the section name.
                    Section[] sections = contentLogic.getWritableSections(user);
                    if (sections.length > 0) {
                        sectionName = contentLogic.getDataName(sections[0].getId(), user.getSiteId());
                        sectionID = sections[0].getId() + "";
                    } else {
                        sectionName = bundleCache.getString(userLocale, "errors.nosections");
                        sectionID = "0";
                    }
                } else {
                    // A given sectionID is passed on as it is; if it is not numeric, the catch
                    // below resets it to "0".
                    sectionID = stringSectionID;
                    sectionName = contentLogic.getDataName(Long.parseLong(stringSectionID), user.getSiteId());
                }
                req.setAttribute("section", sectionName);
            } catch (Exception ex) {
                req.setAttribute("section", "");
                sectionID = "0";
            }
            req.setAttribute("sectionID", sectionID);
            session.setAttribute("submenu", "templates");
            session.setAttribute("returnaction", "/jsp/templates.do");
            session.setAttribute("cancelaction", "/jsp/templates.do");       
            
    		((MainMenuBean)session.getAttribute("menu")).setActiveSubmenu(6);
        } catch (NumberFormatException nfe) {
            // Only the applet tid parse can reach here, because the inner catch takes the section
            // parse errors.
            String errmessage = bundleCache.getString(user.getLocale(), "errors.exception");
            return new ErrorForward(req, errmessage);
        }
        return new Forward("/jsp/templates.jsp");
    }

    /**
     * Returns true when hasAnyPermission accepts the value 8 for the user; an exception yields
     * false.
     */
    public boolean checkPermission(User user) {
        user.getPermission();
        
        try {
            return contentLogic.hasAnyPermission(user, 8L);
        } catch (Exception e) {
            return false;
        }
    }    
}
