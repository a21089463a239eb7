package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class is used to process events concerning deleting of a web site
 * template language. The template is specified by the parameter tid and the
 * language by the parameter language. The XML and XSL of that realization are
 * removed.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * 
 * <li>If a {@link NumberFormatException} or a {@link DatabaseException} is
 * caught, an {@link ErrorForward} with the error message is returned.</li>
 * 
 * <li>If the template cannot be found, or a {@link CacheException} or a
 * {@link ResourceStoreException} is caught, a warning messagebox is set in the
 * session and the web page specified in the session attribute returnaction is
 * returned.</li>
 * 
 * <li>Otherwise the template language page is returned.</li>
 * </ul>
 * 
 */
public class DeletetemplatelanguageAction extends Action {

    Engine templateLanguageService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String tid = req.getParameter("tid");
        Template template = null;
        String lang = req.getParameter("language");
        if (tid != null) {
            try {
                long id = Long.parseLong(tid);

                // The template language is given as a parameter.
                template = templateLanguageService.getTemplate(id, user.getSiteId(), lang);

                if (template == null) {
                    throw new CacheException();
                }

                templateLanguageService.deleteRealization(template.getXSLID(), user.getSiteId(), session.getId());
                templateLanguageService.deleteXmlPart(template.getXMLID(), user.getSiteId(), session.getId());

                EntityCache.removeEntity(id);
            } catch (NumberFormatException e) {
                return new ErrorForward(req, e.getMessage());
            } catch (DatabaseException e) {
                BundleCache bundle = new BundleCache();
                return new ErrorForward(req, bundle.getString(locale, "errors.databaseexception"));
            } catch (CacheException e) {
                BundleCache bundle = new BundleCache();
                String warning = bundle.getString(locale, "errorbox.warning_title");
                String hint = bundle.getString(locale, "errors.entitynotfoundexception");
                session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                return new Forward(session.getAttribute("returnaction").toString());
            } catch (ResourceStoreException e) {
                BundleCache bundle = new BundleCache();
                String warning = bundle.getString(locale, "errorbox.warning_title");
                String hint = bundle.getString(locale, "errors.logicexception");
                session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                return new Forward(session.getAttribute("returnaction").toString());
            }
        }
        if (template != null) {
            EventLog.queueLoggerEvent(58, user, new String[] { template.getName(), new Locale(lang).getDisplayLanguage(locale) });
        }
        return new Forward("/jsp/templatelanguage.do");
    }
}
