/*
 * Sends the request to the error page after storing an ErrorMessageBean in the session under
 * globalerror. The bean holds the message, a return link made from FrontOffice.CONTEXT plus
 * wayBack (default /jsp/start.do), and the user's site id. A missing user, or any failure reading
 * it, gives a site id of -1.
 */
package net.fenlenex.cms.view.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.beans.ErrorMessageBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class ErrorForward extends Forward {

    public ErrorForward(HttpServletRequest request, String error) {
        this(request, error, "/jsp/start.do");
    }

    public ErrorForward(HttpServletRequest request, String error, String wayBack) {
        super("/jsp/error_drill.jsp");
        long siteId = -1L;
        HttpSession session = request.getSession();
        try {
            User user = (User) session.getAttribute("user");
            siteId = user.getSiteId();
        } catch (Exception exn) {
            siteId = -1L;
        }
        session.setAttribute("globalerror", new ErrorMessageBean(error, (new StringBuffer()).append(FrontOffice.CONTEXT).append(wayBack).toString(), siteId));
    }
}
