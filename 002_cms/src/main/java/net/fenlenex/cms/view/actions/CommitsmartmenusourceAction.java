/*
 * Replaces the source list of the SmartMenu module being edited. Each "did" request value is
 * parsed as an entity id and looked up in the user's site through Engine. The resulting list is
 * set on the session's "module" SmartMenu and then copied onto the "editingmenu" SmartMenu. The
 * request returns to the smart menu editor. A database error becomes an error forward, and a cache
 * error is logged. Calls are synchronized per action instance.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartmenu.SmartMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class CommitsmartmenusourceAction extends Action {
    Engine logic = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet,
                                        HttpServletRequest request,
                                         HttpServletResponse response
            ) throws IOException, ServletException {
        EntityFormHandler handler = new EntityFormHandler();
        BundleCache bundleCache = new BundleCache();
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        try {
            SmartMenu menu = (SmartMenu) session.getAttribute("module");
            String errorMessage = null;
            // Ids keep their request order and duplicates are kept. No "did" values gives an empty
            // list, which clears the source. A non-numeric id throws NumberFormatException, which
            // the catch blocks here do not handle.
            ArrayList list = new ArrayList(0);
            String[] source = request.getParameterValues("did");
            if(source != null) {
                for(int i = 0; i < source.length; i++) {
                    list.add(logic.getEntity(Long.parseLong(source[i]), user.getSiteId()));
                }
            }
            menu.setSource(list);
            if (errorMessage != null) {
                request.setAttribute("errormsg", new ErrorMsgBean(errorMessage));
                ((SmartMenu) session.getAttribute("editingmenu")).setSource(menu.getSource());
                session.setAttribute("editingmenu", menu);
                return (new Forward("/jsp/menu.do?fromedit=true"));
            }
            // Both "module" and "editingmenu" must hold SmartMenu objects in the session. The
            // editing copy receives the list that was just set on the module.
            SmartMenu ses = (SmartMenu) session.getAttribute("editingmenu");
            ses.setSource(menu.getSource());
            session.setAttribute("editingmenu", ses);
        } catch (DatabaseException e) {
            return (new ErrorForward(request, bundleCache.getString(locale, "errors.databaseexception")));
        } catch (CacheException ce) {
            // The cache error is only logged. If it is thrown during lookup, the editing menu
            // keeps its previous source, and the request still returns to the editor.
            Log2.logError(getClass(), ce);
        }
        return (new Forward("/jsp/smartmenu.do?fromedit=true"));
    }
}
