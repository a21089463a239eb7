package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

/**
 * This class is used to process the deletion events of some resources.
 * Multiple resources can be deleted at the same time. The permission on the
 * parent of each resource and the resource settings permission of the user are
 * checked before a resource is deleted.
 * 
 * <ul>
 * The forward result depends on the processing result. The possible returned
 * values are:
 * <li>If a {@link NumberFormatException} is caught, a warning messagebox is
 * set in the session and the next resource is processed.</li>
 * 
 * <li>If a {@link DatabaseException} is caught, an {@link ErrorForward} with
 * the database error message and the session attribute returnaction is
 * returned.</li>
 * 
 * <li>If the user may not edit the parent of a resource, or a
 * {@link CacheException} or a {@link ResourceStoreException} is caught, a
 * warning messagebox is set in the session and the response is forwarded to
 * the I-Frame return page.</li>
 * 
 * <li>Otherwise the resources list is returned.</li>
 * </ul>
 * 
 * @see jsp/resourceslist.do
 */
public class DeleteresourcesAction extends Action {

    Engine resourceService = Engine.getInstance();

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

        HttpSession session = req.getSession();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String rids[] = req.getParameterValues("rid");
        Site site = null;
        long siteId = user.getSiteId();
        try {
            site = resourceService.getSite(siteId);
        } catch (Exception e1) {
            BundleCache bundle = new BundleCache();
            return new ErrorForward(req, bundle.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
        }

        if (rids != null) {

            for (int i = 0; i < rids.length; i++) {
                try {
                    long rid = Long.parseLong(rids[i]);
                    Entity res = resourceService.getResource(rid, siteId);
                    if (res == null) {
                        continue;
                    }
                    Entity rPar = resourceService.getEntity(res.getParentId(), siteId);
                    if (!resourceService.hasPermission((net.fenlenex.cms.kernel.Data)rPar, user.getId(), 1048576L, siteId)) {
                        BundleCache bundle = new BundleCache();
                        String warning = bundle.getString(locale, "errorbox.warning_title");
                        String hint = bundle.getString(locale, "errors.not_can_edit");
                        session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                        return new Forward(session.getAttribute("iframereturn").toString());
                    }
                    if (resourceService.hasAnyPermission(user, 2048L)) {

                        ActiveSessionListener asl = (ActiveSessionListener) session.getAttribute("userlistener");
                        AbstractCollection asllist = asl.getList();

                        if (resourceService.getDependencies(rid, siteId).length == 0) {
                            resourceService.deleteResource(res.getId(), siteId, session.getId());
                            resourceService.lock(rid, session.getId());
                            EventLog.queueModuleEvent(52, siteId, rid, user.getId(), servlet.getServletContext().getRealPath(""), site.getLanguage());
                            Entity parent = resourceService.getEntity(res.getParentId(), siteId);
                            if (parent != null) {
                                EventLog.queueLoggerEvent(52, user, new String[] { res.getName(), parent.getName() });
                            }
                            asllist.remove(new Long(rid));
                        } else {
                            BundleCache bundle = new BundleCache();
                            String warning = bundle.getString(locale, "errorbox.warning_title");
                            String hint = bundle.getString(locale, "resourcespage.notDelete");
                            session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                        }
                    }

                } catch (NumberFormatException e) {
                    BundleCache bundle = new BundleCache();
                    String warning = bundle.getString(locale, "errorbox.warning_title");
                    session.setAttribute("hint", new ErrorBoxBean(warning, e.getMessage()));
                } catch (DatabaseException e) {
                    BundleCache bundle = new BundleCache();
                    return new ErrorForward(req, bundle.getString(locale, "errors.databaseexception"), session.getAttribute("returnaction").toString());
                } catch (CacheException e) {
                    BundleCache bundle = new BundleCache();
                    String warning = bundle.getString(locale, "errorbox.warning_title");
                    String hint = bundle.getString(locale, "errors.entitynotfoundexception");
                    session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                    return new Forward(session.getAttribute("iframereturn").toString());
                } catch (ResourceStoreException e) {
                    BundleCache bundle = new BundleCache();
                    String warning = bundle.getString(locale, "errorbox.warning_title");
                    String hint = bundle.getString(locale, "errors.logicexception");
                    session.setAttribute("hint", new ErrorBoxBean(warning, hint));
                    return new Forward(session.getAttribute("iframereturn").toString());
                }
            }
        }

        return new Forward("/jsp/resourceslist.do");
    }
}
