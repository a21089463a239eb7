package net.fenlenex.cms.base;

import java.util.Hashtable;
import java.util.TreeSet;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.User;

public interface DataService {

	public Data[] listData(long sectionId, long userId, boolean showType, boolean showSummary, boolean showEntity) throws DatabaseException;

	public boolean updateDataRights(long dataId, Link crs[], long userId, long sectionId) throws DatabaseException;

	public Link[] listDataRights(long dataId, long userId) throws DatabaseException;

	public long countData(long sectionId, long userId) throws DatabaseException;

	public Entity getEntity(long entityId, long userId) throws DatabaseException;

	/**
	 * Raw Hashtable. Hashtable rejects null keys and values, so the map cannot carry nulls.
	 */
	public void saveEntityValues(Hashtable values, long userId) throws DatabaseException;

	/**
	 * Raw TreeSet. Its elements must be mutually comparable, because TreeSet keeps them ordered.
	 */
	public TreeSet listDataNames(String PARENT, long userId) throws DatabaseException;

	public void saveDataNames(String PARENT, TreeSet names, long ID) throws DatabaseException;

	public Hashtable getDataValues(long dataId, long languageId, long userId) throws DatabaseException;

	/**
	 * dataId is a String here, though a long in the other methods of this interface.
	 */
	public void deleteData(String dataId, long userId) throws DatabaseException;

	public String getDataDescription(long dataId, long languageId) throws DatabaseException;

	/**
	 * adminUsers and regMessage are mutable, so an implementation can write back into them.
	 */
	public long createData(long parentId, String name, String language, UserManager uf, User user, User[] adminUsers, StringBuffer regMessage) throws DatabaseException;

}
