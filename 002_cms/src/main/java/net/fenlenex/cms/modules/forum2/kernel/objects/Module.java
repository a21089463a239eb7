package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the forum. It represents an object that specifies the
 * forum. At the same time it can exist any number of instances of
 * class Module, but if their keys coincide, and if these copies operate in one
 * thread, then changes to one object, are fairly well reflected in the
 * remaining ones.
 *
 */
public class Module extends ForumObject {
    /**
     * Constructs forum. Current class is initialized object of class ForumDataBase.
     *
     * @param id        key of forum
     * @param dataBase interface to the object database
     */
    public Module(long id, long siteId, ForumDataBase dataBase) {
        // The same key is used as both the module id and, below, this object's own id.
        super(id, siteId, dataBase);
        // With getId() equal to the module id, categories and users are stored and looked up with
        // the module's key as their parent.
        setId(getModuleId());
    }

    /**
     * Adds a category in the forum.
     *
     * @param category object class "Category"
     * @return id of the category
     */
    public long addCategory(Category category) {
        // Unlike Category.addForum, no parent id is set on the category before it is stored.
        return super.addForumObject(CATEGORY, category);
    }

    /**
     * Removes the specified category.
     *
     * @param id key the category
     */
    public void removeCategory(long id) {
        super.removeForumObject(CATEGORY, getId(), id);
    }

    /**
     * Returns the specified category.
     *
     * @param id key of category
     * @return object class "Category", the selected group
     */
    public Category getCategory(long id) {
        return (Category) super.getForumObject(CATEGORY, getId(), id);
    }

    /**
     * Returns a set of categories.
     *
     * @param begin specifies the first category to return.
     * @param end   specifies the last category to return.
     * @return array of categorys in the selected range
     */
    public Category[] getCategorysInterval(long begin, long end) {
        // The cast works only if the database returns an array whose runtime type is Category[]. A
        // plain Object[] throws ClassCastException.
        return (Category[]) super.getForumObjectsInterval(CATEGORY, getId(),
                begin, end, false);
    }

    /**
     * Adds a user in the forum.
     *
     * @param user  object class "User"
     * @return id new user
     */
    public long addUser(User user) {
        return super.addForumObject(USER, user);
    }

    /**
     * Updates the user.
     *
     * @param user object class "User"
     * @return id of the user
     */
    public long updateUser(User user) {
        // The User class has no save method, so changes to a user, such as unblocking in
        // isBlocked, are kept only through this call.
        return super.updateForumObject(USER, user);
    }

    /**
     * Updates the category.
     *
     * @param category object class "Category"
     * @return id of the category
     */
    public long updateCategory(Category category) {
        return super.updateForumObject(CATEGORY, category);
    }

    /**
     * Removes the selected user from the forum.
     *
     * @param id key of user
     */
    public void removeUser(long id) {
        super.removeForumObject(USER, getId(), id);
    }

    /**
     * Returns the key user.
     *
     * @param id key searched the user
     * @return user object class "User"
     */
    public User getUser(long id) {
        return (User) super.getForumObject(USER, getId(), id);
    }

    /**
     * Returns an array of users on the desired range.
     *
     * @param begin first
     * @param end   last
     * @return array of users in the range
     */
    public User[] getUsersInterval(long begin, long end) {
        return (User[]) super.getForumObjectsInterval(USER, getId(), begin,
                end, false);
    }

    /**
     * Returns the count of categories
     *
     * @return category count
     */
    public long getCategoryCount() {
        return super.getCategoryCount();
    }

    /**
     * Returns the count of user
     *
     * @return user count
     */
    public long getUserCount() {
        return super.getUserCount();
    }

    /**
     * Returns the array of user
     *
     * @param role role of the searched users
     * @return array of users with selected type
     */
    public User[] getUsersByType(int role) {
        // Role values are the constants in User (ADMINISTRATOR 1, MODERATOR 2, USER 3). The array
        // cast needs a runtime type of User[].
        return (User[]) super.getUserByRole(role);
    }

    /**
     * Locks the user by ip.
     *
     * @param ip   key of block ip
     * @param lock lock flag
     */
    public void lockIp(String ip, boolean lock) {
        // The ban flag is passed on with this module's site and module id.
        super.lockIp(ip, lock);
    }


}
