package net.fenlenex.cms.view.actions;

import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This class is used to process events concerning delete section realization
 * events. Multiple realizations can be deleted at the same time. The section
 * to which the realizations belong is retrieved from the session attribute
 * esection.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * 
 * <li>If a {@link DatabaseException} is caught, it is logged.</li>
 * 
 * <li>In every case the section language realization list is returned.</li>
 * </ul>
 * 
 * @see jsp/sectionlanguagerealizationlist.do
 * 
 */
public class DeletesectionrealizationAction extends Action {

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) {
        final HttpSession s = req.getSession();
        final User u = (User) s.getAttribute("user");
        Engine service = Engine.getInstance();

        String langs[] = req.getParameterValues("realizations");
        Section sec = (Section) s.getAttribute("esection");

        try {
            if (langs != null) {
                for (int i = 0; i < langs.length; i++) {
                    service.deleteSectionLanguage(sec, langs[i], u.getSiteId());
                    EventLog.queueLoggerEvent(54, u, new String[] { sec.getName(), new Locale(langs[i]).getDisplayLanguage(u.getLocale()) });
                }
            }
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }

        return new Forward("/jsp/sectionlanguagerealizationlist.do");

    }
}
