/*
 * Lists the children of a section so that an item can be picked in the old menu editor. The
 * section id comes from the request parameter id or, if that is absent, from the section stored as
 * curdir. The section is looked up for the user's site and checked for read permission. Its
 * children are then put on the request as list, and the section becomes the new curdir. Each
 * engine failure puts a warning hint in the session and returns to returnaction.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PageListBean;
import net.fenlenex.cms.view.beans.SectionListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class OldeditmenudatalistAction extends Action {
    
    private Engine logic = Engine.getInstance();
    /**
     * locale and session are set at the start of each perform and are read by the helper methods
     * below, which need them to build hints.
     */
    private Locale locale;
    private HttpSession session;

    public Forward perform(HttpServlet servlet, HttpServletRequest request, 
            HttpServletResponse response) throws IOException, ServletException {
        BundleCache bundleCache = new BundleCache();
        
        session =  request.getSession();
        User user = (User) session.getAttribute("user");
        locale = user.getLocale();
        long curDir;
        if (request.getParameter("id") == null){
            curDir = ((Section) 
                 session.getAttribute("curdir")).getId();
            
        } else {
            // A value that is not a number throws NumberFormatException, which none of the catch
            // blocks below handle.
            curDir = new Long(request.getParameter("id")).longValue();
        }
        
        try {
            Section section = logic.findSection(curDir, user.getSiteId());
            // A section that was not found passes this check (see canRead), and its children are
            // still fetched.
            if (!canRead(section, user)){
                session.setAttribute("hint", new ErrorBoxBean(
                        bundleCache.getString(locale, "errorbox.warning_title"), 
                        bundleCache.getString(locale, "errors.not_can_read")));
                return new Forward(session.getAttribute("returnaction").toString());
            }
            
            Data[] data = logic.getChildren(curDir, user.getSiteId());
            
            Locale locale = new Locale(user.getLanguage(), "");
            
            request.setAttribute("list", data);
        
            // Stored only after the listing has succeeded, so later requests without an id open
            // this section.
            session.setAttribute("curdir", section);
            
        } catch (DatabaseException dbe){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.databaseexception")));
            return new Forward(session.getAttribute("returnaction").toString());
        } catch (ResourceStoreException lnse){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.logicexception")));
            return new Forward(session.getAttribute("returnaction").toString());
        } catch (CacheException enf){
            session.setAttribute("hint",
                    new ErrorBoxBean(bundleCache.getString(locale, "errorbox.warning_title"),
                    bundleCache.getString(locale, "errors.entitynotfoundexception")));
            return new Forward(session.getAttribute("returnaction").toString());
        }
        
        return new Forward("/jsp/old_menuedit_select.jsp");
    }
    
    /**
     * Returns true when section is null, or when hasPermission grants the value 4194304L to the
     * user on the user's site. Any engine exception passes to the caller.
     */
    private boolean canRead(Section section, User user) throws DatabaseException, 
            ResourceStoreException, CacheException {
        return section == null 
                || logic.hasPermission(section, user.getId(), 4194304L, user.getSiteId());
    }
    
    /**
     * Wraps each item in a PageListBean with the given locale and lock value, keeping the input
     * order. An empty array gives an empty result.
     */
    private PageListBean[] toPageListBeans(Data[] data, Locale locale, long lock) throws DatabaseException {
        Vector pageListBeans = new Vector();
        for (int i = 0; i < data.length; i++) {
            PageListBean pageListBean = new PageListBean(data[i], locale, lock);
            pageListBeans.add(pageListBean);
        }
        return (PageListBean[]) pageListBeans.toArray(new PageListBean[0]);
    }
    
    /**
     * Keeps only the items for which hasPermission grants 4194304L. Each item left out sets the
     * not_can_read hint in the session, using the locale field, so a single hint is shown however
     * many items are dropped.
     */
    private SectionListBean[] toSectionListBeans(Data[] data, User user) throws DatabaseException, 
            ResourceStoreException, CacheException{
        Vector listBeans = new Vector();
        for (int i = 0; i < data.length; i++){
            if (logic.hasPermission(data[i], user.getId(), 4194304L, user.getSiteId())){
                SectionListBean sectionListBean = new SectionListBean(data[i], 
                    new Locale(user.getLanguage(), ""));
                listBeans.add(sectionListBean);
            } else {
                BundleCache bundleCache = new BundleCache();
                session.setAttribute("hint", new ErrorBoxBean(
                        bundleCache.getString(locale, "errorbox.warning_title"), 
                        bundleCache.getString(locale, "errors.not_can_read")));
            }
        }
        
        return (SectionListBean[]) listBeans.toArray(new SectionListBean[0]);
    }
}
