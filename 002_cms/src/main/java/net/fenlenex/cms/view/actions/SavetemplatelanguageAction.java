/*
 * Saves one language version of a template whose id is held in the session as "tid". If that
 * version already exists, an error hint is stored in the session and the request returns to
 * "returnaction". Otherwise the template is loaded in the posted language, or in the session's
 * "temp_language" when none is posted, and updated through EntityFormHandler. Form errors show the
 * language parameter page again. On success the lock is released and, for a newly added language,
 * a logger event is queued. With "create" the user goes to the template editor, otherwise to the
 * language list.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class SavetemplatelanguageAction extends Action {

    public SavetemplatelanguageAction() {
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        // Engine and helpers are fetched again on each call; nothing is kept on the action.
        Engine templateService = Engine.getInstance();
        EntityFormHandler formHandler = new EntityFormHandler();
        Template template = null;
        BundleCache locator = new BundleCache();
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();
        String errors = null;
        String create = request.getParameter("create");
        // "tid" must be in the session as a numeric string, or parsing throws.
        long templateId = Long.parseLong((String)session.getAttribute("tid"));
        boolean isnewlanguageforapp = false;
        // A missing "language" parameter marks this as a new language for the template; it also
        // controls the event logged below.
        String language = request.getParameter("language");
        if (language == null) {
            isnewlanguageforapp = true;
        }
        try {
            // This check uses the language parameter as posted, before the "temp_language"
            // fallback below is applied.
            if (templateService.hasTemplateLanguage(templateId, language, user.getSiteId())) {
                session.setAttribute("hint", new ErrorBoxBean(locator.getString(locale,
                        "errorbox.error_title"), locator.getString(locale,
                        "errors.template_realization_exist")));
                return new Forward(session.getAttribute("returnaction").toString());
            }
            if (language == null) {
                // The language chosen earlier in the flow is kept in the session as
                // "temp_language".
                language = (String)session.getAttribute("temp_language");
            }
            template = templateService.getTemplate(templateId, user.getSiteId(), language);
            if (template == null) {
                // A missing template is raised as a CacheException, which is caught below and ends
                // on the language list with no message.
                throw new CacheException();
            }
            // Returns null when the form is valid; otherwise it returns the message text to show.
            errors = formHandler.updateTemplate(request, template, session);
            if (errors != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                request.setAttribute("template", template);
                request.setAttribute("edit", "true");
                if (create != null) {
                    request.setAttribute("newtemplate", "true");
                } else {
                    request.setAttribute("newtemplate", "false");
                }
                request.setAttribute("locale", locale);
                return new Forward("/jsp/templatelanguageparam.jsp");
            }

            if (templateId != 0L) {
                // Releases this session's lock and drops the id from the session's active
                // "userlistener" list.
                templateService.unlock(templateId, session.getId());
                ((ActiveSessionListener)session.getAttribute("userlistener")).getList().remove(
                        new Long(templateId));
                // Event 24 names the template and the language's display name in the user's
                // locale. Example: "de" shown to an English-locale user gives "German".
                if ((template != null) && (isnewlanguageforapp)) {
                    EventLog.queueLoggerEvent(24, user, new String[] {
                        template.getName(), (new Locale(language)).getDisplayLanguage(user.getLocale())
                    });
                }
            }
            // With "create", the user continues to the editor for the same template id.
            if (create != null) {
                request.setAttribute("template", template);
                return new Forward("/templateeditor?tid=" + templateId);
            }
        } catch (DatabaseException databaseexception) {
            String message = locator.getString(locale, "errors.databaseexception");
            // The error page links back to the session's "returnaction".
            return new ErrorForward(request, message, session.getAttribute("returnaction").toString());
        } catch (CacheException cacheException) {
        }

        // Also reached after a CacheException, which is dropped without logging.
        return new Forward("/jsp/templatelanguage.do");
    }
}
