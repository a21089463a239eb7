package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.EventFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class ActionlogclearAction extends Action {
    private Engine service = Engine.getInstance();
    BundleCache bundleCache;

    public ActionlogclearAction() {
        bundleCache = new BundleCache();
    }

    /**
     * Eveniment de stergere a intrarilor in jurnal.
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

        // Obtinem locale.
        Locale locale = user.getLocale();

        // Obtinem site-ul.
        long siteId = user.getSiteId();

        // Obtinem filtrul de evenimente.
        EventFilterBean filter = (EventFilterBean)
                session.getAttribute("eventfilter");

        // Stergem evenimentele.
        long fromTime = 0, toTime = 0;

        if (filter.isActive()) {
            fromTime = filter.getFrom();
            toTime = filter.getTo();
        }

        if (toTime == 0) {
            // Atunci e pana in prezent.
            toTime = System.currentTimeMillis();
        }

        try {
            service.deleteSiteEvents(siteId, fromTime, toTime);
        } catch(DatabaseException e) {
            Log2.logError(getClass(), e);
            String errorMessage = bundleCache.getString(locale,
                "errors.databaseexception");

            return new ErrorForward(request, errorMessage);
        }

        return new Forward("/jsp/actionloglist.do");
    }
}
