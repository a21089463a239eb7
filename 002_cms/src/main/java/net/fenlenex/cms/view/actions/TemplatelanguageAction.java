/*
 * Prepares the page that lists a template's language versions. A tid parameter selects the
 * template, which is loaded for the user's site and stored in the session along with its id;
 * without the parameter, the id kept in the session from an earlier request is used. When the
 * request comes back from the applet, the template's lock for this session is released. The site's
 * language realizations are sorted for the user's locale and passed to the page. An unknown
 * template, or a site with no realizations, sends the user back to the template list with a hint.
 */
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
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.LocaleNameComparator;

public class TemplatelanguageAction extends Action {

	public Forward perform(HttpServlet servlet, HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
        Engine contentLogic = Engine.getInstance();
    	BundleCache bCache = new BundleCache();
        HttpSession session = req.getSession();
        // Cleared at the start of each request.
        session.removeAttribute("temp_language");
        
        User user = (User) session.getAttribute("user");
        Locale userLocale = user.getLocale();

         String templateId = req.getParameter("tid");
         if (templateId != null) {
             // Stored before loading, so a later request without tid reuses this id even if
             // loading fails.
             session.setAttribute("tid", templateId);
             try {
                    Site site = contentLogic.getSite(user.getSiteId());
                    // A non-numeric tid makes parseLong throw NumberFormatException, which escapes
                    // perform because only DatabaseException is caught here.
                    Template template = contentLogic.getTemplate(Long.parseLong(templateId), user.getSiteId(), site.getLanguage());
                    // A null template sends the user back to the template list with the not-found
                    // warning.
                    if (template == null) {
                        BundleCache bundleCache = new BundleCache();
                        session.setAttribute("hint", new ErrorBoxBean(bundleCache.getString(userLocale, "errorbox.warning_title"),
                                bundleCache.getString(userLocale, "errors.entitynotfoundexception")));
                        return new Forward("/jsp/templates.do");
                    } else 
                        session.setAttribute("tlanguage", template);
                 
    	    } catch (DatabaseException e) {
                // Logged, and the earlier template is dropped; the user goes back to the template list.
                Log2.logError(getClass(), e);
                session.removeAttribute("tlanguage");
                session.setAttribute("hint", new ErrorBoxBean(bCache.getString(userLocale, "errorbox.error_title"), bCache.getString(userLocale, "errors.databaseexception")));
                return new Forward("/jsp/templates.do");
    	    }
         } else {
             // Falls back to the tid saved by an earlier request.
             templateId = (String) session.getAttribute("tid");
         }

         // With no id from the request or the session, the user returns to whatever returnaction
         // the session holds.
         if (templateId == null) {
             return new Forward(session.getAttribute("returnaction").toString());
         }

         long tid = Long.parseLong(templateId);
        // Runs whether tid came from this request or from the session, so a stored id is released
        // too.
        if(req.getParameter("fromapplet") != null){
            // the applet is done with the template: release it for this session
            contentLogic.unlock(tid, session.getId());
            ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(new Long(tid));
        }
        
         session.setAttribute("submenu", "templates");
         // Pointing returnaction and cancelaction here makes later hints and cancels come back to
         // this page.
         session.setAttribute("returnaction", "/jsp/templatelanguage.do");
         session.setAttribute("cancelaction", "/jsp/templatelanguage.do");       
         
    	((MainMenuBean)session.getAttribute("menu")).setActiveSubmenu(6);
        req.setAttribute("locale", userLocale);
        // Starts empty, so a database failure in the lookup leads into the no-realization branch
        // below.
        String[] langs = new String[0];
        try {
            langs = contentLogic.getSite(user.getSiteId()).getLanguageRealizations();
            // Sorted with LocaleNameComparator for the user's locale before reaching the page.
            Arrays.sort(langs, new LocaleNameComparator(userLocale));
            req.setAttribute("languages", langs);
        }catch (DatabaseException e) {
        	Log2.logError(getClass(), e);
        }
        
         // Also reached after a database error, because langs then stays empty.
         if (langs.length == 0) {
            session.setAttribute("hint", new ErrorBoxBean(bCache.getString(userLocale, "errorbox.error_title"), bCache.getString(userLocale, "errors.no_language_realization")));
            return new Forward("/jsp/templates.do");
         }
             
         return new Forward("/jsp/templatelanguage.jsp");
    }
    
}
