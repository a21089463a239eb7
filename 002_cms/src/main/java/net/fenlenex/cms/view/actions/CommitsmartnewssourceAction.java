/*
 * Replaces the source list of the SmartNewsLine module being edited, keeping only section
 * entities. Each "did" value is looked up in the user's site and added once if it is a section.
 * The list is then set on the session's "module" SmartNewsLine and copied onto its "editingmenu"
 * counterpart. Any failure is logged rather than surfaced, and the request always returns to the
 * news line editor.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartnewsline.SmartNewsLine;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class CommitsmartnewssourceAction extends Action {
    Engine logic = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        EntityFormHandler handler = new EntityFormHandler();
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        user.getLocale();
        try {
            SmartNewsLine menu = (SmartNewsLine) session.getAttribute("module");
            String errorMessage = null;
            ArrayList list = new ArrayList();
            String[] source = request.getParameterValues("did");
            // Duplicates are detected on the raw request string, not on the parsed id. As a
            // result, "05" and "5" are both added even though both parse to entity 5.
            HashMap h = new HashMap();
            if (source != null) {
                for (int i = 0; i < source.length; i++) {
                    try {
                        // A per-id error, such as a non-numeric value or a failed lookup, is
                        // swallowed and only that id is skipped. Example: did = ["5","5","x","9"],
                        // where 5 is a section and 9 is not, gives a list holding entity 5 once.
                        if (logic.getEntity(Long.parseLong(source[i]), user.getSiteId()).isSection()) {
                            if (!h.containsKey(source[i])) {
                                list.add(logic.getEntity(Long.parseLong(source[i]), user.getSiteId()));
                                h.put(source[i], "");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            menu.setSource(list);
            if (errorMessage != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
                ((SmartNewsLine) session.getAttribute("editingmenu")).setSource(menu.getSource());
                session.setAttribute("editingmenu", menu);
                return (new Forward("/jsp/smartnewsline.do?fromedit=true"));
            }
            // The editing copy receives the filtered list. Any exception here, including a missing
            // session attribute, falls to the outer catch, which logs it.
            SmartNewsLine ses = (SmartNewsLine) session.getAttribute("editingmenu");
            ses.setSource(menu.getSource());
            session.setAttribute("editingmenu", ses);
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        return (new Forward("/jsp/smartnewsline.do?fromedit=true"));
    }
}
