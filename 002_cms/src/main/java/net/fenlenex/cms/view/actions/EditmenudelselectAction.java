/*
 * Removes data items, chosen by id, from the source list of the MenuMain held in the session under
 * "module". Each "did" value is parsed as a long, and the first list entry with that id is
 * removed. The list is then passed back through setSource, and the menu is stored in the session
 * again. Any exception is logged, and the request still forwards to menuedit_select2.jsp.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.menu.MenuMain;
import net.fenlenex.cms.view.support.EntityFormHandler;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditmenudelselectAction extends Action {

    Engine contentLogic = Engine.getInstance();

    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        EntityFormHandler editHandler = new EntityFormHandler();
        HttpSession s = request.getSession();
        User u = (User) s.getAttribute("user");
        Locale l = u.getLocale();

        try {

            // The session "module" must be a MenuMain; a null or other type throws inside the try
            // and is only logged.
            MenuMain menu = (MenuMain) s.getAttribute("module");

            String menuErrors = null;

            Vector menuData = menu.getSource();

            // A non-numeric id throws NumberFormatException; entries removed before it stay out of
            // menuData, but setSource and the session update are skipped.
            String[] did = request.getParameterValues("did");

            if (did != null) {
                for (int i = 0; i < did.length; i++) {
                    for (int j = 0; j < menuData.size(); j++) {
                        // The break stops after the first match, so one id removes one entry:
                        // source ids [5,7,5] with did ["5"] become [7,5], and did ["5","5"] gives
                        // [7].
                        if (((Data)menuData.get(j)).getId() == Long
                                .parseLong(did[i])) {
                            menuData.remove(j);
                            break;
                        }
                    }
                }
            }

            menu.setSource(menuData);

            // When an error text is present, the user is sent back to menu.do with fromedit=true
            // and the text wrapped in an ErrorMsgBean.
            if (menuErrors != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(menuErrors));
                s.setAttribute("module", menu);
                return new Forward("/jsp/menu.do?fromedit=true");
            }

            s.setAttribute("module", menu);

        } catch (Exception e) {
            // Every exception type is caught and logged, and the normal forward below still
            // follows.
            Log2.logError(this.getClass(), e);
        }

        return new Forward("/jsp/menuedit_select2.jsp");
    }

}
