package net.fenlenex.cms.kernel;

import net.fenlenex.cms.logic.util.LongArrays;

/**
 * <p> Title: Visitor </p>
 * <p> Description:
 * Visitor is a person that can be authorised on the website but have not any rights in the
 * cms admin part. He can get access to restricted areas only if restriction permit his login.
 * Visitor can be member of any visitor groups in the system without restriction for groups.
 * </p> 
 *
 *
 */
public class Visitor extends BaseVisitor {

   /**
     * Identifiers of the groups the visitor belongs to
     */
    private long[] groupsIds = new long[0];
    /**
     * User's personal information
     */
    private String lastName = "";
    /**
     * Name fields start empty, never null.
     */
    private String firstName = "";
    private String middleName = "";
    /**
     * Visitors login info
     */
    private String password = "";
    private String email = "";

    /**
     * ===========================================================================================================
     * Site that own Visitor
     * ===========================================================================================================
     */
    private long siteId;
    
    /**
     * =============================================================================================================
     * Visitor activity description
     * =============================================================================================================
     */
    private boolean enabled = true;
    /**
     * Any value other than 1 reads as false in isMan.
     */
    private int sex = 1; // 1 = man.

    /**
     * The login is not set here; set it through setLogin before use.
     */
    public Visitor() {
        super();
    }

    /**
     * =============================================================================================================
     * Description: Get last name.
     * =============================================================================================================
     * @return
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * ==========================================================================================================
     * Description: Set last name
     * ==========================================================================================================
     * @param lastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * =============================================================================================================
     * Description: Get first name.
     * =============================================================================================================
     * @return
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * ==========================================================================================================
     * Description: Set first name.
     * ==========================================================================================================
     * @param firstName
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * =============================================================================================================
     * Description: Get middle name.
     * =============================================================================================================
     * @return
     */
    public String getMiddleName() {
        return middleName;
    }

    /**
     * ==========================================================================================================
     * Description: Set middle name.
     * ==========================================================================================================
     * @param middleName
     */
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    /**
     * =============================================================================================================
     * Description: Get visitor login.
     * =============================================================================================================
     * @return
     */
    public String getLogin() {
        // The login is stored as the entity name, so setName and setLogin change the same value.
        return getName();
    }

    /**
     * ==========================================================================================================
     * Description: Set user login
     * ==========================================================================================================
     * @param login
     */
    public void setLogin(String login) {
        setName(login);
    }

    /**
     * ==============================================================================================================
     * Description: Get visitor password
     * ==============================================================================================================
     * @return
     */
    public String getPassword() {
        return password;
    }

    /**
     * ==========================================================================================================
     * Description: Set user password
     * ==========================================================================================================
     * @param password
     */
    public void setPassword(String password) {
        // Stored exactly as given.
        this.password = password;
    }

    /**
     * ==============================================================================================================
     * Description: Get visitor email for mailing
     * ==============================================================================================================
     * @return
     */
    public String getEmail() {
        return email;
    }

    /**
     * ==========================================================================================================
     * Description: Set user E-mail
     * ==========================================================================================================
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * ==============================================================================================================
     * Description: Get user owner site id
     * ==============================================================================================================
     * @return
     */
	public long getSiteId() {
		// Stays 0 until a site is assigned.
		return siteId;
	}

    /**
     * ==========================================================================================================
     * Description: Set user owner site id
     * ==========================================================================================================
     * @param siteId
     */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

    /**
     * ==============================================================================================================
     * Description: Get user sex (1 = man)
     * ==============================================================================================================
     * @return
     */
    public int getSex() {
        return sex;
    }

    /**
     * ==========================================================================================================
     * Description: Set user sex (1 = man)
     * ==========================================================================================================
     * @param sex
     */
    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * ==============================================================================================================
     * Description: get true if user is active
     * ==============================================================================================================
     * @return
     */
    public boolean isEnabled() {
        // Visitors are enabled by default.
        return enabled;
    }

    /**
     * ==========================================================================================================
     * Description: set user active
     * ==========================================================================================================
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * ----------------------------------
     * Returns user sex
     * ----------------------------------
     * @return man - true, woman - false
     */
    public boolean isMan() {
        // Only exactly 1 counts as man; 0, 2 or any other value returns false.
        if (sex == 1)
            return true;
        return false;
    }

    /**
     * ----------------------------------
     * Return array with ids of groups where user are included
     * ----------------------------------
     * @return
     */
    public long[] getGroupsIds() {
        // Returns the stored array itself, so changes the caller makes are visible here.
        return groupsIds;
    }

    /**
     * ----------------------------------
     * Set the array which contains ids of groups in which the user are included
     * ----------------------------------
     * @param groups
     */
    public void setGroupsIds(long[] groups) {
        // The array is kept by reference. This list is separate from a group's visitor list, so a
        // membership change must be made on both sides to keep them in step.
        this.groupsIds = groups;
    }

    /**
     * ----------------------------------
     * Add current user to group with specified id
     * ----------------------------------
     * @param groupId
     */
    public boolean addGroupId(long groupId) {
        // This counts as added only if LongArrays.append returns a different, longer array.
        // Otherwise the old array stays and false is returned.
        long[] groupsIds_tmp = LongArrays.append(groupId, groupsIds);
        if(groupsIds_tmp != groupsIds && groupsIds_tmp.length > groupsIds.length) {
            setGroupsIds(groupsIds_tmp);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ----------------------------------
     * Remove current user from the group with specified id
     * ----------------------------------
     * @param groupId
     */
    public boolean removeGroupId(long groupId) {
        // This counts as removed only if a different, shorter array comes back. Otherwise nothing
        // changes and false is returned.
        long[] groupsIds_tmp = LongArrays.remove(groupId, groupsIds);
        if(groupsIds_tmp != groupsIds && groupsIds_tmp.length < groupsIds.length) {
            setGroupsIds(groupsIds_tmp);
            return true;
        } else {
            return false;
        }
    }
}
