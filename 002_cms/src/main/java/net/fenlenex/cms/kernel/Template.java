/*
 * Describes a page template that pairs an XSL id with an XML id. It also carries a language, an
 * author id, notes, a draft flag that starts true and an optional parent template id.
 * getXMLDataForChild works through the Engine singleton: it looks up the XML part for the
 * template's XML id and the given unit. It then fetches the token named by that part's content id
 * and returns its value.
 */
package net.fenlenex.cms.kernel;

import java.util.ArrayList;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.logic.Engine;

public class Template extends Data implements Cloneable {

    private long xslId;
    private long xmlId;
    /**
     * Starts as the language code of the JVM default locale, such as "en".
     */
    private String language = Locale.getDefault().getLanguage();
    private long authorId;
    private String notes = "";
    private boolean draft = true;
    private long parentTemplateId = 0;

    public Template() {
        super();
    }

    public Template(long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public long getXMLID() {
        return xmlId;
    }

    public long getXSLID() {
        return xslId;
    }

    public void setXMLID(long id) {
        xmlId = id;
    }

    public void setXSLID(long id) {
        xslId = id;
    }

    public boolean isTemplate() {
        return true;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    /**
     * Templates have no z-order, so both z-index accessors throw.
     */
    public int getZIndex() {
        throw new UnsupportedOperationException("cannot get template zindex");
    }

    public void setZIndex(int zIndex) {
        throw new UnsupportedOperationException("cannot set template zindex");
    }

    public long getParentTemplateId() {
        return parentTemplateId;
    }

    /**
     * Finds out if this template is Derived
     *
     * @return
     */
    public boolean isDerived() {
        // The no-argument constructor leaves the parent id at 0, so such templates are not
        // derived; new Template(12) is.
        return (parentTemplateId != 0);
    }

    /**
     * RETURNS THE XML UNDER A SPECIFIED UNIT
     */
    public String getXMLDataForChild(long unitID) throws
    DatabaseException, CacheException, TransformerException {
        Engine engine = Engine.getInstance();
        // The part must be fetched first, since its content id selects the token.
        XMLPart root = engine.getXmlPart(getXMLID(), unitID);

        Token xmldoc = engine.getToken(root.getContentID(), unitID);
        return xmldoc.getValue();
    }

    /**
     * Return the NEA place holders for the template; currently always an empty list.
     *
     * @return the NEA Place Holders
     */
    public ArrayList getNEAPlaceHolders() {
        return new ArrayList();
    }
}
