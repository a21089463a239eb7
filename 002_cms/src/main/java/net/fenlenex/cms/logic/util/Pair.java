package net.fenlenex.cms.logic.util;

import java.io.Serializable;

/**
 * Two objects held together, such as a deadline and an object id, or a page and its score.
 * Serializable, so maps of pairs can be written to an ObjectOutputStream.
 */
public class Pair implements Serializable {

    static final long serialVersionUID = 4402712745092187431L;

    private Object first;
    private Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
