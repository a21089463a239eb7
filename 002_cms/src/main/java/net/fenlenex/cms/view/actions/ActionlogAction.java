package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.EventFilterBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ActionlogAction extends Action {
    private Engine service = Engine.getInstance();

    /**
     * Pentru afisarea listei de actiuni logate.
     *
     * @param servlet the-servlet that triggered this action.
     * @param request HTTP request we are processing.
     * @param response HTTP response we are processing.
     * @return a Forward.
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();

        MainMenuBean menu = (MainMenuBean) session.getAttribute("menu");
        menu.setActiveSubmenu(8);

        // Initializam filtrul de evenimente.
        if (session.getAttribute("eventfilter") == null) {
            session.setAttribute("eventfilter",
                    new EventFilterBean(locale));
        }

        // Obtinem id-ul maxim al unui eveniment de jurnal.
        int maxId = EventLog.getMaxEventId();

        // Cream tipurile de evenimente de logat.
        String[] events = new String[maxId];

        int id = 1;
        for (int i = 0; i < maxId; i++) {
            events[i] = EventLog.getEventDescription(id++, locale);
        }

        // events[i] describes event i + 1: the filter form sends that id, so the order is kept.

        // Introducem in request.
        request.setAttribute("events", events);

        // Obtinem lista de useri.
        UserWrapper[]wrappers = new UserWrapper[0];

        try {
            net.fenlenex.cms.kernel.User[] siteUsers =
                service.getUsersBySite(user.getSiteId());

            wrappers = new UserWrapper[siteUsers.length];

            net.fenlenex.cms.kernel.User siteUser = null;

            for (int i = 0; i < siteUsers.length; i++) {
                siteUser = siteUsers[i];

                wrappers[i] = new UserWrapper(siteUser.getId(),
                        siteUser.getFirstName() + " " + siteUser.getLastName());
            }            
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }

        request.setAttribute("users", wrappers);

        // Punem subitemul de meniu.
        session.setAttribute("submenu",
                "history");
        
        return new Forward("/jsp/history.jsp");
    }

    public boolean checkPermission(User user) {
        user.getPermission();

        try {
            return service.hasAnyPermission(user, 2L);
        } catch(Exception e) {
            return false;
        }
    }

    public class UserWrapper {
        private long id;
        private String name;

        private UserWrapper(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
