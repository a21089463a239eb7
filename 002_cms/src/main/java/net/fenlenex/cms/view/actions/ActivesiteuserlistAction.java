package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.beans.UserListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.OnlineStatusComparator;
import net.fenlenex.cms.view.support.SessionRegistry;

public class ActivesiteuserlistAction extends Action {
    Engine service = Engine.getInstance();
    BundleCache bundleCache = new BundleCache();
    private int count = 0;

    /**
     * Eveniment de afisare a listei userilor de pe site de la siteul primit ca
     * parametru.
     * @param servlet Servletul care a lansat request-ul.
     * @param request Request-ul HTTP pe care il procesam.
     * @param response Response-ul HTTP pe care il procesam.
     * @return Un Forward in vederea specificata de XML-ul de
     * configurare.
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // Obtinem sesiunea.
        HttpSession session = request.getSession();

        // Obtinem user-ul.
        User user = (User) session.getAttribute("user");

        // Obtinem locale.
        Locale locale = user.getLocale();

        // Obtinem registrul sesiunilor active.
        SessionRegistry registry = (SessionRegistry) servlet.getServletContext().
            getAttribute("activesessions");

        // Obtinem filtrul de useri.
        UserFilterBean filter = (UserFilterBean) session.getAttribute("userfilter");

        // Obtinem sortarea.
        SortBean sorter = (SortBean) session.getAttribute("usersorter");

        // Setam directia de sortare.
        boolean reverse = (sorter.getSortDirection() == 1);

        net.fenlenex.cms.kernel.User[] sites = new net.fenlenex.cms.kernel.User[0];
        UserListBean[] listBeans = new UserListBean[0];

        // Obtinem userii site-ului care au sesiune activa.
        try {
            net.fenlenex.cms.kernel.User[] users =
                service.getUsersBySite( Long.parseLong(request.getParameter("sid")));

            ArrayList list = new ArrayList();

            for (int i = 0; i < users.length; i++) {

                if (registry.hasUserSession(users[i].getId())) {
                    list.add(users[i]);
                }
            }

            sites = (net.fenlenex.cms.kernel.User[]) list.toArray(
                new net.fenlenex.cms.kernel.User[0]);
        } catch (DatabaseException e) {
            // Erori in baza de date.
            BundleCache bundle = new BundleCache();
            String title = bundle.getString(locale,"errorbox.error_title");
            String message = bundle.getString(locale,"errors.databaseexception");
            session.setAttribute("hint", new ErrorBoxBean(title,message));
            return new Forward(session.getAttribute("iframereturn").toString());
        }

        // Aici impachetaj useri.
        listBeans = new UserListBean[sites.length];

        for (int i = 0; i < sites.length; i++) {
            listBeans[i]= new UserListBean(sites[i],
                registry.hasUserSession(sites[i].getId()), locale);
        }

        // Verificam coloana dupa care se sorteaza.
        if (sorter.getSortedColumn() == 4) {
            // Il sortam.
            Arrays.sort(listBeans, new OnlineStatusComparator(reverse));
        }

        request.setAttribute("userslist", listBeans);

        // Se intoarce vederea.
        return new Forward("/jsp/sitebackup_userlistframe.jsp");
    }
}
