/*
 * Abstract base for named data units. It keeps a short wrapped form of the name, a type string, an
 * author id and name, and a creation time in milliseconds. compareTo orders units by name.
 */
package net.fenlenex.cms.kernel;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.logic.util.TextUtils;

/**
 *  Description:
 *  Common base class for data units in the system.
 *
 */
public abstract class Unit extends Entity implements Serializable{

    /**
     * Recomputed by setName; it stays empty until a non-null name is set.
     */
    protected String shortname = "";
    protected long authorId;
    protected String type = "";
    protected long creationDate;
    protected String author = "";

    public static Comparator getDescendingComparator() {
        return new ReverseNameComparator();
    }

    /**
     * A non-Unit argument fails the cast and yields -1 instead of an exception. A null argument
     * passes the cast and throws NullPointerException at getName.
     */
    public int compareTo(Object o) {
        Unit obj_another = null;

        try {
            obj_another = (Unit) o;
        } catch (Exception ex) {
            return -1;
        }

        return getName().compareTo(obj_another.getName());
    }

    public void setName(String name) {
        super.setName(name);
        // A null name leaves the previous short name in place.
        if (name != null)
            shortname = TextUtils.wrapHtmlLines(name, 30);
    }

    public long getCreationDate() {
        return creationDate;
    }


    public String getLocalizedCreationDate(Locale locale) {
        // Uses MEDIUM style in the given locale; a creation date of 0 formats as the epoch day in
        // the JVM's time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(creationDate));
    }

    public void setCreationDate(long date) {
        this.creationDate = date;
    }

    public String getShortName() {
        return shortname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isModule() {
        return false;
    }

    public boolean isMenu() {
        return false;
    }

    /**
     * Returns the same field as getShortName.
     */
    public String getShortname() {
        return this.shortname;
    }

    public long getAuthorId() {
        return this.authorId;
    }

    public void setAuthorId(long id) {
        this.authorId = id;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String s) {
        this.author = s;
    }
}
