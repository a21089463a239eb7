/*
 * Validates the posted template name and saves a template. A "tid" of 0 or no "tid" means a new
 * template: its body and stylesheet tokens, an XMLPart and a Limits record are stored and linked
 * before the template itself is created. An existing template is loaded in the site's language.
 * When validation fails, the parameter form is shown again with the messages. Otherwise the lock
 * is released, the data is updated and an event is queued. With "create" the user goes on to the
 * template editor, otherwise to the template list. Database and resource-store errors return to
 * the session's "returnaction".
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
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.EditableXslBuilder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.EntityFormHandler;
import net.fenlenex.cms.view.support.RequestViewHelper;

public class SavetemplateAction extends Action {
    /**
     * Shared engine instance, set in the constructor.
     */
    Engine templateService;

    public SavetemplateAction() {
        templateService = Engine.getInstance();
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        BundleCache locator = new BundleCache();
        new EntityFormHandler();
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();
        String create = request.getParameter("create");
        request.getParameter("new");
        String tid = request.getParameter("tid");
        String name = request.getParameter("name");
        String notes = request.getParameter("notes");
        long templateId = 0L;
        if (tid != null) {
            // A missing "tid" leaves 0, which below means a new template is created.
            templateId = Long.parseLong(tid);
        }
        try {
            Site site = templateService.getSite(user.getSiteId());
            // A new template starts in the site's language; an existing one replaces this object
            // at the next step.
            Template template = new Template();
            template.setLanguage(site.getLanguage());
            // The posted language, falling back to the site language, is used only for the queued
            // module events.
            String language = request.getParameter("language");
            if (language == null) {
                language = site.getLanguage();
            }
            // Existing templates are always loaded in the site's language, not the posted one.
            if (templateId != 0L) {
                template = templateService.getTemplate(templateId, user.getSiteId(), site.getLanguage());
            }
            // The draft flag is set only when the "status" value equals "true" exactly.
            template.setDraft(RequestViewHelper.getParameterIgnoreCase(request, "status").equals("true"));
            String errors = "";
            // Messages are collected with a trailing "<br>" so that several can be shown one per
            // line.
            if ((name == null) || (name.equals(""))) {
                errors = errors + locator.getString(locale, "errors.emptytemplatename") + "<br>";
            } else {
                // The template's own id goes into the uniqueness check along with the site id. The
                // name is set even when it is taken, so the form shown again keeps what was typed.
                if (!templateService.checkTemplateName(name, template.getId(), site.getId())) {
                    errors = errors + locator.getString(locale, "errors.existtemplatename") + "<br>";
                }
                template.setName(name);
            }
            if (notes != null) {
                template.setNotes(notes);
            }
            // Any message sends the user back to the parameter form with the template and the edit
            // flags. No data has been written yet at this point.
            if (!errors.equals("")) {
                errors = "<br>" + errors;
                request.setAttribute("errormsg", new ErrorMsgBean(errors));
                request.setAttribute("template", template);
                request.setAttribute("edit", "true");
                if (create != null) {
                    request.setAttribute("newtemplate", "true");
                } else {
                    request.setAttribute("newtemplate", "false");
                }
                request.setAttribute("heading", locator.getString(locale, "navigation.newtemplate"));
                request.setAttribute("userlocale", locale);
                // The form locale follows the template's language, while "userlocale" carries the
                // user's own locale.
                request.setAttribute("locale", new Locale(template.getLanguage()));
                return new Forward("/jsp/templateparam.jsp");
            }
            // New template only: the linked records must be stored first, because the template
            // refers to their ids.
            if (templateId == 0L) {
                User author = (User)session.getAttribute("user");
                // The builder, given two empty strings, supplies the initial template body and
                // stylesheet; each is saved as a Token.
                EditableXslBuilder body = new EditableXslBuilder("", "");
                Token token = new Token(body.getTemplate());
                Entity e = templateService.saveToken(token, author.getSiteId());
                XMLPart xmlPart = new XMLPart();
                // The XMLPart points at the saved body token.
                xmlPart.setContentID(e.getId());
                xmlPart.setAuthorId(author.getId());
                xmlPart = templateService.saveXmlPart(xmlPart, author.getSiteId());
                Token stylesheetToken = new Token(body.getStylesheet());
                Entity stylesheet = templateService.saveToken(stylesheetToken, author.getSiteId());
                // The Limits record holds the stylesheet token id in maxCount and the XMLPart id
                // in warnSize. Its message is the template notes.
                Limits limits = new Limits();
                limits.setMaxCount(stylesheet.getId());
                limits.setWarnSize(xmlPart.getId());
                limits.setAuthorId(author.getId());
                limits.setEnabled(true);
                limits.setMessage(template.getNotes());
                limits = templateService.saveLimits(limits, author.getSiteId());
                // The template's XML id is the XMLPart id and its XSL id is the Limits id.
                template.setXMLID(xmlPart.getId());
                template.setXSLID(limits.getId());
                template.setAuthorId(author.getId());

                template.setLanguage(site.getLanguage());
                // Now lets create the site specific template instance using the created xmlPart
                // and limit
                template = (Template) templateService.createData(template, author.getSiteId(), author.getId(), session.getId());
                // Only after createData has assigned the template id can Limits and XMLPart be
                // linked back to it, with its id and language. That is why both records need a
                // second update call.
                limits.setMinSize(template.getId());
                limits.setLanguage(template.getLanguage());
                templateService.updateLimits(limits, author.getSiteId(), author.getId(), session.getId());
                xmlPart.setDataID(template.getId());
                xmlPart.setLanguage(template.getLanguage());
                templateService.updateXmlPart(xmlPart, author.getSiteId(), author.getId(), session.getId());
            }
            // True for a loaded template and for one just created, so both paths are unlocked,
            // dropped from the session's "userlistener" list and updated.
            if (template.getId() != 0L) {
                templateService.unlock(templateId, session.getId());
                ((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(
                        templateId));
                templateService.updateData(template, user.getSiteId(), user.getId(), session.getId());

                request.setAttribute("template", template);
                // templateId now holds the saved id, so the editor redirect below opens the right
                // template.
                templateId = template.getId();
                // Event 40 is queued when "create" was posted and 10 otherwise. Both carry the
                // posted or site language.
                if (create != null) {
                    EventLog.queueModuleEvent(40, user.getSiteId(), template.getId(),
                                              user.getId(), servlet.getServletContext().getRealPath(""),
                                              language);
                    EventLog.queueLoggerEvent(40, user, new String[] {
                        template.getName()
                    });
                } else {
                    EventLog.queueModuleEvent(10, user.getSiteId(), template.getId(),
                                              user.getId(), servlet.getServletContext().getRealPath(""),
                                              language);
                    EventLog.queueLoggerEvent(10, user, new String[] {
                        template.getName()
                    });
                }
            }
            // Without "create" the flow falls through to the template list.
            if (create != null) {
                return new Forward("/templateeditor?tid=" + templateId);
            }
        } catch (DatabaseException databaseException) {
            String message = locator.getString(locale, "errors.databaseexception");
            // The error page offers a way back to the action stored in the session as
            // "returnaction", which must be present.
            return new ErrorForward(request, message, session.getAttribute("returnaction").toString());
        } catch (CacheException cacheException) {
            // A cache failure is only logged, and the user ends on the template list.
            Log2.logError(getClass(), cacheException);
        } catch (ResourceStoreException f) {
            // Logic errors are shown as a warning box placed in the session, then the request
            // returns to "returnaction".
            String title = locator.getString(locale, "errorbox.warning_title");
            String text  = locator.getString(locale, "errors.logicexception");
            session.setAttribute("hint", new ErrorBoxBean(title, text));
            return new Forward(session.getAttribute("returnaction").toString());
        }
        return new Forward("/jsp/templates.do");
    }
}
