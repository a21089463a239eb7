/*
 * Lists the child data items of one section for the news editor; EditnewssourceAction points its
 * "iframereturn" here. The section id comes from the "id" parameter or, if that is missing, from
 * the session's "curdir" Section. The children for the user's site go into the request attribute
 * "list", and the found section replaces "curdir", so later requests without an id stay there. A
 * DatabaseException gives a localized error page; otherwise control goes to newsedit_select.jsp.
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

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.PageListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class EditnewsdatalistAction extends Action {

    private Engine contentLogic = Engine.getInstance();

    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        BundleCache bc = new BundleCache();
        HttpSession s = request.getSession();
        User u = (User) s.getAttribute("user");
        // The locale is only needed to resolve errors.databaseexception.
        Locale l = u.getLocale();
        String id = request.getParameter("id");
        long sid;

        // Without an id, a Section must be stored under "curdir", or a NullPointerException is
        // thrown.
        if (id == null) {
            sid = ((Section) s.getAttribute("curdir")).getId();
        } else {
            // A non-numeric id throws NumberFormatException outside the try block, so no error
            // page is built for it.
            sid = (new Long(id)).longValue();
        }

        try {

            // Only the user's site is searched for the section's children.
            Data[] dl = contentLogic.getChildren(sid, u.getSiteId());
            Locale locale = new Locale(u.getLanguage(), "");
            ErrorBoxBean error = null;
            request.setAttribute("list", dl);
            // Updated only after a successful lookup, so a failed request keeps the previous
            // current section.
            s.setAttribute("curdir", contentLogic.findSection(sid, u
                    .getSiteId()));

        } catch (DatabaseException e) {
            BundleCache bundleCache = new BundleCache();
            return new ErrorForward(request, bundleCache.getString(l,"errors.databaseexception"));
        }

        return new Forward("/jsp/newsedit_select.jsp");
    }

    /**
     * Builds one PageListBean per Data, in input order, using the given locale and uid; an empty
     * input array yields an empty array.
     */
    private PageListBean[] toPageListBeans(Data[] list, Locale locale, long uid)
            throws DatabaseException, CacheException {

        Vector result = new Vector();

        for (int i = 0; i < list.length; i++) {
            result.add(new PageListBean(list[i], locale, uid));
        }

        // The typed zero-length array gives toArray a PageListBean[] runtime type, which the cast
        // needs.
        return (PageListBean[]) result.toArray(new PageListBean[0]);

    }

}
