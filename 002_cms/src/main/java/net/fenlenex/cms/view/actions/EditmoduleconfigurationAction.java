/*
 * Looks up the module named by the "mid" parameter for the user's site and stores it in the
 * session under "module", the key the menu and news editing actions read. On success the module's
 * own getConfigurationURL decides the forward target. When no module is found, a localized warning
 * is stored in the session under "hint", and control returns to the session "returnaction". A
 * missing or non-numeric mid gives the generic error page, and a database failure gives the
 * database error page with modules.do as its return target.
 */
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
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

/**
 * <h1> Edit module configuration </h1>
 * 
 */

public class EditmoduleconfigurationAction extends Action {

    /**
     * Edit module configuration.
     * Retrieve module id from request, try to retrieve module object from database
     * in case of success forward to module configuration page
     * otherwise store a hint and forward back to the return action
     */
    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // prepare all objects and variables
        HttpSession s = request.getSession();
        User user = (User) s.getAttribute("user");
        Locale l = user.getLocale();
        String returnPage;
        BundleCache bc = new BundleCache();

        try {
            long siteId = user.getSiteId();
            // Long.parseLong also throws NumberFormatException for a missing parameter, so both
            // cases reach the first catch.
            long mid = Long.parseLong(request.getParameter("mid"));
            AbstractModule module = Engine.getInstance().getModule(mid, siteId);

            if (module != null) {
                s.setAttribute("module", module);

                returnPage = module.getConfigurationURL();

                return new Forward(returnPage);

            } else {
                String errwrntitle = bc.getString(l, "errorbox.warning_title");
                String errorstr = bc.getString(l, "errors.entitynotfoundexception");

                // The warning uses the keys errorbox.warning_title and
                // errors.entitynotfoundexception and is stored in the session rather than the
                // request.
                s.setAttribute("hint", new ErrorBoxBean(errwrntitle, errorstr));

                // "returnaction" must be in the session; if it is absent, a NullPointerException
                // is thrown that neither catch handles.
                returnPage = s.getAttribute("returnaction").toString();
                return new Forward(returnPage);
            }

        } catch (NumberFormatException e) {
            return new ErrorForward(request, bc.getString(l, "errors.exception"));
        } catch (DatabaseException e) {
            return new ErrorForward(request, bc.getString(l, "errors.databaseexception"),
                    "modules.do");
        }
    }
}
