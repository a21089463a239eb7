package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;

/**
 * CmsSystemService provides an access and update to CMSSystem.
 */
public interface CmsSystemService {
    /**
     * Replaces the stored system parameters with the given ones.
     * @param system System parameters to store
     * @return The given system parameters
     */
	CMSSystem createSystem(CMSSystem system) throws DatabaseException;

    /**
     * Updates an instance of {@link CMSSystem} in database.
     * @param update System parameters
     */
    CMSSystem saveSystem(CMSSystem update) throws DatabaseException;

    /**
     * Deletes the stored system parameters.
     * @return Whether any row was deleted
     */
    boolean deleteSystem() throws DatabaseException;

    /**
     * Returns the stored maximum cache size.
     * @return Maximum cache size
     */
    long getMaxCache() throws DatabaseException;
 
	/**
	 * Takes no parameter, unlike createSystem, which is given the CMSSystem to
	 * store.
	 */
	CMSSystem getSystem() throws DatabaseException;
}
