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
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class AddgroupslistAction extends Action {

    /**
     * Gaseste grupurile conectate din acest site.
     *
     * @param servlet the-servlet that triggered this action.
     * @param request HTTP request we are processing.
     * @param response HTTP response we are processing.
     * @return a Forward.
     */
    public synchronized Forward perform(HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        Engine engine = Engine.getInstance();

        // Obtinem sesiunea.
        HttpSession session = request.getSession();

        // Obtinem user-ul.
        User user = (User) session.getAttribute("user");

        // Obtinem locale.
        Locale locale = user.getLocale();

        Group[] groups = null;

        // Obtinem grupurile.
        try {
            // the groups that have no rights on the item "did" yet
            groups = engine.getGroupsWithoutPermissions(
                engine.getData(Long.parseLong(request.getParameter("did")), user.getSiteId()),
                user.getSiteId(), user.getId());
        } catch(CacheException e) {
            return new Forward (session.getAttribute("returnaction").toString());
        } catch(DatabaseException e) {
            BundleCache bundle = new BundleCache();
			String title = bundle.getString(locale,"errorbox.error_title");
			String message = bundle.getString(locale,"errors.databaseexception");
			session.setAttribute("hint",new ErrorBoxBean(title,message));
			return new Forward (session.getAttribute("returnaction").toString());
        }

        request.setAttribute("groupslist", groups);

        return new Forward("/jsp/addgroupslist.jsp");
    }
}
