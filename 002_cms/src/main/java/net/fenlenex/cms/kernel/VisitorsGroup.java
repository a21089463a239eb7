package net.fenlenex.cms.kernel;

import net.fenlenex.cms.logic.util.LongArrays;

/**
 *  Title: VisitorsGroup
 *  Description:
 *  Visitors group is collection of visitors that is united by some theme. Visitors group can be denied
 *  or permitted
 *
 */
public class VisitorsGroup extends BaseVisitor {

    /**
     * Identifiers of the visitors in the group
     */
    private long[] visitorsIds = new long[0];
    /**
     * User description of the group
     */
    private String notes = "";
    /**
     * Site that owns the group
     */
    private long siteId;

    /**
     * =============================================================================================================
     * Constructor with the group name
     * =============================================================================================================
     * @param name
     */
	public VisitorsGroup(String name) {
		super();
		// The group name is stored as the entity name. The member list starts empty and the site
		// id is 0.
		setName(name);
	}
    
    /**
     * =============================================================================================================
     * Description: Get group users ids
     * =============================================================================================================
     * @return the visitorsIds
     */
    public long[] getVisitorsIds() {
        // Returns the stored array itself, not a copy.
        return visitorsIds;
    }

    /**
     * =============================================================================================================
     * Description: Group notes
     * =============================================================================================================
     * @return notes
     */
    public String getNotes() {
        return notes;
    }

    /**
     * =============================================================================================================
     * Description: Set group users ids
     * =============================================================================================================
     * @param visitorsIds the visitorsIds to set
     */
    public void setVisitorsIds(long[] visitorsIds) {
        // The array is kept by reference. The member ids here are separate from each visitor's own
        // group list, which must be updated on its own.
        this.visitorsIds = visitorsIds;
    }

    /**
     * =============================================================================================================
     * Description: Group notes
     * =============================================================================================================
     * @param notes
     */
    public void setNotes(String notes) {
        // Notes start as an empty string, never null.
        this.notes = notes;
    }
    
    /**
     * =============================================================================================================
     * Description: Add user with id to collection
     * =============================================================================================================
     * @param visitorId
     */
    public boolean addVisitorId(long visitorId) {
        // The visitor is stored only when LongArrays.append returns a different, longer array. In
        // every other case the old array stays and false is returned.
        long[] visitorsIds_tmp = LongArrays.append(visitorId, visitorsIds);
        if(visitorsIds_tmp != visitorsIds && visitorsIds_tmp.length > visitorsIds.length) {
            setVisitorsIds(visitorsIds_tmp);
            return true;
        } else {
            return false;
        }
    }

    /**
     * =============================================================================================================
     * Description: Remove user with specified id from collection
     * =============================================================================================================
     * @param visitorId
     */
    public boolean removeVisitorId(long visitorId) {
        // The visitor is dropped only when a different, shorter array comes back. Otherwise the
        // list is unchanged and false is returned.
        long[] visitorsIds_tmp = LongArrays.remove(visitorId, visitorsIds);
        if(visitorsIds_tmp != visitorsIds && visitorsIds_tmp.length < visitorsIds.length) {
            setVisitorsIds(visitorsIds_tmp);
            return true;
        } else {
            return false;
        }
    }

    /**
     * =============================================================================================================
     * Site that own group
     * =============================================================================================================
     */
	public long getSiteId() {
		// Stays 0 until a site is assigned.
		return siteId;
	}

    /**
     * =============================================================================================================
     * Description: Set site that own Visitor group
     * =============================================================================================================
     * @param siteId
     */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
}
