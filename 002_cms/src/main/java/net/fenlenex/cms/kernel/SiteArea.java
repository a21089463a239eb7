package net.fenlenex.cms.kernel;

import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.logic.util.LongArrays;

/**
 *  Title: SiteArea Description: Base site area which define site area with settings to handle it
 *
 */
public class SiteArea extends Data  {

    /**
     * Information about tree restriction
     */
    private boolean secure = false;
    /**
     * The lists start as empty arrays, not null, so callers can iterate without checks. Arrays are
     * stored and returned as given, not copied.
     */
    private long[] visitorsIds = new long[0];
    private long[] visitorGroupsIds = new long[0];

    /**
     * =============================================================================================================
     * Description: get information about area restriction for all visitors
     * =============================================================================================================
     * @return
     */
    public boolean isSecure() {
        // false means the area is open to all visitors.
        return secure;
    }

    /**
     * =============================================================================================================
     * Description: set access restriction for tree. You must consider visitors and visitor groups after setting true
     * =============================================================================================================
     * @param isSecure
     */
    public void setSecure(boolean isSecure) {
        this.secure = isSecure;
        // Evicts the cached entity for this id, so later reads see the new restriction.
        EntityCache.removeEntity(getId());
    }

    /**
     * ==================================================================================================================
     * Description:
     * get list of visitors ids which allowed access to restricted tree areas.
     * You must consider visitor groups with allowed access to tree restricted areas
     * ==================================================================================================================
     * @return the visitorsIds
     */
    public long[] getVisitorsIds() {
        return visitorsIds;
    }

    /**
     * ==================================================================================================================
     * Description: set visitors ids which allowed access to restricted tree areas
     * ==================================================================================================================
     * @param visitorsIds the visitorsIds to set
     */
    public void setVisitorsIds(long[] visitorsIds) {
        // The array is kept by reference, so changing the caller's array later bypasses this
        // eviction.
        this.visitorsIds = visitorsIds;
        EntityCache.removeEntity(getId());
    }

    /**
     * ==================================================================================================================
     * Description: get visitor groups ids which allowed access to restricted tree areas
     * ==================================================================================================================
     * @return the visitorGroupsIds
     */
    public long[] getVisitorGroupsIds() {
        return visitorGroupsIds;
    }

    /**
     * ==================================================================================================================
     * Description: set list of visitors groups ids which allow access to this tree restricted areas
     * ==================================================================================================================
     * @param visitorGroupsIds the visitorGroupsIds to set
     */
    public void setVisitorGroupsIds(long[] visitorGroupsIds) {
        this.visitorGroupsIds = visitorGroupsIds;
        // Evicts the cached entity so that lookups see the new group list.
        EntityCache.removeEntity(getId());
    }

    /**
     * ==================================================================================================================
     * Description: add visitor group id which allow access to this tree restricted areas
     * ==================================================================================================================
     * @param visitorGroupId
     */
    public boolean addVisitorGroupId(long visitorGroupId) {

        // This counts as added only when a different, longer array comes back. Otherwise nothing
        // is stored or evicted and false is returned.
        long[] visitorGroupsIds_tmp = LongArrays.append(visitorGroupId, visitorGroupsIds);
        if(visitorGroupsIds_tmp != visitorGroupsIds && visitorGroupsIds_tmp.length > visitorGroupsIds.length) {
            setVisitorGroupsIds(visitorGroupsIds_tmp);
            EntityCache.removeEntity(getId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * ==================================================================================================================
     * Description: remove visitor group id which allow access to this tree restricted areas
     * ==================================================================================================================
     * @param visitorGroupId
     */
    public boolean removeVisitorGroupId(long visitorGroupId) {

        // This counts as removed only when a different, shorter array comes back. Otherwise the
        // old list stays and false is returned.
        long[] visitorGroupsIds_tmp = LongArrays.remove(visitorGroupId, visitorGroupsIds);
        if(visitorGroupsIds_tmp != visitorGroupsIds && visitorGroupsIds_tmp.length < visitorGroupsIds.length) {
            setVisitorGroupsIds(visitorGroupsIds_tmp);
            EntityCache.removeEntity(getId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * ==================================================================================================================
     * Description: Add visitor id which allow access to this tree restricted areas
     * ==================================================================================================================
     * @param visitorId
     */
    public boolean addVisitorId(long visitorId) {

        // Same rule as for groups: only a different, longer array is stored, and only then does
        // the method return true.
        long[] visitorsIds_tmp = LongArrays.append(visitorId, visitorsIds);
        if(visitorsIds_tmp != visitorsIds && visitorsIds_tmp.length > visitorsIds.length) {
            setVisitorsIds(visitorsIds_tmp);
            EntityCache.removeEntity(getId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * ==================================================================================================================
     * Description: Remove visitor id which allow access to this tree restricted areas
     * ==================================================================================================================
     * @param visitorId
     */
    public boolean removeVisitorId(long visitorId) {

        // Only a different, shorter array is stored and reported as a removal.
        long[] visitorsIds_tmp = LongArrays.remove(visitorId, visitorsIds);
        if(visitorsIds_tmp != visitorsIds && visitorsIds_tmp.length < visitorsIds.length) {
            setVisitorsIds(visitorsIds_tmp);
            EntityCache.removeEntity(getId());
            return true;
        } else {
            return false;
        }
    }}
