package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * This class is used to process events concerning deleting of a web site
 * template. The template is specified by the parameter tid. A template which
 * still has pages made with it is not deleted.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * 
 * <li>If a {@link NumberFormatException} or a {@link DatabaseException} is
 * caught, an {@link ErrorForward} with the error message is returned.</li>
 * 
 * <li>If the template still has pages, or a {@link CacheException} or a
 * {@link ResourceStoreException} is caught, a warning messagebox is set in the
 * session and the web page specified in the session attribute returnaction is
 * returned.</li>
 * 
 * <li>Otherwise the templates page is returned.</li>
 * </ul>
 * 
 */
public class DeletetemplateAction extends Action {

    Engine templateService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String tid = req.getParameter("tid");
        if (tid != null) {
            try {
                Site site = (Site) templateService.getEntity(user.getSiteId(), user.getSiteId());

                String lang = req.getParameter("language");
                if (lang == null) {
                    lang = site.getLanguage();
                }

                long id = Long.parseLong(tid);

                Template template = templateService.getTemplate(id, user.getSiteId(), lang);

                if (template == null) {
                    return new Forward("/jsp/templates.do");
                }

                if (templateService.getTemplatePages(template.getId(), site.getId()).length != 0) {
                    BundleCache bundle = new BundleCache();
                    String warning = bundle.getString(locale, "errorbox.warning_title");
                    String hint = bundle.getString(locale, "templatespage.templateNotDeleted");
                    session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                    return new Forward(session.getAttribute("returnaction").toString());
                }

                ActiveSessionListener asl = (ActiveSessionListener) session.getAttribute("userlistener");
                AbstractCollection asllist = asl.getList();

                asllist.remove(new Long(template.getId()));

                templateService.deleteData(template, user.getSiteId(), session.getId());
                EventLog.queueModuleEvent(57, user.getSiteId(), id, user.getId(), servlet.getServletContext().getRealPath(""), lang);
                EventLog.queueLoggerEvent(57, user, new String[] { template.getName() });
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
        return new Forward("/jsp/templates.do");
    }
}
