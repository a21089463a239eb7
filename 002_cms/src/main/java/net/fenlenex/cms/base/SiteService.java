/*
 * Declares site operations: create, load by id or url, update, delete, list, add or remove a
 * language, and read status, version, language count and settings. createSite is overloaded: one
 * form takes and returns a Site, the other takes a sourceSiteId, users and a StringBuffer and
 * returns a long.
 */
package net.fenlenex.cms.base;

import java.util.Map;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;

public interface SiteService {

	public Site createSite(Site site) throws DatabaseException;

	/**
	 * Adding a language can fail with SiteLanguageExistsException and removing one with
	 * RealizationDeleteException, apart from DatabaseException.
	 */
	public Site addSiteLanguage(Site site, String language) throws DatabaseException, SiteLanguageExistsException;

	public Site getSite(long ID) throws DatabaseException;

	public Site getSiteByUrl(String url) throws DatabaseException;

	public Site loadSiteLanguages(Site site) throws DatabaseException;

	public boolean updateSite(Site site) throws DatabaseException;

	public boolean deleteSite(long ID) throws DatabaseException;

	public boolean deleteSiteLanguage(long siteId, String language) throws DatabaseException, RealizationDeleteException;

	public Site[] listSites() throws DatabaseException;

	/**
	 * siteUsers is an array and offset a StringBuffer. Both are mutable, so an implementation
	 * can write results into them.
	 */
	public long createSite(long sourceSiteId, String name, String url, UserManager userManager, User user, User siteUsers[], StringBuffer offset) throws DatabaseException;

	public String[] listSiteNames() throws DatabaseException;
	
	public long[] listSiteIds() throws DatabaseException;
	
	public int countSites() throws DatabaseException;

	public int getSiteStatus(long ID) throws DatabaseException;

	public int getSiteVersion(long ID) throws DatabaseException;

	public int getSiteLanguageCount(long siteId) throws DatabaseException;
	
	/**
	 * Raw Map, so keys and values are unchecked; it takes no site id, unlike the per-site getters
	 * above.
	 */
	public Map getSiteSettings() throws DatabaseException;

}
