/*
 * Prepares the settings form for one site. The site is chosen from the request or the user's own
 * account, read through the Engine, and copied with its administrator and SMTP details into a
 * SiteSettingBean in the session. Return and cancel targets are set by the user's permission
 * state. checkPermission admits permission states 1 and 2.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SiteSettingBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SitesettingsAction extends Action {

    Engine                  siteManager = Engine.getInstance();
    BundleCache             bundleCache = new BundleCache();

    public Forward perform (HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        HttpSession     session = request.getSession();
        User            user = (User)session.getAttribute("user");
        String          sid = request.getParameter("sid");
        user.getLocale();
        
        SiteSettingBean siteSettingBean = null;
        long id = 0;
        try
        {
            Site           site;

            // Only a SYSTEM_ADMIN may pick a site with "sid". For anyone else, or when "sid" is
            // absent, the user's own site is used and "sid" is ignored.
            if (sid == null || user.getPermission().getState() != User.SYSTEM_ADMIN)
            {
                id = user.getSiteId();
            }
            else
            {
                // A non-numeric "sid" throws NumberFormatException, which the catch below logs and
                // rethrows as ServletException.
                id = new Long(sid).longValue();    
            }

            site = siteManager.getSite(id);
            
            // The bean also carries the site's current administrator and the list of unassigned
            // site administrators.
            siteSettingBean = new SiteSettingBean(
                site.getId(), site.getName(), site.getURL(), site.getLanguage(),
                siteManager.getUser(site.getAdminID()), siteManager.getUnassignedSiteAdministrators(), 
                site.getSmtphost(), site.getSmtpport(), site.isOnEmail(), 
                site.getSmtplogin(), site.getSmtppass(), site.isSSLRealmProtected());
        }
        catch (Exception e)
        {
            // Every failure while loading the site or building the bean is logged and then stops
            // the request as a ServletException.
            Log2.logError(this.getClass(), e); 
            throw new ServletException(e);
        }

        session.setAttribute("submenu", "sitesettings");
        
        MainMenuBean menuBean = (MainMenuBean)session.getAttribute("menu");
        menuBean.setActiveSubmenu(3);
        
        // Non-SYSTEM_ADMIN users return to their own settings page; a SYSTEM_ADMIN returns to the
        // sites list.
        if (user.getPermission().getState() != User.SYSTEM_ADMIN)
        {
            session.setAttribute("returnaction", "/jsp/sitesettings.do");
            session.setAttribute("cancelaction", "/jsp/sitesettings.do");
        }
        else {
            session.setAttribute("returnaction", "/jsp/sites.do");
            session.setAttribute("cancelaction", "/jsp/sites.do");
        }

        // "isadmin" compares the permission state with the literal 1, not with User.SYSTEM_ADMIN.
        request.setAttribute("isadmin", new Boolean(user.getPermission().getState() == 1));

        session.setAttribute("sitesetting", siteSettingBean);
        
        return new Forward("/jsp/sitesettings.jsp");
    }

        
    public boolean checkPermission (User user) {

        int type = user.getPermission().getState();

        // Only permission states 1 and 2 pass; every other state is refused.
        return ((type == 1) || (type == 2));
    }
}
