/*
 * Adds users to the user-permission table of a data entity, or with fromrights only shows
 * adduserstodata.jsp. The entity id comes from did, defaulting to 0; with fromrights the entity is
 * loaded into the request with a heading and no permission changes. Otherwise each user id in pid
 * gets an empty FlagPair, then, once per user, the entity is locked for this session, dropped from
 * the session listener's list, saved, and one log event is queued. Each failure type maps to its
 * own hint on the return action or to an error page, and perform is synchronized on the action
 * instance.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.UserFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.SessionRegistry;

public class AdddatarightuserAction extends Action {
    Engine service = Engine.getInstance();

    /**
     * Adauga userii primiti ca parametru in lista de useri cu permisiuni
     * la entitate.
     *
     * @param servlet the-servlet that triggered this action.
     * @param request HTTP request we are processing.
     * @param response HTTP response we are processing.
     * @return a Forward.
     */
    public synchronized Forward perform(HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response) throws
                    IOException, ServletException {
        //declaram bundleul
        BundleCache bundle = new BundleCache();

        // Obtinem sesiunea.
        HttpSession session = request.getSession();

        // Obtinem user-ul.
        User user = (User) session.getAttribute("user");

        // Obtinem locale.
        Locale locale = user.getLocale();

        // Obtinem id-ul paginii pe care suntem.
        long dataId = 0;
        String did = request.getParameter("did");
        Data data = null;

        // Only did has its own NumberFormatException handler here, turning a malformed id into an
        // error page with the parser's message; an absent did leaves dataId at 0, and that id is
        // still looked up.
        if (did != null) {
            try {
                dataId = Long.parseLong(did);
            } catch(NumberFormatException e) {
                return new ErrorForward(request, e.getMessage());
            }
        }

        // This path only reads: unlike the save path below, it neither locks the entity nor edits
        // permissions.
        if (request.getParameter("fromrights") != null) {
            // Atunci venim pentru prima data spre a ne asigura ca dam
            // userii listei disponibile.
            Entity entity;
            try {
                // Obtinem registrul sesiunilor active.
                SessionRegistry registry = (SessionRegistry)
                        servlet.getServletContext().getAttribute(
                        "activesessions");

                // Obtinem filtrul de useri.
                UserFilterBean filter = (UserFilterBean) session.getAttribute(
                        "userfilter");

                // Obtinem entitatea.
                entity = service.getEntity(dataId, user.getSiteId());

                // Il aputem in request.
                request.setAttribute("data", entity);

                // Il punem pe submenu.
                session.setAttribute("submenu",
                        "permission");

            } catch(DatabaseException e) {
                String errorMessage = bundle.getString(locale,
                        "errors.databaseexception");

                return new ErrorForward(request, errorMessage);
            } catch(CacheException ex) {
                // A cache miss returns to the return action without a hint, while on the save path
                // the same exception sets an entity-not-found hint first.
                return new Forward(session.getAttribute("returnaction").toString());
            }

            // Obtinem titlul ferestrei.
            if (session.getAttribute("kind") != null) {
                String winTitle = null;

                // A kind equal to "page" picks the page prompt, and any other non-null value picks
                // the section prompt; prompt P and entity name N give the heading P "N".
                if (session.getAttribute("kind").equals("page")) {
                    // Obtinem titlul ferestrei pentru pagina.
                    winTitle = bundle.getString(locale, "adduserstodatapage.prompt");
                } else {
                    // Obtinem titlul ferestrei pentru sectiune.
                    winTitle = bundle.getString(locale, "adduserstodatasection.prompt");
                }

                request.setAttribute("heading", winTitle+" \""+
                        entity.getName()+"\"");
            }

            return new Forward("/jsp/adduserstodata.jsp");
        }

        try {
            // Obtinem lista de useri primite.
            String[] userTemp = TextUtils.splitCommas(request.getParameter(
                "pid"));

            // Daca nu sunt null...
            if (userTemp != null) {
                // The entity is fetched again and cast to Data. When splitCommas returns null,
                // nothing is saved and the request still forwards to datapermission.do.
                data = (Data) service.getEntity(dataId, user.getSiteId());

                // Ii punem in entitate cu drept de citire si modificare.
                for (int i = 0; i < userTemp.length; i++) {
                    Hashtable temp = data.getUserPermissions();
                    // Each user starts with FlagPair(0L, 0L), replacing any pair already in the
                    // table; a non-numeric user id fails here with NumberFormatException and ends
                    // in the catch below.
                    temp.put(new Long(userTemp[i]), new FlagPair(0L, 0L));
                    // Verificam daca pagina sau sectiunea are link pe directorul ei.
                    if ((data instanceof Section )|(data instanceof Site)) {
                        // Modificam link-ul si permisiunile.
                        service.setUserPermissionOnPages((Section) data,
                            Long.parseLong(userTemp[i]), new FlagPair(0L, 0L),
                            user.getSiteId());
                    }

                    // Lock, unlock-list removal and save run once per user, so pid "4,9" locks and
                    // saves the entity twice; users handled before a failing entry have already
                    // gone through updateData.
                    data.setUserPermissions(temp);

                    //lockam entitatea
                    service.lockEntity(data, session.getId());

                    //scoatem din lista de deblocari
                    ((ActiveSessionListener) session.getAttribute(
                        "userlistener")).getList().remove(
                        new Long(data.getId()));

                    // Salvam entitatea.
                    service.updateData(data, user.getSiteId(), user.getId(),
                        session.getId());

                    // Logam actiunea de asignare a unui user la o pagina.
                    logUserAssignment(data, user, service.getUser(Long.parseLong(userTemp[i])));
                }
            }
        } catch(NumberFormatException nfe) {
            // Warnings din logic.
            String title = bundle.getString(locale, "errorbox.warning_title");
            // The warning box shows the parser's own message rather than a bundle text, and the
            // page named by returnaction in the session shows it.
            session.setAttribute("hint", new ErrorBoxBean(title,
                    nfe.getMessage()));

            return new Forward(session.getAttribute("returnaction").toString());
        } catch(DatabaseException ex) {
            String message = bundle.getString(locale, "errors.databaseexception");

            return new ErrorForward(request, message);
        } catch(ResourceStoreException exs) {
            // Warnings din logic.
            String title = bundle.getString(locale,
                "errorbox.warning_title");
            String message = bundle.getString(locale,
                "errors.logicexception");
            session.setAttribute("hint",
                    new ErrorBoxBean(title,message));

            return new Forward(session.getAttribute("returnaction").toString());
        }  catch(CacheException cex) {
            // Resource-store and cache failures share the warning title but use different bundle
            // texts: the logic message versus the entity-not-found one.
            String title = bundle.getString(locale,
                "errorbox.warning_title");
            String message = bundle.getString(locale,
                "errors.entitynotfoundexception");
            session.setAttribute("hint",
                new ErrorBoxBean(title,message));

            return new Forward (session.getAttribute("returnaction").toString());
        }

        // Reached after a completed loop or a null pid; pid in the target carries the entity id,
        // not the user list.
        return new Forward("/jsp/datapermission.do?pid="+dataId);
    }

    /**
     * The event id follows the entity type: 7 for a Site with first name, last name and login, and
     * 6 for a Section or 5 for a Page with the entity name appended. Site is tested first; null
     * data or other types queue nothing.
     */
    private void logUserAssignment(Data data, User user, User assigned) {
        if (data == null) {
            return;
        }

        if (data instanceof Site) {
            EventLog.queueLoggerEvent(7, user,
                    new String[]{assigned.getFirstName(), assigned.getLastName(),
                        assigned.getLogin()});
        } else if (data instanceof Section) {
            EventLog.queueLoggerEvent(6,
                    user, new String[]{assigned.getFirstName(), assigned.getLastName(),
                    assigned.getLogin(), data.getName()});
        } else if (data instanceof Page) {
            EventLog.queueLoggerEvent(5, user,
                    new String[]{assigned.getFirstName(), assigned.getLastName(),
                    assigned.getLogin(), data.getName()});
        }
    }
}
