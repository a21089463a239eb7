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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.beans.UserListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Action to create a list of editors, depending on the page that is to be released.
 *
 */
public class SelecteditorslistAction extends Action {

    /**
     * Perform the standard action.
     *
     * @param servlet The servlet instance
     * @param request HTTP servlet request
     * @param response HTTP servlet response
     * @return The proposed forward
     * @throw ServletException if there's a serious servlet problem
     * @throw IOException if there's an I/O problem
     */
    public Forward perform(HttpServlet servlet,
                           HttpServletRequest request,
                           HttpServletResponse response)
        throws IOException, ServletException {


        Engine logic = Engine.getInstance();
        BundleCache cache = new BundleCache();
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();

        Vector unfiltered = new Vector();
        long pid = 0;

        //Get the page
        String pid_string = request.getParameter("pid");
        Page pagez = null;
		SessionRegistry sessions = null;
        UserFilterBean userfilter;

        if (pid_string != null)
            pid = Long.parseLong(pid_string);
        sessions = (SessionRegistry)(servlet.getServletContext().getAttribute("activesessions"));
        userfilter = (UserFilterBean)session.getAttribute("userfilter");

        if (session.getAttribute("usersorter") == null) session.setAttribute("usersorter", new SortBean());
        SortBean sort = (SortBean)session.getAttribute("usersorter");

        //An array to work with in the process
        User[] users = new User[0];

        //The entries of the user list
        UserListBean[] userlist = new UserListBean[0];

        try {
            //Check if the permission is there - get the author's group
            pagez = (Page)logic.getEntity(pid, user.getSiteId());
            Entity author = null;
			try {
				author = logic.getUser(pagez.getAuthorId());
			}
			catch (CacheException ce) {
				//Ignore
			}
            if (author == null)
                author = user;
            User[] unsorted = logic.getUsers(author.getParentId(), sort.getSortedColumn(), sort.getSortDirection()==1);
            for (int i=0;i<unsorted.length;i++)
                if (logic.hasAnyPermission(unsorted[i], 768L) && unsorted[i].getSiteId() == user.getSiteId())
                    unfiltered.add(unsorted[i]);
        }
        catch (DatabaseException e) {
            return new ErrorForward(request, cache.getString(locale, "errors.databaseexception"));
        }
        catch (CacheException e) {
            //Create error forward
			BundleCache cache2 = new BundleCache();
			session.setAttribute("hint",
								 new ErrorBoxBean(
									 cache2.getString(new Locale(user.getLanguage(), ""), "errorbox.warning_title"),
									 cache2.getString(new Locale(user.getLanguage(), ""), "errors.entitynotfoundexception")
								 )
			);
            return new Forward("/jsp/userslist.jsp");
        }

        users = new User[unfiltered.size()];
        unfiltered.toArray(users);

        //Create the entries for the table
        userlist = new UserListBean[users.length];
        for (int i=0;i<users.length;i++)
            {
                userlist[i] = new UserListBean(users[i], sessions.hasUserSession(users[i].getId()), locale);
            }

        Vector filtered = null;

        //After creating the data for the userlist, sort it according to active state if that's selected
        boolean changed = true;
        while (changed)
        {
            changed = false;
            for (int n=0;n<userlist.length-1;n++)
            {
                if (userlist[n].isOnline() && !userlist[n+1].isOnline() && sort.getSortedColumn() == 4 && sort.getSortDirection() == 1)
                {
                    UserListBean temp = userlist[n];
                    userlist[n] = userlist[n+1];
                    userlist[n+1] = temp;
                    changed = true;
                }
                else if (!userlist[n].isOnline() && userlist[n+1].isOnline() && sort.getSortedColumn() == 4 && sort.getSortDirection() == 2)
                {
                    UserListBean temp = userlist[n];
                    userlist[n] = userlist[n+1];
                    userlist[n+1] = temp;
                    changed = true;
                }
            }
        }

        request.setAttribute("userslist", userlist);
        return new Forward("/jsp/userslist.jsp");
    }
}
