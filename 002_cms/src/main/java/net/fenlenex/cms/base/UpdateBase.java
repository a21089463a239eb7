package net.fenlenex.cms.base;

import java.io.File;
import java.net.URI;

import net.fenlenex.cms.base.exception.DatabaseException;

/**
 * Brings the database schema up to a build number with the update files found in DIRECTORY.
 */
public interface UpdateBase {

    /**
     * Folder of the update files: "update" beside the class path root, so a root of
     * /app/WEB-INF/classes/ gives /app/WEB-INF/update.
     */
    public static final String DIRECTORY = new File(URI.create(UpdateBase.class.getResource("/").toString()).getPath()).getParent()
            + File.separator + "update";

    /**
     * Runs the updates newer than the stored database version, up to the given build number.
     */
    public void executeUpdate(long version) throws DatabaseException;
}
