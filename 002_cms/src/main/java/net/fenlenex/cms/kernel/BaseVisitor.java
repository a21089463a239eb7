/*
 * Keeps a visitor's site area ids and evicts those areas from the entity cache whenever the list
 * changes.
 */
package net.fenlenex.cms.kernel;

public abstract class BaseVisitor extends SystemUser {
	private long[] siteAreasIds = new long[0];

	public long[] getSiteAreasIds() {
		return siteAreasIds;
	}

	public void setSiteAreasIds(long[] ids) {
		this.siteAreasIds = ids;
		
		for(int i=0; i < ids.length; i++) {
			net.fenlenex.cms.cache.EntityCache.removeEntity(ids[i]);
		}
	}
	
	public boolean addSiteAreaId(long siteAreasId) {
		long[] tmp = net.fenlenex.cms.logic.util.LongArrays.append(siteAreasId, this.siteAreasIds);
		// A result that is the same array or is no longer means nothing was appended, so the list
		// and the cache stay untouched.
		if(tmp == this.siteAreasIds || tmp.length <= this.siteAreasIds.length)
			return false;
		setSiteAreasIds(tmp);
		net.fenlenex.cms.cache.EntityCache.removeEntity(siteAreasId);
		return true;
	}
	
	public boolean removeSiteAreaId(long siteAreasId) {
		long[] tmp = net.fenlenex.cms.logic.util.LongArrays.remove(siteAreasId, this.siteAreasIds);
		if(tmp == this.siteAreasIds || tmp.length >= this.siteAreasIds.length)
			return false;
		setSiteAreasIds(tmp);
		// The removed id is no longer in the new array, so setSiteAreasIds cannot evict it; this
		// call does.
		net.fenlenex.cms.cache.EntityCache.removeEntity(siteAreasId);
		return true;
	}
}
