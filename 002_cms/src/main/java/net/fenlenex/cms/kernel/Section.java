/*
 * Models a section of the site tree as a named node with a parent id and an administrator id. It
 * also keeps an active status that starts true and a map from language code to the section's name
 * in that language. The map is edited by language key. It is read either one name at a time or as
 * an array of key/value snapshot objects.
 */
package net.fenlenex.cms.kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Section extends SiteArea implements Comparable {

    static final long serialVersionUID = -1298070828919769162L;

    private long adminId;
    private boolean status = true;

    // realizations := key[lang], value[name]
    private Map languageRealizations;

    public Section(String name, long parentId, long adminId) {
        super();

        setName(name);
        setParentId(parentId);
        this.adminId = adminId;
        // The realization map is created here and in the no-argument constructor.
        languageRealizations = new HashMap();
    }

    public Section() {
        super();
        languageRealizations = new HashMap();
    }

    public long getAdminID() {
        return adminId;
    }

    public void setAdminID(long admin_id) {
        this.adminId = admin_id;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean isSection() {
        return true;
    }

    /**
     * <p>
     *   This class notifies that a particular section has a particular
     *   name for some language.
     * </p>
     *
     */
    public class LanguageRealization {

        private String key;
        private String value;

        /**
         * The constructor is private, so only the enclosing Section creates these; each one holds
         * a language code and the section's name in that language.
         */
        private LanguageRealization(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * <p>
     *   Return all language realizations as an array.
     * </p>
     */
    public LanguageRealization[] getLanguageRealizationsArray() {

        // The order follows HashMap iteration, not insertion order. The array is a snapshot, so
        // later map changes do not affect it. An empty map yields a zero-length array.
        ArrayList list = new ArrayList();

        for (Iterator iterator = languageRealizations.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            list.add(new LanguageRealization((String) entry.getKey(), (String) entry.getValue()));
        }

        return (LanguageRealization[]) list.toArray(new LanguageRealization[0]);
    }

    /**
     * A second call for the same language replaces the earlier name.
     */
    public void addLanguageRealization(String language, String sectionName) {
        languageRealizations.put(language, sectionName);
    }

    public void removeLanguageRealization(String language) {
        languageRealizations.remove(language);
    }

    /**
     * Returns null when no name is stored for the language.
     */
    public String getNameOnLanguage(String language) {
        return (String) languageRealizations.get(language);
    }
}
