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
     * Returns an array of ResourceItem objects for files whose type starts with the given text.
     * @param siteID Current site ID.
     * @param sectionID Current section identifier.
     * @param orderBy Index of the column to sort by.
     * @param order Sort order.
     * @param type File type prefix.
     * @return An array of ResourceItem objects for files from the page.
     */
    ResourceItem[] getResourceItemsOfType(long siteID, long sectionID, int orderBy, int order, String type) throws DatabaseException;

    /**
     * Returns an array of ResourceItem objects for resources existing on the site, within the section.
     * @param siteID Current site ID.
     * @param sectionID Current section identifier.
     * @param orderBy Index of the column to sort by.
     * @param order Sort order.
     * @return An array of ResourceItem objects for files from the page.
     */
    ResourceItem[] getResourceItems(long siteID, long sectionID, int orderBy, int order) throws DatabaseException;

    /**
     * Updates resource in database.
     * @param resource The resource to be updated.
     * @param siteID Current site ID.
     * @return Updated resource.
     */
    Resource saveResource(Resource resource, long siteID) throws DatabaseException, DuplicateNameException, IOException;

    /**
     * Updates the stored record of the resource; its section is the resource's own parent.
     * @param resource Resource to be updated.
     * @param siteID Current site ID.
     * @param sectionID Section ID.
     * @return True if the resource has been updated.
     */
    boolean updateResource(Resource resource, long siteID, long sectionID) throws DatabaseException, DuplicateNameException, IOException;

    /**
     * Deletes the resource identified by ID.
     * @param resID The resource identifier.
     * @param siteID Current site ID
     */
    boolean deleteResource(long resID, long siteID) throws DatabaseException;

    /**
     * Returns an array of all resources which are contained by the section denoted by ID.
     * @param siteID Current site ID
     * @param sectionID Section identifier
     */
    Resource[] listSectionResources(long siteID, long sectionID) throws DatabaseException;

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
     * Finds the resource of the section with the given file name and/or data.
     * @param name Resource file name.
     * @param data Resource data.
     * @param siteID - ID of current site.
     * @param sectionID - ID of current section.
     * @return - Found resource.
     */
    ResourceItem findResource(java.lang.String name, byte[] data, long siteID, long sectionID) throws DatabaseException;

    /**
     * Uploads file from http request and returns information about the file.
     * @param request HttpServletRequest which contains uploaded file.
     * @param info The resource to be stored in the local Resource Storage.
     * @return A reader of the uploaded file.
     */
    FileUploadReader uploadFile(HttpServletRequest request, Resource info) throws IllegalArgumentException, IOException;

    /**
     * Tells whether the section holds a file whose type starts with the given text.
     * @param siteID Site identifier.
     * @param sectionID The current section identifier.
     * @param type File type prefix.
     * @return True if there is such a file.
     */
    boolean hasResourceOfType(long siteID, long sectionID, String type) throws DatabaseException;

    /**
     * Looks up and returns resource identifier.
     * @param siteID Site identifier
     * @param sectionID Folder identifier
     * @param name File name
     */
    long findResourceId(long siteID, long sectionID, String name) throws DatabaseException;

    /**
     * Returns true when no other file in the resource's section has its file name.
     */
    boolean isFilenameFree(long siteID, Resource resource) throws DatabaseException;

    /**
     * Copies the resources of a site into a new site.
     * @param srcName Table prefix of the source site
     * @param dbName - Table prefix of the new site
     * @param sourceSiteId - Source site identifier
     * @param targetSiteId New site identifier
     * @param offset Id offset
     */
	public long copyResources(String srcName, String dbName, long sourceSiteId, long targetSiteId, long offset);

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
         * Section holding the resource, the one listSectionResources filters by and updateResource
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
