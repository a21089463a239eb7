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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * The NewsectionAction class prepares the page for creating a new section.
 */
public class NewsectionAction extends Action {
    
    /**
     * Reference to the logic engine.
     */
    Engine logic = Engine.getInstance(); 
    
    /**
     * Used to look up error messages and headings in the user's language.
     */
    BundleCache bundleCache = new BundleCache();

    /**
     * The perform method is called by the command controller when
     * this action is requested.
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
        
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        Entity curDir = (Section) session.getAttribute("curdir");
        session.setAttribute("submenu", "createsection");
        
        // Find the id of the current section
        long section_id = 0;
        long curSection = curDir.getId();

        // Fill in some values for the JSP to read and display
        try {
            Section section = logic.findSection(curSection, user.getSiteId());
            
            // Check that the section exists and that the user is allowed
            if (section == null){
                throw new CacheException();
            }
            if (!logic.hasPermission(section, user.getId(), 1048576L, user.getSiteId())){
                // Put error in hint if not allowed, redirect
                String title = bundleCache.getString(locale, "errorbox.warning_title");
                String text = bundleCache.getString(locale, "errors.not_can_edit");
                session.setAttribute("hint", new ErrorBoxBean(title, text));
                return new Forward(session.getAttribute("returnaction").toString());
            }
            if ((Section) session.getAttribute("esection") == null){
                session.setAttribute("esection", new Section("newsection", curSection, user.getId()));
            }
            request.setAttribute("adminname", String.valueOf(user.getFirstName() + " " + user.getLastName()));
            
            request.setAttribute("users", logic.filterUsers("", 3, "", 1, user.getId(), 2, true));
        
        } catch (DatabaseException dbe){
            return new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception"));
        } catch (ResourceStoreException lnse){
            String title = bundleCache.getString(locale, "errorbox.warning_title");
            String text = bundleCache.getString(locale, "errors.logicexception");
            session.setAttribute("hint", new ErrorBoxBean(title, text));
            return new Forward(session.getAttribute("returnaction").toString());
        } catch (CacheException enf){
            String title = bundleCache.getString(locale, "errorbox.warning_title");
            String text = bundleCache.getString(locale, "errors.entitynotfoundexception");
            session.setAttribute("hint", new ErrorBoxBean(title, text));
            return new Forward(session.getAttribute("returnaction").toString());
        }
        
        // Set last values and return a Forward to the JSP page that will
        // display the new values.
        request.setAttribute("heading", bundleCache.getString(locale, "navigation.newsection"));
        request.setAttribute("dizabledextensions", FrontOffice.dizabledExtensions);
        request.setAttribute("invalidFNameSymbols", 
                TextUtils.unsafeCharString(true)); 
        return new Forward("/jsp/sectionattr.jsp");
    }
}
