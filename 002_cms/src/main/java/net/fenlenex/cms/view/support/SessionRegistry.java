/*
 * Keeps the active HTTP sessions in a table keyed by session ID. The user-based lookups scan every
 * entry and read its "user" attribute, so each stored session must carry a User there.
 * ActiveSessionListener fills and empties it and uses its size for licence limits.
 */
package net.fenlenex.cms.view.support;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;

/**
 *
 * This class containes list of active Http sessions.
 * It is stored in ServletContext. It provides methods for creating and
 * removing hashtable entries. The session IDs are used as keys.
 *
 */
public class SessionRegistry {

    /**
     * Hashtable synchronizes each single call, but scans over keys are not atomic with later
     * changes.
     */
    private Hashtable sessions = new Hashtable();

    public synchronized void addSession(HttpSession sess) {

        sessions.put(sess.getId(), sess);
    }

    public void removeSession(String id) {

        sessions.remove(id);
    }

    /**
     * Removes every session of the user, not just the first found.
     */
    public void removeUserSessions(long uid) {

        Enumeration keys = sessions.keys();
        while (keys.hasMoreElements()) {
            String id = (String)keys.nextElement();
            HttpSession sess = (HttpSession)sessions.get(id);
            // A stored session without a "user" attribute makes this throw NullPointerException.
            User user = (User)sess.getAttribute("user");
            if (user.getId() == uid) {
                removeSession(sess.getId());
            }
        }
    }

    public Enumeration getSessionIds() {

        return sessions.keys();
    }

    /**
     * Counts all sessions regardless of site or user.
     */
    public int getSize() {

        return sessions.size();
    }

    /**
     * Returns the first match in table order, or null when the user has no session; with several
     * sessions which one comes back is not fixed.
     */
    public HttpSession findSessionByUser(long uid) {

        Enumeration keys = sessions.keys();
        while (keys.hasMoreElements()) {
            String id = (String)keys.nextElement();
            HttpSession sess = (HttpSession)sessions.get(id);
            User user = (User)sess.getAttribute("user");
            if (user.getId() == uid) return sess;
        }
        return null;
    }

    public HttpSession getSession(String id) {

        return (HttpSession)sessions.get(id);
    }

    /**
     * True exactly when findSessionByUser would return a non-null session.
     */
    public boolean hasUserSession(long uid) {

        Enumeration keys = sessions.keys();
        while (keys.hasMoreElements()) {
            String id = (String)keys.nextElement();
            HttpSession sess = (HttpSession)sessions.get(id);
            User user = (User)sess.getAttribute("user");
            if (user.getId() == uid) return true;
        }
        return false;
    }

}
