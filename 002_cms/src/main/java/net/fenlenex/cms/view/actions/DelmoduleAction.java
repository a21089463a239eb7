/*
 * Deletes each module whose id appears in the comma-separated "mid" parameter, working one id at a
 * time. For each id it releases this session's lock, drops the id from the session listener's list
 * and reads the site. It deletes the module only when getDependencies reports none; otherwise it
 * leaves a warning "hint" in the session. A database error stops the loop at once, and modules
 * already handled in earlier iterations stay deleted. The normal result is the modules page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.ActiveSessionListener;

public class DelmoduleAction extends Action {

	Engine moduleManager = Engine.getInstance();
	
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		String[] delmids = TextUtils.splitCommas(request.getParameter("mid"));
		HttpSession session = request.getSession();
		User u = (User)session.getAttribute("user");
		BundleCache cache = new BundleCache();
		long sid = u.getSiteId();
		Locale l = u.getLocale();
		if (delmids != null) {
			for (int i = 0; i < delmids.length; ++i) {
				try {
					long mid = Long.parseLong(delmids[i]);
					// The lock is released before the dependency check, so it is released even for
					// a module that ends up not deleted.
					moduleManager.unlock(mid, session.getId());
					ActiveSessionListener listener = (ActiveSessionListener)session.getAttribute("userlistener");
					listener.getList().remove(new Long(mid));
					Site rs = null;
					try {
						// The site is read again on every iteration; a failure here is logged
						// before returning the error page.
						rs = moduleManager.getSite(sid);
					} catch (net.fenlenex.cms.base.exception.DatabaseException dbe) {
						Log2.logError(getClass(), dbe);
						return new ErrorForward(request, cache.getString(l, "errors.databaseexception"));
					}
					// a module that is still in use is not deleted
					if (moduleManager.getDependencies(mid, sid).length == 0) {
						// The module is loaded before deleteModule so that its type description
						// and name are still available for the logger event afterwards.
						AbstractModule m = moduleManager.getModule(mid, sid);
						// The module event is published, not queued, and this happens before the
						// module is deleted.
						EventLog.publishModuleEvent(49, sid, mid, u.getId(), servlet.getServletContext().getRealPath(""), rs.getLanguage());
						moduleManager.deleteModule(mid, u.getSiteId());
						if (m != null) {
							EventLog.queueLoggerEvent(49, u, new String[] {m.getTypeDescription(u.getLanguage()), m.getName()});
						}
					} else {
						// Every blocked module writes the same "hint" attribute, so only one
						// warning is shown however many modules were kept.
						ErrorBoxBean heading = new ErrorBoxBean(cache.getString(l, "errorbox.warning_title"), cache.getString(l, "modules.notDelete"));
						session.setAttribute("hint", heading);
					}
					
				} catch (net.fenlenex.cms.base.exception.DatabaseException dbe) {
					return new ErrorForward(request, cache.getString(l, "errors.databaseexception"));
				} 
			}
		}
		return new Forward("/jsp/modules.jsp");
	}

}
