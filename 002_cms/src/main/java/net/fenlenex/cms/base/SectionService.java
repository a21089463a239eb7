package net.fenlenex.cms.base;

import java.util.ArrayList;
import java.util.Vector;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateLanguageException;
import net.fenlenex.cms.kernel.Section;

/**
 * SectionService provides management of Sections.
 */
public interface SectionService {
    /**
     * Stores section into database.
     * @param section The section to be stored
     * @param siteID Current site ID
     * @return The stored section
     */
    Section saveSection(Section section, long siteID) throws DatabaseException;

    /**
     * Stores the name of the section in a language.
     * @param language Language of the name
     * @param name Name of the section in that language
     * @param section The section
     * @param siteID Current site ID
     * @return The given section
     */
    Section addSectionLanguage(String language, String name, Section section, long siteID) throws DatabaseException, DuplicateLanguageException;

    /**
     * Returns the section which has given ID.
     * @param sectionID Section ID of section in need
     * @param siteID Current site ID
     * @return Section item identified by given ID
     */
    Section getSection(long sectionID, long siteID) throws DatabaseException;

    /**
     * Returns the ID of the section's main page, or -1 if there is none.
     * @param sectionID Section ID
     * @param siteID Current site ID
     * @return ID of the main page
     */
    long getHomePageId(long sectionID, long siteID) throws DatabaseException;

    /**
     * Stores the changed section, with a backup row and its rights.
     * @param section Section to be updated
     * @param siteID Current site identifier
     * @param userID Identifier of the acting user
     * @return True if the operation succeeded
     */
    boolean updateSection(Section section, long siteID, long userID) throws DatabaseException;

    /**
     * Deletes the section with its language names, rights, pages and files.
     * @param sectionID
     * @param siteID
     */
    boolean deleteSection(long sectionID, long siteID) throws DatabaseException;

    /**
     * Deletes the name of the section in a language.
     * @param section The section
     * @param language Language of the name
     * @param siteID Site identifier of the section
     * @return False if the section had no name in that language
     */
    boolean deleteSectionLanguage(Section section, String language, long siteID) throws DatabaseException;

    /**
     * Returns the child sections of a section.
     * @param parentID Parent section ID
     * @param siteID Current site ID
     */
    Section[] listSections(long parentID, long siteID) throws DatabaseException;

    /**
     * Adds the section's names in all languages to the section.
     * @param section The section
     * @param siteID ID of current site
     * @return The given section
     */
    Section loadSectionRealization(Section section, long siteID) throws DatabaseException;

    /**
     * Returns all sections of the site.
     * @param siteID Site ID
     */
    Vector getSections(long siteID) throws DatabaseException;

    /**
     * Returns a Section with given name.
     * @param name Name of section to be returned
     * @param siteID Site ID
     */
    Section findSectionByName(String name, long siteID) throws DatabaseException;

    /**
     * Loads the root section of the site.
     * @param siteID Site identifier
     * @return The root section
     */
    Section getRootSection(long siteID) throws DatabaseException;

    /**
     * Returns the name of the site's root section.
     * @param siteID
     */
    String getRootSectionName(long siteID) throws DatabaseException;

    /**
     * Shows if the section has child sections.
     * @param sectionID
     * @param siteID
     */
    boolean hasChildSections(long sectionID, long siteID) throws DatabaseException;

    /**
     * Shows if the section has related child sections (kind 1), pages (4) or files (2).
     * @param sectionID
     * @param kinds
     * @return
     */
    boolean checkRelation(long sectionID, long siteID, int kinds) throws DatabaseException;

    /**
     * Shows if the section has child sections.
     * @param sectionID
     * @param siteID
     */
    boolean hasSubsections(long sectionID, long siteID) throws DatabaseException;

    /**
     * Shows if the section has pages.
     * @param sectionID
     * @param siteID
     */
    boolean hasPages(long sectionID, long siteID) throws DatabaseException;

    /**
     * Shows if the section has files.
     * @param sectionID
     * @param siteID
     */
    boolean hasFiles(long sectionID, long siteID) throws DatabaseException;

    /**
     * Checks that no other section under the parent has the name or link.
     * @param name
     * @param link
     * @param sectionID
     * @param parentID
     * @param siteID
     * @return True if the name and link are free
     */
    boolean checkSectionName(String name, String link, long sectionID, long parentID, long siteID) throws DatabaseException;

    /**
     * Looks up and returns section identifier.
     * @param siteID Site identifier
     * @param parts Path parts
     */
    long findSectionId(long siteID, String[] parts) throws DatabaseException;

    /**
     * Copies the section table of a site into the tables of another site.
     * @param fromTableId Table prefix of the source site
     * @param toTableId Table prefix of the target site
     * @param sourceSiteId Source site ID
     * @param targetSiteId Target site ID
     * @param rootChange Shift of the IDs
     */
    long copySectionTable(String fromTableId, String toTableId, long sourceSiteId, long targetSiteId, long rootChange);

    /**
     * Returns the active child sections of a section with their names in a language.
     * @param siteID Current site ID
     * @param parentID Parent section ID
     * @param language Language of the names
     * @param defaultLanguage Default language of the site
     * @return A list of {@link Section} objects
     */
    ArrayList listChildSections(long siteID, long parentID, String language, String defaultLanguage) throws DatabaseException;

    /**
     * Returns sections of the site.
     * @param siteID Current site ID
     * @param language Language of the names
     * @param defaultLanguage Default language of the site
     * @return A list of {@link Section} objects
     */
    ArrayList listSectionsOf(long siteID, String language, String defaultLanguage) throws DatabaseException;

    /**
     * Returns section name
     * @param siteID Current site ID
     * @param sectionID Section ID
     * @return Section name related with section ID
     */
    String getSectionName(long siteID, long sectionID) throws DatabaseException;

    /**
     * Returns if a section is Active/Passive
     * @param sectionID Section ID
     * @param siteID Current site ID
     * @return Status related with section ID
     */
    String getSectionStatus(long sectionID, long siteID) throws DatabaseException;

    /**
     * Returns the link path of a section
     * @param siteID Current site ID
     * @param sectionID Section ID
     * @return Path related with section ID
     */
    String getSectionPath(long siteID, long sectionID) throws DatabaseException;

//
// CONSTANTS
//
    /**
     * Sections.
     */
    public static class SectionTable extends NameKeeper {
        /**
         * Column names of the section table.
         */
        public static final String ID = "ID";
        public static final String SECTION_ID = "sectionID";
        public static final String NAME = "name";
        public static final String LINK = "link";
        public static final String STATUS = "status";
        public static final String ADMIN_ID = "adminID";
        public static final String PROTECTED = "protected";
        public static final String Z_INDEX = "z_index";

        /**
         * E.g. prefix "a_" gives table "a_section".
         */
        public SectionTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * Called from the NameKeeper constructor, so it must return a constant and use no instance
         * fields.
         */
        public String suffix() {
            return "section";
        }

    }

	/**
	 * Creates the section table of a site with the given database user and password.
	 */
	public long createSectionTable(String user, String password, long siteId);
}
