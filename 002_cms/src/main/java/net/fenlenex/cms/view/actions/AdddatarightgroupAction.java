/*
 * Adds groups to the group-permission table of a data entity, or with fromrights only shows
 * addgroupstodata.jsp. Each request first locks the entity for the current session and drops its
 * id from the session listener's list. Without fromrights, every group id in pid gets empty
 * BitFlags, the entity is saved once per group and one log event is queued per resolved group
 * name. Failures end on the return action or an error page, and perform is synchronized, so
 * requests through one action instance run one at a time.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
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
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

public class AdddatarightgroupAction extends Action {
    Engine service = Engine.getInstance();

    /**
     * Eveniment trimis prin control panel care adauga grupurile primite ca
     * parametru in lista de grupuri cu permisiuni la entitate.
     *
     * @param servlet the-servlet that triggered this action.
     * @param request HTTP request we are processing.
     * @param response HTTP response we are processing.
     * @return a Forward.
     */
    public synchronized Forward perform(HttpServlet servlet,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        //declaram bundleul
        BundleCache bundle = new BundleCache();

        // Obtinem sesiunea.
        HttpSession session = request.getSession();

        // Obtinem user-ul.
        User user = (User) session.getAttribute("user");

        // Obtinem locale.
        Locale locale = user.getLocale();

        // number is optional; when absent activegroup becomes "0". It, did and each pid entry go
        // through Long.parseLong, and a NumberFormatException is not caught here, so it leaves
        // perform.
        String number = request.getParameter("number");

        try {

            long groupNumber = 0;

            if (number != null) {
                groupNumber = Long.parseLong(number);
            }

            request.setAttribute("activegroup", ""+groupNumber);

            // Obtinem id-ul paginii pe care suntem.
            long dataId = 0;
            String did = request.getParameter("did");
            Data data = null;

            if (did != null) {
                dataId = Long.parseLong(did);
            }

            // Obtinem entitatea.
            Entity entity = service.getEntity(dataId, user.getSiteId());

            // Il blocam.
            service.lockEntity(entity, session.getId());

            // Il scoatem din lista de deblocari.
            ((ActiveSessionListener) session.getAttribute(
                "userlistener")).getList().remove(new Long(entity.getId()));

            // Il trecem in request.
            request.setAttribute("data", entity);

            // This path returns right after locking, without touching permissions; the heading
            // uses the page prompt only when kind equals "page", any other non-null kind gets the
            // section prompt, and a null kind sets no heading.
            if (request.getParameter("fromrights") != null) {
                // Atunci venim pentru prima data spre a ne asigura ca dam
                // grupurile listei disponibile.
                if (session.getAttribute("kind") != null) {
                    // Obtinem titlul ferestrei.
                    if (session.getAttribute("kind").equals("page")) {
                        // Obtinem titlul ferestrei pentru pagina.
                        String winTitle = bundle.getString(locale, "addgroupstodatapage.prompt");
                        request.setAttribute("heading", winTitle+" \""+entity.getName()+"\"");
                    } else {
                        // Obtinem titlul ferestrei pentru sectiune.
                        String winTitle = bundle.getString(locale, "addgroupstodatasection.prompt");
                        request.setAttribute("heading", winTitle+" \""+entity.getName()+"\"");
                    }
                }

                return new Forward("/jsp/addgroupstodata.jsp");
            }

            // Obtinem lista de grupuri primite.
            String[] groupTemp = TextUtils.splitCommas(
                    request.getParameter("pid"));

            // Daca nu sunt null...
            if (groupTemp != null) {

                ArrayList groupNames = new ArrayList();

                // The entity is fetched again and cast to Data, since the permission table and
                // updateData need a Data rather than the Entity locked above.
                data = (Data) service.getEntity(dataId, user.getSiteId());

                for (int i = 0; i < groupTemp.length; i++) {

                    Hashtable temp = data.getGroupPermissions();
                    // Each group starts with BitFlags(0L), and an id already in the table has its
                    // flags reset to zero by this put. For pid "12,15" the loop runs twice, each
                    // pass saving the entity and logging one event.
                    temp.put(new Long(groupTemp[i]), new BitFlags(0L));
                    //gasim numele grupului
                    Entity e = service.getEntity(Long.parseLong(groupTemp[i]), user.getSiteId());
                    // If getEntity returns null for a group id, that group still gets its
                    // permission entry but adds no name, so nothing is logged for it.
                    if (e != null) {
                        groupNames.add(e.getName());
                    }
                    // Verificam daca pagina sau sectiunea are link pe directorul ei.
                    if ((data instanceof Section ) | (data instanceof Site )) {
                        // Modificam link-ul si permisiunile.
                        service.setGroupPermissionOnPages((Section) data,
                            Long.parseLong(groupTemp[i]), new BitFlags(0L),
                            user.getSiteId(), user.getId());
                    }

                    data.setGroupPermissions(temp);

                    // Salvam entitatea.
                    service.updateData(data, user.getSiteId(), user.getId(),
                        session.getId());

                    // Logam actiunile pe grup.
                    logGroupAssignments(data, user, groupNames);
                    // Clearing after each pass keeps groupNames to at most one name, so each
                    // resolved group is logged once.
                    groupNames.clear();
                }
            }

            return new Forward("/jsp/datagrouppermission.do?pid="+dataId);
        } catch (ResourceStoreException exs){
            // Warnings din logic.
            String title = bundle.getString(locale,
                    "errorbox.warning_title");
            String message = bundle.getString(locale,
                    "errors.logicexception");
            session.setAttribute("hint",
                    new ErrorBoxBean(title,message));
            // The warning hint is stored in the session for the page named by returnaction; a
            // CacheException below returns to the same page without a hint.
            return new Forward(session.getAttribute("returnaction").
                    toString());
        } catch(DatabaseException ex) {
            String message = bundle.getString(locale, "errors.databaseexception");

            return new ErrorForward(request, message);
        } catch(CacheException cex){
            return new Forward (session.getAttribute("returnaction").toString());
        }
    }

    /**
     * Queues one event per name, with the event id chosen by the entity type: 3 for a Site with
     * only the group name, 2 for a Section and 1 for a Page with the group name and entity name.
     * Site is tested first, so it wins over a later match; null data or any other type logs
     * nothing.
     */
    private void logGroupAssignments(Data data, User user, ArrayList groupNames) {
        if (data == null) {
            return;
        }

        if (data instanceof Site) {
            Iterator it = groupNames.iterator();
            while(it.hasNext()) {
                EventLog.queueLoggerEvent(3, user,
                        new String[]{(String)it.next()});
            }
        } else if (data instanceof Section) {
            Iterator it = groupNames.iterator();
            while(it.hasNext()) {
                EventLog.queueLoggerEvent(2, user,
                        new String[]{(String)it.next(), data.getName()});
            }
        } else if (data instanceof Page) {
            Iterator it = groupNames.iterator();
            while(it.hasNext()) {
                EventLog.queueLoggerEvent(1, user,
                        new String[]{(String)it.next(), data.getName()});
            }
        }
    }
}
