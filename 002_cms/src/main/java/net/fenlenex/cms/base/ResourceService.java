package net.fenlenex.cms.base;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.logic.upload.FileUploadReader;

/**
 * Resource management is represented by ResourceService.
 */
public interface ResourceService {
    /**
     * Uploads file from http request an creates new resource.
     * @param request HttpServletRequest which contains uploaded file.
     * @return Newly uploaded resource.
     * @throws IOException - If the servlet stream fails.
     */
    Resource uploadResource(javax.servlet.http.HttpServletRequest request) throws java.lang.IllegalArgumentException, java.io.IOException;

    /**
     * Returns resource with given ID from database.
     * @param id Resource ID.
     * @param siteID Current site ID
     * @return Resulting resource.
     */
    Resource getResource(long id, long siteID) throws DatabaseException;

    /**
     * Returns an array of ResourceItem objects for files which names matches given mask.
     * @param siteID Current site ID.
     * @param sectionID Current section identifier.
     * @param from Identifier of first entry to be returned.
     * @param count Maximal length of returned array.
     * @param namePattern File name pattern.
     * @return An array of ResourceItem objects for files from the page.
     */
    ResourceItem[] listResourcesByName(long siteID, long sectionID, int from, int count, String namePattern) throws DatabaseException;

    /**
     * Returns an array of ResourceItem objects for resources existing on the site, within the section.
     * @param siteID Current site ID.
     * @param sectionID Current section identifier.
     * @param from Identifier of first entry to be returned.
     * @param count Maximal length of returned array.
     * @return An array of ResourceItem objects for files from the page.
     */
    ResourceItem[] listResourcesPage(long siteID, long sectionID, int from, int count) throws DatabaseException;

    /**
     * Updates resource in database.
     * @param resource The resource to be updated.
     * @param siteID Current site ID.
     * @return Updated resource.
     */
    Resource saveResource(Resource resource, long siteID) throws DatabaseException, DuplicateNameException, IOException;

    /**
     * Moves the resource into section denoted by ID instead of the initial one.
     * @param moveable Resource to be moved.
     * @param siteID Current site ID.
     * @param sectionID Destination section ID.
     * @return True if the resource has been moved.
     */
    boolean moveResource(Resource moveable, long siteID, long sectionID) throws DatabaseException, DuplicateNameException, IOException;

    /**
     * Returns true if the resource identified by ID exists.
     * @param resID The resource identifier.
     * @param siteID Current site ID
     */
    boolean hasResource(long resID, long siteID) throws DatabaseException;

    /**
     * Returns an array of all resources which are contained by the section denoted by ID.
     * @param sectionID Section identifier
     * @param siteID Current site ID
     */
    Resource[] listSectionResources(long sectionID, long siteID) throws DatabaseException;

    /**
     * Reads attributes of an uploaded file from http request.
     * @param request - HttpServletRequest which contains uploaded file
     * @return - Upload object
     */
    Upload readUploadInfo(javax.servlet.http.HttpServletRequest request) throws java.lang.IllegalArgumentException, java.io.IOException;

    /**
     * Returns an array of all ResourceItems existing on the site, from any section.
     * @param siteID Current site ID
     */
    ResourceItem[] listAllResources(long siteID) throws DatabaseException;

    /**
     * Adds new resource with given attributes.
     * @param name New resource name.
     * @param data New resource data.
     * @param siteID - ID of current site.
     * @param sectionID - ID of current section.
     * @return - Created resource.
     */
    ResourceItem createResource(java.lang.String name, byte[] data, long siteID, long sectionID) throws DatabaseException;

    /**
     * Uploads file from http request and returns information about the file.
     * @param request HttpServletRequest which contains uploaded file.
     * @param info The resource to be stored in the local Resource Storage.
     * @return A reader of the uploaded file.
     */
    FileUploadReader uploadFile(HttpServletRequest request, Resource info) throws IllegalArgumentException, IOException;

    /**
     * Renames the file.
     * @param fileID File identifier.
     * @param sectionID The current section identifier.
     * @param newName The new file name.
     * @return True if the file has been renamed.
     */
    boolean renameResource(long fileID, long sectionID, String newName) throws DatabaseException;

    /**
     * Looks up and returns resource identifier.
     * @param siteID Site identifier
     * @param sectionID Folder identifier
     * @param name File name
     */
    long findResourceId(long siteID, long sectionID, String name) throws DatabaseException;

    /**
     * Updates the stored record of the resource on the given site.
     */
    boolean updateResource(long siteID, Resource resource) throws DatabaseException;

    /**
     * Create Resource record in database.
     * @param name Resource name
     * @param contentType - Content type
     * @param length - Content length
     * @param siteID Site identifier
     * @param parentID Folder identifier
     */
	public long insertResourceRow(String name, String contentType, long length, long siteID, long parentID);

//
// CONSTANTS
//
    /**
     * Resources.
     */
    public static class ResourceTable extends NameKeeper {
        /**
         * Column names of the resource table.
         */
        public static final String ID = "ID";
        public static final String NAME = "name";
        /** Resource local filename. */
        public static final String FILENAME = "filename";
        public static final String TYPE = "type";
        public static final String SYSTEM = "system";
        /** Resource modification date. */
        public static final String DATE = "date";
        public static final String TEXT = "text";
        /** File size. */
        public static final String SIZE = "size";
        /**
         * Section holding the resource, the one listSectionResources filters by and moveResource
         * changes.
         */
        public static final String SECTION_ID = "sectionID";

        /**
         * Table name is the prefix followed by "file"; e.g. prefix "a_" gives "a_file".
         */
        public ResourceTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * Called from the NameKeeper constructor, so it must return a constant.
         */
        public String suffix() {
            return "file";
        }

    }

}
