package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;

/**
 * CmsSystemService provides an access and update to CMSSystem.
 */
public interface CmsSystemService {
    /**
     * Returns an instance of system parameters.
     * @param systemParameter Representation of system parameter in need
     * @return System parameters
     */
	CMSSystem loadSystem(CMSSystem systemParameter) throws DatabaseException;

    /**
     * Updates an instance of {@link CMSSystem} in database.
     * @param update System parameters
     */
    CMSSystem saveSystem(CMSSystem update) throws DatabaseException;

    /**
     * Tells if the storage database is available.
     * @return Is database running?
     */
    boolean isRunning() throws DatabaseException;

    /**
     * Returns the storage database's version.
     * @return Database version
     */
    long getVersion() throws DatabaseException;
 
	/**
	 * Takes no parameter, unlike loadSystem, which is given a CMSSystem describing the parameter
	 * needed.
	 */
	CMSSystem getSystem() throws DatabaseException;
}
