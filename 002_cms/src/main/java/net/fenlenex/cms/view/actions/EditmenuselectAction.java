/*
 * Changes the source list of the session's MenuMain in one of two modes. When an "up" parameter is
 * present, the list positions given in "select2" move one place: up=true moves them toward the end
 * and any other value moves them toward the start. The new positions are stored in the session
 * under "selected". Without "up", each "did" id is loaded for the user's site and appended to the
 * list. Both modes end at menuedit_select2.jsp, and the selection is cleared first on every
 * request.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.menu.MenuMain;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.EntityFormHandler;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;

public class EditmenuselectAction extends Action {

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
        // The selection is reset on each request, so the append mode and an empty move both leave
        // "selected" empty.
        s.setAttribute("selected", new Vector());

        if (request.getParameter("up") != null) {

            String[] nid = request.getParameterValues("select1");
            String[] did = request.getParameterValues("select2");
            ArrayList objects;

            // With no positions selected, nothing is moved.
            if (did == null) {
                return new Forward("/jsp/menuedit_select2.jsp");
            }

            objects = new ArrayList();
            // This branch has no try block, so a non-numeric or out-of-range position throws out
            // of perform.
            Vector menuData = ((MenuMain) s.getAttribute("module"))
                    .getSource();

            for (int k = 0; k < did.length; k++) {
                // Items are collected by their original positions before any removal, so the later
                // removals cannot shift which items are taken.
                objects.add(menuData.get(Integer.parseInt(did[k])));
            }

            // Removing from the last given position to the first keeps the earlier positions
            // valid, provided "select2" lists them in ascending order.
            for (int k = did.length - 1; k >= 0; k--) {
                menuData.remove(Integer.parseInt(did[k]));
            }

            // Target positions are computed against the shortened list and inserted in order; e.g.
            // [A,B,C,D] with position 1 and up=true becomes [A,C,D], then B is inserted at 2,
            // giving [A,C,B,D].
            for (int k = 0; k < did.length; k++) {
                int index = Integer.parseInt(did[k]);
                if (request.getParameter("up").equals("true")) {
                    index++;
                } else {
                    index--;
                }
                // The position is clamped to 0..size, so moving the first item toward the start
                // keeps it first and moving the last toward the end appends it.
                if (index < 0) {
                    index = 0;
                }
                if (index > menuData.size()) {
                    index = menuData.size();
                }
                menuData.insertElementAt(objects.get(k), index);
                // The array entry is overwritten with the new position so the page can keep the
                // moved items selected.
                did[k] = "" + index;

            }

            s.setAttribute("selected", CollectionUtils.toVector(did));

            return new Forward("/jsp/menuedit_select2.jsp");
        }

        try {

            MenuMain menu = (MenuMain) s.getAttribute("module");

            String menuErrors = null;

            Vector menuData = menu.getSource();
            String[] did = request.getParameterValues("did");

            if (did != null) {
                for (int i = 0; i < did.length; i++) {
                    // Each id is appended at the end with no duplicate check, so the same id given
                    // twice is added twice.
                    menuData.add(contentLogic.getData(Long.parseLong(did[i]), u.getSiteId()));
                }
            }

            menu.setSource(menuData);

            if (menuErrors != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(menuErrors));
                s.setAttribute("module", menu);
                return new Forward("/jsp/menu.do?fromedit=true");
            }

            s.setAttribute("module", menu);

        } catch (Exception e) {
            // The error page returns to the session "returnaction", which must be set, or the
            // toString call throws from inside this handler.
            Log2.logError(this.getClass(), e);
            BundleCache bc = new BundleCache();
            return new ErrorForward(request, bc.getString(l,
                    "errors.resourcebaseexception"), s
                    .getAttribute("returnaction").toString());
        }

        return new Forward("/jsp/menuedit_select2.jsp");
    }

}
