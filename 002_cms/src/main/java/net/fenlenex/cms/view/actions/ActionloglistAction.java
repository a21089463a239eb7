/*
 * Builds the action-log list for the current user's site: it reads the session's event filter,
 * turns its active criteria into query bounds, fetches timed events from the engine and wraps each
 * in a localized EventListBean for historylist.jsp. The filter is expected in the session;
 * ActionlogAction puts it there when the log page is first shown. A database failure ends the
 * request on an error page instead of the list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.TimedEvent;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.EventFilterBean;
import net.fenlenex.cms.view.beans.EventListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class ActionloglistAction extends Action {
    private Engine service = Engine.getInstance();
    BundleCache bundleCache;

    public ActionloglistAction() {
        bundleCache = new BundleCache();
    }

    /**
     * Lista continut jurnal de actiuni.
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

        // Obtinem filtrul de evenimente.
        EventFilterBean filter = (EventFilterBean)
                session.getAttribute("eventfilter");

        // Defaults used when the filter is inactive: zero times, user 0 and event -1 are passed
        // unchanged to getTimedEvents.
        long fromTime = 0, toTime = 0;
        int eventId = -1;
        long userId = 0;

        if (filter.isActive()) {
            userId = filter.getUserId();
            fromTime = filter.getFrom();
            toTime = filter.getTo();
            eventId = filter.getEventId();

            // An active filter with no end time means up to now, e.g. from=X, to=0 becomes from=X,
            // to=current millis; an inactive filter keeps toTime at 0.
            if (toTime == 0) {
                // Atunci e pana in prezent.
                toTime = System.currentTimeMillis();
            }
        }

        ArrayList list = new ArrayList();

        try {
            TimedEvent[] events = service.getTimedEvents(user.getSiteId(), userId,
                fromTime, toTime, eventId);

            for (int i = 0; i < events.length; i++) {
                // A bean that fails to build is logged as a warning and skipped, so one bad event
                // leaves the rest of the list intact.
                try {
                    list.add(new EventListBean(events[i], locale));
                } catch(Exception e) {
                    Log2.log(Log2.WARN_LEVEL, getClass(), e.getMessage());
                }
            }
        } catch(DatabaseException e) {
            Log2.logError(getClass(), e);
            String errorMessage = bundleCache.getString(locale,
                "errors.databaseexception");

            return new ErrorForward(request, errorMessage);
        }

        // The list holds only EventListBean, so the typed toArray succeeds; no events gives an
        // empty array, not null.
        request.setAttribute("eventlistbean",
                (EventListBean[]) list.toArray(new EventListBean[0]));
        
        return new Forward("/jsp/historylist.jsp");
    }
}
