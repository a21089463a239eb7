package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.kernel.User;

/**
 * Lookup and maintenance of users. Every method except copyUsers declares DatabaseException.
 */
public interface UserManager {

    /**
     * Column names of the users table.
     */
    static class UserTable extends NameKeeper {

        /**
         * Column names as spelled in the users table, with mixed case and underscores. Queries
         * built from these constants depend on the exact spelling.
         */
        public static final String ID = "ID";
        public static final String PARENT_ID = "parentID";
        public static final String RIGHT_ENABLED = "rightEnabled";
        public static final String RIGHT_DISABLED = "rightDisabled";
        public static final String LOGIN = "login";
        public static final String PASSWORD = "password";
        public static final String SITE_ID = "siteID";
        public static final String ACTIVATION_DATE = "activation_date";
        public static final String BLOCK_DATE = "block_date";
        public static final String FIRSTNAME = "firstname";
        public static final String MIDDLENAME = "middlename";
        public static final String LASTNAME = "lastname";
        public static final String EMAIL = "email";
        public static final String SEX = "sex";
        public static final String POSITION = "position";
        public static final String DEPARTMENT = "department";
        public static final String ORGANIZATION = "organization";
        public static final String CHIEF = "chief";
        public static final String DEPUTY = "deputy";
        public static final String WORK_PHONE = "work_phone";
        public static final String MOBILE_PHONE = "mobile_phone";
        public static final String HOME_PHONE = "home_phone";
        public static final String PHOTO = "photo";
        public static final String NOTES = "notes";
        public static final String SKIN = "skin";
        public static final String LANGUAGE = "language";
        public static final String STATUS = "status";
        public static final String EDITOR = "editor";
        public static final String LAYER_POS = "layer_pos";
        public static final String ACTIV_MENU = "activ_menu";
        public static final String ACTIV_SUBMENU = "activ_submenu";

        /**
         * The prefix goes to NameKeeper. suffix() supplies the base table name that belongs with
         * it.
         */
        public UserTable(String prefix) {
            super(prefix);
        }

        /**
         * Base name of the users table, to which the constructor's prefix belongs.
         */
        public String suffix() {
            return "users";
        }
    }

    /**
     * Find and return user with given id.
     */
    public User getUser(long id) throws DatabaseException;

    /**
     * Find and return user for given login and password.
     */
    public User getUserByLogin(String login, String password) throws DatabaseException;

    /**
     * Find and return user for given login, password and site.
     */
    public User findUser(String login, String passw, long siteID) throws DatabaseException;

    /**
     * Find and return all users for given siteID.
     */
    public User[] getUsersBySite(long siteID) throws DatabaseException;

    /**
     * Return users according to the given parameters.
     */
    public User[] listSubordinateUsers(long parentId, String login, int status, int sortBy, boolean ascending) throws DatabaseException;

    /**
     * Search users by the given field and filter.
     */
    public User[] searchUsers(String login, String name, int status, int sortBy, boolean ascending) throws DatabaseException;

    /**
     * Unlike the other methods, this declares no DatabaseException, so a database failure cannot
     * reach callers as that checked exception.
     */
    public long copyUsers(long sourceSiteId, long targetSiteId, long idOffset);

    /**
     * Return the site administrators who belong to no site.
     */
    public User[] getUnassignedSiteAdministrators() throws DatabaseException;

    /**
     * Add a new user.
     */
    public User createUser(User user) throws DatabaseException, ValidationException;

    /**
     * Update the given user.
     */
    public void updateUser(User user) throws DatabaseException, ValidationException;

    /**
     * Delete the user with given id and return whether it was deleted.
     */
    public boolean deleteUser(long id) throws DatabaseException;

    /**
     * Return the system administrator with the lowest id.
     */
    public User getFirstSystemAdministrator() throws DatabaseException;

    /**
     * Return 'true' if given login is already in use.
     */
    public boolean isLoginTaken(String login, long siteId) throws DatabaseException;
}
