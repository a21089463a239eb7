/*
 * Appends news data items to the source list of the NewsLineMain stored in the session under
 * "module". Each "did" id is loaded through Engine.getData for the user's site and added at the
 * end, in request order. The list is set back on the news line, and the news line is stored in the
 * session again before forwarding to newsedit_select2.jsp. Any failure is logged and produces a
 * localized error page that returns to the session "returnaction".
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

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.news.NewsLineMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.EntityFormHandler;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class EditnewsselectAction extends Action {

    Engine contentLogic = Engine.getInstance();

    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        EntityFormHandler editHandler = new EntityFormHandler();
        HttpSession s = request.getSession();
        User u = (User) s.getAttribute("user");
        Locale l = u.getLocale();

        try {

            // "module" must hold a NewsLineMain, or the cast fails and the error page is shown.
            NewsLineMain menu = (NewsLineMain) s.getAttribute("module");

            String menuErrors = null;

            Vector menuData = menu.getSource();
            String[] did = request.getParameterValues("did");

            if (did != null) {
                for (int i = 0; i < did.length; i++) {
                    // There is no duplicate check, so an id already in the list, or repeated in
                    // the request, is appended again.
                    menuData.add(contentLogic.getData(Long.parseLong(did[i]), u.getSiteId()));
                }
            }

            menu.setSource(menuData);

            // A set error text would send the user to news.do with fromedit=true and an
            // ErrorMsgBean.
            if (menuErrors != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(menuErrors));
                s.setAttribute("module", menu);
                return new Forward("/jsp/news.do?fromedit=true");
            }

            s.setAttribute("module", menu);

        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            BundleCache bc = new BundleCache();
            // The error forward needs "returnaction" in the session; if it is missing, the
            // toString call throws from inside the handler.
            return new ErrorForward(request, bc.getString(l,
                    "errors.resourcebaseexception"), s
                    .getAttribute("returnaction").toString());
        }

        return new Forward("/jsp/newsedit_select2.jsp");
    }

}
