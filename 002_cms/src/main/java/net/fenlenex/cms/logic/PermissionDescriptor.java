/*
 * Holds a permission bit mask with an owner id, an optional text and a locale. Equality and the
 * hash code depend on the mask alone. When no text is set, getDescription builds one by looking up
 * a bundle string for the first known bit found in the mask, using the locale given at
 * construction.
 */
package net.fenlenex.cms.logic;

import java.util.Locale;

import net.fenlenex.cms.resource.BundleCache;

public class PermissionDescriptor {

    /**
     * A bit mask; getDescription tests single bits and one two-bit group (0x300) within it.
     */
    long permissions;

    long ownerId;

    String description;

    /**
     * Each instance creates its own BundleCache, which only getDescription uses for its lookups.
     */
    private BundleCache bundleCache = new BundleCache();

    /**
     * Set only by the constructor, since there is no setter, and passed unchanged to every bundle
     * lookup.
     */
    private Locale locale;

    /**
     * Only the permission mask is compared; ownerId and description are ignored. Null or any other
     * type yields false.
     */
    public boolean equals(Object object){
        boolean result = false;

        if(!(object instanceof PermissionDescriptor)){
            return false;
        }
        PermissionDescriptor pd = (PermissionDescriptor)object;
        // Only the mask is compared, which keeps equals consistent with hashCode.
        if(pd.permissions == this.permissions){
            result = true;
        }

        return result;
    }

    public int hashCode(){
        // Folds the high 32 bits onto the low 32 bits, as Long.hashCode does. For example,
        // 0x100000001 gives 0x100000000 after the XOR, which casts to the int 0.
        return (int)(permissions ^ (permissions >>> 32));
    }

    /**
     * The description may be null or empty; getDescription then derives its text from the
     * permissions.
     */
    public PermissionDescriptor(long permissions, long ownerId, String description, Locale locale) {
        this.permissions = permissions;
        this.ownerId = ownerId;
        this.description = description;
        this.locale = locale;
    }

    public String getDescription() {
        // A non-empty description is returned unchanged, even if it does not match the mask.
        String result = description;
        // without an explicit description, describe the first matching permission
        if(result == null || result.length() == 0){
            result = "";
            // The branches are tested in this order and the first match wins. For example,
            // 0x100040 lacks 0x200000 but has 0x100000, so it yields the FILE_PERMISSION_EDIT
            // text, and its 0x40 bit is never described. A mask with none of these bits gives the
            // empty string.
            if((permissions & 0x200000L) == 0x200000L){
                result = bundleCache.getString(locale, "permissiondescription.FILE_PERMISSION_CHANGE_STATUS");
            } else if((permissions & 0x100000L) == 0x100000L){
                result = bundleCache.getString(locale, "permissiondescription.FILE_PERMISSION_EDIT");
            } else if((permissions & 0x400000L) == 0x400000L){
                result = bundleCache.getString(locale, "permissiondescription.FILE_PERMISSION_READ");
            } else if((permissions & 0x40L) == 0x40L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_SURF_EDIT");
            } else if((permissions & 0x300L) == 0x300L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_ACCEPT_ALL_ARTICLES");
            } else if((permissions & 0x10000L) == 0x10000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_CREATE_ADMIN");
            } else if((permissions & 2L) == 2L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_CREATE_SITEADMIN");
            } else if((permissions & 0x8000L) == 0x8000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_CREATE_SYSADMIN");
            } else if((permissions & 0x20000L) == 0x20000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_CREATE_USER");
            } else if((permissions & 0x4000L) == 0x4000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_EDIT_PASSWORD");
            } else if((permissions & 0x2000L) == 0x2000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_EDIT_PROFILE");
            } else if((permissions & 0x800L) == 0x800L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_EDIT_RESOURCES");
            } else if((permissions & 0x10L) == 0x10L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_EXPORT");
            } else if((permissions & 0x40000L) == 0x40000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_MAKE_ROLLBACK");
            } else if((permissions & 0x100L) == 0x100L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_PUBLICATION_WITHOUT_APPROVAL");
            } else if((permissions & 4L) == 4L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_SECTION_WORK");
            } else if((permissions & 0x20L) == 0x20L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_SITE_TREE");
            } else if((permissions & 1L) == 1L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_SYSTEM_PARAMETERS");
            } else if((permissions & 8L) == 8L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_TEMPLATE_WORK");
            } else if((permissions & 0x40L) == 0x40L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_VIEW_ARTICLES");
            } else if((permissions & 0x80L) == 0x80L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_SITE_PARAMETERS");
            } else if((permissions & 0x80000L) == 0x80000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_WORK_WITH_GROUPS");
            } else if((permissions & 0x800000L) == 0x800000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_EDIT_SITES");
            } else if((permissions & 0x1000000L) == 0x1000000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_WORK_WITH_MESSAGES");
            } else if((permissions & 0x2000000L) == 0x2000000L){
                result = bundleCache.getString(locale, "permissiondescription.USER_PERMISSION_VIEW_STATISTICS");
            }
        }
        return result;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getPermissions() {
        return permissions;
    }

    /**
     * Setting null or an empty string makes getDescription derive its text from the mask again.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * This changes both equals and hashCode. An instance changed while held in a hash-based
     * collection stays under its old hash.
     */
    public void setPermissions(long permissions) {
        this.permissions = permissions;
    }

}
