package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.l10n.RoleL10n;

/**
 * Prepares the page on which a new user is created.
 */
public class NewuserAction extends Action {

    private static Object lock = new Object();

    /**
     * Redirect the user to the page where a new user might be created.
     *
     * @param servlet the servlet sending the request
     * @param request the request to handle
     * @param response the return message
     * @return the next page to display
     * @throws IOException
     * @throws ServletException
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // General action initialization
        Engine logic = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        long site_id = user.getSiteId();
        try {
            synchronized (lock){
                // Check if user can create more users
                if (user.getPermission().getState() != 1){
                    
                    // role 1 is not limited, all others are checked against the license
                    switch (logic.getLicenseType(site_id)) {
                    case 1:
                        // can only create limited number of users
                        if (logic.countUsers(site_id) >= logic.getLicenseCount(site_id)){
                            // set bean with error message to display
                            Locale locale = user.getLocale();
                            String title = bundleCache.getString(locale, "errorbox.warning_title");
                            String msg = bundleCache.getString(locale, "errors.notCreateUser");
                            session.setAttribute("hint", 
                                    new ErrorBoxBean(title, msg));
                            return new Forward(
                                    session.getAttribute("returnaction").
                                    toString());
                        }
                        break;
                    case 2:
                        // can create many users
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                new BundleCache().getString(user.getLocale(),
                                "errors.notCreateUser"));
                    }
                }
            }
            User user2 = new User(user, 7);
            session.setAttribute("submenu", "newuser");
            int[] roles = logic.getPrivileges(user.getId());
            request.setAttribute("availableroles", roles);
            
            // fill array of available roles with strings describing the roles
            RoleL10n l10n = new RoleL10n(new Locale(user.getLanguage(), ""));
            String[] availableRoleDesc = new String[roles.length];
            for (int i = 0; i < availableRoleDesc.length; i++){
                availableRoleDesc[i] = l10n.idToRole(roles[i]);
            }
            request.setAttribute("aroledesc", availableRoleDesc);
            
            request.setAttribute("eurole", 
                    new Integer(user2.getPermission().getState()));
            
            session.setAttribute("editinguser", user2);
        } catch (CacheException ce){
            return new ErrorForward(request, ce.getMessage());
        } catch (DatabaseException dbe){
            Log2.logError(this.getClass(), dbe);
            return new ErrorForward(request, dbe.getMessage());
        }
        request.setAttribute("heading", bundleCache.getString(user.getLocale(), 
                "navigation.newuserattrmain"));
        session.setAttribute("userphoto", new Long(-1L));
        return new Forward("/jsp/usermainoptions.jsp");
    }
}
