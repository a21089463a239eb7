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
     * Creates a new section on the site.
     * @param name Name of new section
     * @param foldersID Folder name/location
     *         as concatenation of folder names
     * @param parent The parent section
     * @param siteID Current site ID
     * @return Created section
     */
    Section createSection(String name, String foldersID, Section parent, long siteID) throws DatabaseException, DuplicateLanguageException;

    /**
     * Returns the section which has given ID.
     * @param sectionID Section ID of section in need
     * @param siteID Current site ID
     * @return Section item identified by given ID
     */
    Section getSection(long sectionID, long siteID) throws DatabaseException;

    /**
     * Returns the number of sections on a site.
     * @param siteID Current site ID
     * @param adminID User ID
     * @return Number of sections
     */
    long countSections(long siteID, long adminID) throws DatabaseException;

    /**
     * Moves section to be published by the given parent section.
     * @param moveable Section to be moved
     * @param siteID Current site identifier
     * @param parentID Section identifier for a new parent
     * @return True if the operation succeeded
     */
    boolean moveSection(Section moveable, long siteID, long parentID) throws DatabaseException;

    /**
     * Returns true if the section denoted by given ID exists, otherwise false.
     * @param parentID
     * @param siteID
     */
    boolean hasSection(long parentID, long siteID) throws DatabaseException;

    /**
     * Renames a section to a new, given name.
     * @param section Section to be renamed
     * @param newName A new name of the section
     * @param siteID Site identifier of the section
     * @return False if new name is invalid, true upon successful renaming
     */
    boolean renameSection(Section section, String newName, long siteID) throws DatabaseException;

    /**
     * Returns a section collection of all pages published by this site.
     * @param siteID Current site ID
     * @param adminID User ID
     */
    Section[] listSections(long siteID, long adminID) throws DatabaseException;

    /**
     * Detaches section from the publishing site.
     * @param section The section to be detached
     * @param siteID ID of current site
     * @return The deleted section
     */
    Section detachSection(Section section, long siteID) throws DatabaseException;

    /**
     * Returns IDs of sections.
     * @param siteID Site ID
     */
    Vector listSectionIds(long siteID) throws DatabaseException;

    /**
     * Returns a Section with given name.
     * @param name Name of section to be returned
     * @param siteID Site ID
     */
    Section findSectionByName(String name, long siteID) throws DatabaseException;

    /**
     * Loads the section identified by ID.
     * @param sectionID Identifier of section to be loaded
     * @return Section in need identified by given ID
     */
    Section loadSection(long sectionID) throws DatabaseException;

    /**
     * Returns URL of a section.
     * @param sectionID
     */
    String getSectionLink(long sectionID) throws DatabaseException;

    /**
     * Shows if the section is protected.
     * @param sectionID
     * @param siteID
     */
    boolean isProtected(long sectionID, long siteID) throws DatabaseException;

    /**
     * Sets section status.
     * @param sectionID
     * @param status
     * @return
     */
    boolean setStatus(long sectionID, long siteID, int status) throws DatabaseException;

    /**
     * Changes the administrator ID of the section.
     * @param sectionID
     * @param adminID
     */
    boolean setAdminId(long sectionID, long adminID) throws DatabaseException;

    /**
     * Changes zIndex value of the section.
     * @param sectionID
     * @param zIndex
     */
    boolean setZIndex(long sectionID, long zIndex) throws DatabaseException;

    /**
     * Sets section to be protected.
     * @param sectionID
     * @param siteID
     */
    boolean setProtected(long sectionID, long siteID) throws DatabaseException;

    /**
     * Updates section attributes.
     * @param name
     * @param link
     * @param parentID
     * @param siteID
     * @param adminID
     * @return True if the section has been updated
     */
    boolean updateSection(String name, String link, long parentID, long siteID, long adminID) throws DatabaseException;

    /**
     * Looks up and returns section identifier.
     * @param siteID Site identifier
     * @param parts Path parts
     */
    long findSectionId(long siteID, String[] parts) throws DatabaseException;

    /**
     * Creates Section record in the database.
     * @param sectionName Section name
     * @param sectionLink Section link
     * @param parentID Parent ID
     * @param siteID Site ID
     * @param adminID Administrator ID
     */
    long insertSection(String sectionName, String sectionLink, long parentID, long siteID, long adminID);

    /**
     * Returns sections which names match given mask.
     * @param siteID Current site ID
     * @param adminID User ID
     * @param mask Section name mask
     * @param order Sort order
     * @return A list of {@link Section} objects
     */
    ArrayList listSectionsByName(long siteID, long adminID, String mask, String order) throws DatabaseException;

    /**
     * Returns sections of the site.
     * @param siteID Current site ID
     * @param order Sort order
     * @param asc Sort direction
     * @return A list of {@link Section} objects
     */
    ArrayList listSectionsOf(long siteID, String order, String asc) throws DatabaseException;

    /**
     * Returns section name
     * @param sectionID Section ID
     * @param siteID Current site ID
     * @return Section name related with section ID
     */
    String getSectionName(long sectionID, long siteID) throws DatabaseException;

    /**
     * Returns if a section is Active/Passive
     * @param sectionID Section ID
     * @param siteID Current site ID
     * @return Status related with section ID
     */
    String getSectionStatus(long sectionID, long siteID) throws DatabaseException;

    /**
     * Returns admin of a section
     * @param sectionID Section ID
     * @param siteID Current site ID
     * @return Admin related with section ID
     */
    String getSectionAuthor(long sectionID, long siteID) throws DatabaseException;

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
