package net.fenlenex.cms.base;

import java.util.Map;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;

public interface SiteService {

	public Site refreshSite(Site site) throws DatabaseException;

	/**
	 * Also declares SiteLanguageExistsException, so callers handle it alongside DatabaseException.
	 */
	public Site renameSite(Site site, String site_languages_str) throws DatabaseException, SiteLanguageExistsException;

	public Site getSite(long ID) throws DatabaseException;

	public Site getSiteByName(String name) throws DatabaseException;

	public Site saveSite(Site site) throws DatabaseException;

	public boolean deleteSite(Site site) throws DatabaseException;

	public boolean hasSite(long ID) throws DatabaseException;

	/**
	 * Also declares RealizationDeleteException besides DatabaseException.
	 */
	public boolean checkSiteAccess(long siteId, String userGroupId) throws DatabaseException, RealizationDeleteException;

	public Site[] listSites() throws DatabaseException;

	/**
	 * adminUser is an array and regMessage a StringBuffer. Both are mutable, so an implementation
	 * can write results into them.
	 */
	public long createSite(long userId, String name, String languages, UserManager uf, User user, User adminUser[], StringBuffer regMessage) throws DatabaseException;

	public String[] listSiteNames() throws DatabaseException;
	
	public long[] listSiteIds() throws DatabaseException;
	
	public int countSites() throws DatabaseException;

	public int getSiteStatus(long ID) throws DatabaseException;

	public int getSiteVersion(long ID) throws DatabaseException;

	public int getSiteLanguageCount(long siteId) throws DatabaseException;
	
	/**
	 * Raw Map, so key and value types are not fixed by the signature.
	 */
	public Map getSiteSettings() throws DatabaseException;

}
