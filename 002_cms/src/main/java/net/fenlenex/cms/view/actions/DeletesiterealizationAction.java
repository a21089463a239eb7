package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class is used to process events delete site realization. Multiple
 * realizations can be deleted at the same time.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * 
 * <li>If a {@link DatabaseException} is caught, the exception relative message
 * is set in the returned {@link ErrorForward}.</li>
 * 
 * <li>If a {@link RealizationDeleteException} is caught, a warning messagebox
 * is set in the session and the site language list is returned.</li>
 * 
 * <li>Otherwise the site language list is returned.</li>
 * </ul>
 * 
 */
public class DeletesiterealizationAction extends Action {

    Engine siteRealizationService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        BundleCache bundle = new BundleCache();

        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String lang[] = req.getParameterValues("lang");

        if (lang != null) {
            try {
                Entity site = siteRealizationService.getSite(user.getSiteId());

                for (int i = 0; i < lang.length; i++) {

                    siteRealizationService.deleteSiteLanguage(site.getId(), lang[i]);
                    EventLog.queueLoggerEvent(56, user, new String[] { new Locale(lang[i]).getDisplayLanguage(locale) });
                }

            } catch (DatabaseException e) {
                return new ErrorForward(req, bundle.getString(locale, "errors.databaseexception"));
            } catch (RealizationDeleteException e) {
                String warning = bundle.getString(locale, "errorbox.warning_title");
                String hint = bundle.getString(locale, "errors.site_language_realization_delete");
                session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                return new Forward("/jsp/sitelanguageslist.do");
            }
        }
        return new Forward("/jsp/sitelanguageslist.do");
    }
}
