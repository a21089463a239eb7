package net.fenlenex.cms.view.support;

import java.util.Comparator;

import net.fenlenex.cms.view.beans.UserListBean;

/**
 *
 * This comparator compare two user beans for Online status.
 * In ascending order online users are placed after offline users,
 * otherwise before them.
 *
 */
public class OnlineStatusComparator implements java.util.Comparator {

    private boolean ascending;

    private OnlineStatusComparator() { }

    public OnlineStatusComparator(boolean asc) {
        ascending = asc;
    }

    /**
     * Two users with the same online status compare as 0, so a stable sort keeps their existing
     * order.
     */
    public int compare(Object a, Object b) {

        UserListBean userA = (UserListBean)a;
        UserListBean userB = (UserListBean)b;
        // Ascending puts offline users before online ones; descending reverses this.
        if (ascending) {
            if (userA.isOnline() == true && userB.isOnline() == false) return 1;
            else if (userA.isOnline() == false && userB.isOnline() == true) return -1;
        } else {
            if (userA.isOnline() == false && userB.isOnline() == true) return 1;
            else if (userA.isOnline() == true && userB.isOnline() == false) return -1;
        }
        return 0;
    }

}
