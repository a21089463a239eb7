package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class is used to process events demanding of deleting some page
 * realizations for a concrete locale. The realization in the page's own
 * language is never deleted.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * <li>If no languages are given, the response is forwarded to the I-Frame
 * return page set in the session.</li>
 * 
 * <li>If a {@link NumberFormatException} is caught, an {@link ErrorForward}
 * with the exception message is returned.</li>
 * 
 * <li>If a {@link DatabaseException} is caught, an {@link ErrorForward} with
 * the database error message is returned.</li>
 * 
 * <li>If a {@link ResourceStoreException} is caught, a warning messagebox is
 * set in the session and the response is forwarded to the I-Frame return
 * page.</li>
 * 
 * <li>If a {@link CacheException} is caught, it is logged and the page
 * language list is returned.</li>
 * 
 * <li>Otherwise the page language list is returned.</li>
 * </ul>
 * 
 * @see jsp/planguagelist.do
 * 
 */
public class DeletepagelanguageAction extends Action {

    Engine pageService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String id = (String) session.getAttribute("pid");
        String[] languages = request.getParameterValues("languages");
        Page page = null;

        if (id != null) {
            try {
                long pageId = Long.parseLong(id);

                if (languages == null) {
                    return new Forward(session.getAttribute("iframereturn").toString());
                }

                String realizationLang = ((Page) pageService.getEntity(pageId, user.getSiteId())).getLanguage();

                for (int i = 0; i < languages.length; i++) {
                    String aLang = languages[i];
                    page = pageService.getPage(pageId, user.getSiteId(), aLang);
                    if (!realizationLang.equals(aLang)) {
                        pageService.deleteXmlPart(page.getXMLID(), user.getSiteId(), session.getId());
                        EventLog.queueLoggerEvent(51, user, new String[] { page.getName(), new Locale(aLang).getDisplayLanguage(user.getLocale()) });
                    }
                }

            } catch (NumberFormatException e) {
                return new ErrorForward(request, e.getMessage());
            } catch (DatabaseException e) {
                BundleCache bundle = new BundleCache();
                return new ErrorForward(request, bundle.getString(locale, "errors.databaseexception"));
            } catch (ResourceStoreException e) {
                BundleCache bundle = new BundleCache();
                String warning = bundle.getString(locale, "errorbox.warning_title");
                String hint = bundle.getString(locale, "errors.logicexception");
                session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                return new Forward(session.getAttribute("iframereturn").toString());
            } catch (CacheException e) {
                Log2.logError(getClass(), e);
            }
        }

        return new Forward("/jsp/planguagelist.do");

    }
}
