package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ResourceListBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

// ----------------------------------------------------------------------------
/**
 * Resources list action. Fills a list of resources for list web page.
 * Filters out items according to a view offset value.
 * Sets a list view offset if necessary.
 *
 */
public class ResourceslistAction extends Action {

    // ------------------------------ MEMBERS ---------------------------------

    /** logic engine */
    Engine logic = Engine.getInstance();

    /** provider of localized messages */
    BundleCache bundleCache = new BundleCache();

    // ------------------------------- METHODS --------------------------------
    // ------------------------------------------------------------------------
    /**
     * Performs action.
     *
     * @param servlet
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     * @return redirect
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = ((User) session.getAttribute("user"));
        Locale locale = user.getLocale();
        // ResourcesAction creates the sorter in the session, and loadResources needs it below.
        SortBean sorter = (SortBean) session.getAttribute("resourcesorter");

        long dirId;
        // An "id" parameter chooses the directory. Otherwise the session's "curdir" is used, and
        // it must then be present.
        if(request.getParameter("id") != null){
            dirId = new Long(request.getParameter("id")).longValue();
        } else {
            dirId = ((Data)session.getAttribute("curdir")).getId();
        }
        
        // Starts empty so that an empty list page results when nothing is loaded.
        ResourceItem[] resList = new ResourceItem[0];
        try   {
            resList = logic.getResourceItems(
                user.getSiteId(),
                dirId,
                sorter.getSortedColumn(),
                sorter.getSortDirection());

                // "curdir" is updated only after the resources load, so a later request without
                // "id" reopens this directory.
                session.setAttribute("curdir",
                            logic.findSection(dirId,user.getSiteId()));

        } catch (DatabaseException e) {
            // A database failure leaves a hint box in the session, and an empty list is shown.
            String caption = bundleCache.getString(locale, "errorbox.error_title");
            String hint = bundleCache.getString(locale, "errors.databaseexception");
            session.setAttribute("hint", new ErrorBoxBean(caption, hint));
        }
        // Each item is wrapped with the user's locale for display in the page.
        ResourceListBean[] res = new ResourceListBean[resList.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = new ResourceListBean(resList[i], locale);
        }
        request.setAttribute("res",res);
        return new Forward("/jsp/resourceslist.jsp");
}

}
//----------------------------------------------------------------------------
// eof
