/*
 * Registers each HTTP session in the shared SessionRegistry kept under the servlet context
 * attribute "activesessions" when this listener is bound to it, and removes it again on unbinding.
 * Binding first sets the session timeout from the system waiting time, then applies the site's
 * licence limit before registering. Unbinding releases the session's locks and then drops it from
 * the registry. The session must already hold a User under "user" when binding happens.
 */
package net.fenlenex.cms.view.support;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

public class ActiveSessionListener implements HttpSessionBindingListener {

    private ArrayList list = new ArrayList();

    public void valueBound(HttpSessionBindingEvent event) {

        HttpSession sess = event.getSession();
        SessionRegistry sessreg = (SessionRegistry)sess.getServletContext().
            getAttribute("activesessions");
        int seconds = 0;
        try {
            Engine eng = Engine.getInstance();
            CMSSystem sys = eng.getSystem();
            Long millis = new Long(sys.getWaitingTime());
            // Waiting time is in milliseconds; for example 1800000 becomes 1800 seconds of allowed
            // inactivity.
            seconds = (int)(millis.longValue()/1000);
            sess.setMaxInactiveInterval(seconds);
        } catch (DatabaseException ex1) {
            // On a database failure the container's default timeout stays in force and binding
            // continues.
            Log2
               .logRoot("Timeout of session "+sess.getId()+
                        " will be set to default. Reason:");
            Log2.logError(this.getClass(), ex1);
        }
        User user = (User)sess.getAttribute("user");
        // Users whose permission state is 1 skip the licence check entirely.
        if (user.getPermission().getState()!=1) {
            // Only Normal users can hit to user count limit.
            long sid = user.getSiteId();
            Engine eng = Engine.getInstance();
            int lictyp = eng.getLicenseType(sid);
            switch (lictyp) {
                // Licence type 1 puts no limit on sessions.
                case 1:    break;
                case 2:
                    // license with a limited number of users
                    int licenseCount = eng.getLicenseCount(sid);
                    // getSize counts every registered session, not only this site's; with a count
                    // of 5 and 5 sessions already registered, the throw happens and the new
                    // session is never added.
                    if (licenseCount<=sessreg.getSize()) {
                        // The number of allowed users is reached.
                       throw new UnsupportedOperationException();
                    }
                    break;
                default:
                    // Any other licence type refuses the session.
                    throw new UnsupportedOperationException();
            }
        }
        sessreg.addSession(sess);
    }

    public void valueUnbound(HttpSessionBindingEvent event) {

        HttpSession sess = event.getSession();
        SessionRegistry sessreg = (SessionRegistry)sess.getServletContext().
            getAttribute("activesessions");
        // Locks are released before removal, while the session ID is still known to the registry.
        Engine.getInstance().unlockAll(sess.getId());
        sessreg.removeSession(sess.getId());
    }

    public ArrayList getList() {
        return this.list;
    }

}
