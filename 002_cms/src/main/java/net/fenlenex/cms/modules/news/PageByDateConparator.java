/*
 * Orders Page objects by ascending publication time; if either argument is not a Page, it returns
 * -1 regardless of order.
 */
package net.fenlenex.cms.modules.news;

import java.util.Comparator;

import net.fenlenex.cms.kernel.Page;

class PageByDateConparator implements Comparator {
    public int compare(Object o1, Object o2) {
        if ( !(o1 instanceof Page & o2 instanceof Page) ) {
            return -1;
        }
        long t1 = ((Page)o1).getPublicationTime();
        long t2 = ((Page)o2).getPublicationTime();
        return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
    }
}
