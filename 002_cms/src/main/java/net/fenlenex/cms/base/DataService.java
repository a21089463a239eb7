/*
 * Declares site-scoped data operations: listing and entity lookup, entity links, a word index and
 * site creation from a template. Every method takes a siteId except createSiteFromTemplate, which
 * takes a sourceSiteId and has the same parameter shape as SiteService.createSite.
 */
package net.fenlenex.cms.base;

import java.util.Hashtable;
import java.util.TreeSet;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.User;

public interface DataService {

	public Data[] listData(long parentId, long siteId, boolean sections, boolean pages, boolean others) throws DatabaseException;

	/**
	 * Takes the links as an array plus a tableId and reports the outcome only as a boolean.
	 */
	public boolean updateEntityLinks(long dataId, Link links[], long siteId, long tableId) throws DatabaseException;

	public Link[] getEntityLinks(long dataId, long siteId) throws DatabaseException;

	public long getReferencesDate(long dataId, long siteId) throws DatabaseException;

	public Entity getEntity(long entityId, long siteId) throws DatabaseException;

	/**
	 * The index containers are a raw Hashtable and TreeSet, so their key and element types are
	 * unchecked and callers must cast.
	 */
	public void persistIndex(Hashtable index, long siteId) throws DatabaseException;

	public TreeSet findWordIds(String word, long siteId) throws DatabaseException;

	public void saveWordIds(String word, TreeSet ids, long siteId) throws DatabaseException;

	public Hashtable getIndexEntries(long minimum, long maximum, long siteId) throws DatabaseException;

	/**
	 * dataId is a String here, unlike the long dataId that the other methods take.
	 */
	public void removeEntries(String dataId, long siteId) throws DatabaseException;

	public String getDataDescription(long dataId, long siteId) throws DatabaseException;

	/**
	 * siteUsers and offset are mutable, so an implementation can write back into them.
	 */
	public long createSiteFromTemplate(long sourceSiteId, String name, String url, UserManager uf, User admin, User[] siteUsers, StringBuffer offset) throws DatabaseException;

}
