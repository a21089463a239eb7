package net.fenlenex.cms.modules.forum2.kernel.base;

import java.sql.Connection;

import net.fenlenex.cms.modules.forum2.kernel.objects.ForumObject;
import net.fenlenex.cms.modules.forum2.kernel.objects.Message;

/**
 * The ForumDataBase class provides work with object of the forum.
 */
public interface ForumDataBase {
	/**
	 *  The key for accessing to the object of the class Category.
	 */
	public static final int CATEGORY = 0;

	/**
	 *  The key for accessing to the object of the class forum.
	 */
	public static final int FORUM = 1;
	
	/**
	 *  The key for accessing to the object of the class Topic.
	 */
	public static final int TOPIC = 2;
	
	/**
	 *  The key for accessing to the object of the class Message.
	 */
	public static final int MESSAGE = 3;
	
	/**
	 *  The key for accessing to the object of the class User.
	 */
	public static final int USER = 4;
	
	/**
	 * Creates a database for the forum module.
	 */
	public void initForumModule(long siteId);
	
	/**
	 * Drops a database for the forum module.
	 */
	public void destroyForumModule(long siteId);
	
	/**
	 * Returns an object of the forum.
	 * @param type the type of the forum
	 * @param categoryId the identifier of the category
	 * @param forumId the identifier of the forum
	 * @param objectId the identifier of the object
	 * @return an object of the forum
	 */
	public Object getForumObject(long siteId, int type, long categoryId, long forumId, long objectId);
	
	/**
	 * Returns an array of objects of the forum.
	 * @param type the type of the forum
	 * @param categoryId the identifier of the category
	 * @param forumId the identifier of the forum
	 * @param start start message
	 * @param end end message
	 * @param moreMessages more messages
	 * @return an array of objects of the forum
	 */
	public Object[] getForumObjectsInterval(long siteId, int type, long categoryId, long forumId, long start, long end, boolean moreMessages);
	
	/**
	 * Deletes a <code>ForumObject</code> object
	 * @param type of the object
	 * @param categoryId the identifier of the category
	 * @param forumId the identifier of the forum
	 * @param objectId the identifier of the object
	 */
	public void removeForumObject(long siteId, int type, long categoryId, long forumId, long objectId);
	
	/**
	 * Adds new a <code>ForumObject</code> object to the end of the list.
	 * @param type the type of the object
	 * @param object The <code>ForumObject</code> object for adding.
	 * @param siteId the identifier of the site
	 * @return the short identifier of a new object
	 */
	public long addForumObject(long siteId, int type, Object object, long moduleId);
	
	/**
	 * Updates the existing <code>ForumObject</code> object.
	 * @param type the type of the object
	 * @param object The <code>ForumObject</code> to update.
	 * @param siteId the identifier of the site
	 * @return a short identifier of a new object
	 */
	public long updateForumObject(long siteId, int type, Object object, long moduleId);
	
	/**
	 * Returns the quantity of the users on the forum.
	 * @return the quantity of the users on the forum
	 */
	public long getUserCount(long forumId, long siteId);
	
	/**
	 * Returns the quantity of the forum's categories.
	 * @return the quantity of the forum's categories
	 */
	public long getCategoryCount(long forumId, long siteId);
	
	/**
	 * Returns the quantity of answers on the selected message
	 * @return the quantity of answers on the selected message
	 */
	public long getCountAnswersForMessage(Message message);
	
	/**
	 * Returns a connection for the forum database.
	 * @return a connection for the forum database
	 */
	public Connection getConnection();
	
	/**
	 * Returns an array of users with the selected <code>role</code> (administrators, moderators or users).
	 * @param role identifier of the user's role
	 * @param siteId the identifier of the site
	 * @param maxCount max users
	 * @return an array of users with the selected <code>role</code> (administrators, moderators or users).
	 */
	public Object[] getUsersByRole(int role, long siteId, long maxCount);
	
	/**
	 * Returns a connection obtained from getConnection. Kernel.freeConnection and
	 * AbstractBlock.freeConnection delegate here, so every getConnection call should be paired
	 * with exactly one call to this method.
	 */
	public void freeConnection (Connection conn);
	
	/**
	 * Locks or unlocks IP-address.
	 * @param siteId the identifier of the site
	 * @param id identifier of the object
	 * @param type type of the object
	 * @param isLocked if true, the IP-address will be blocked, otherwise unlocked
	 */
	public void lockIp(long siteId, long id, String type, boolean isLocked);
	
	/**
	 * Deletes data of the forum application.
	 * @param siteId the identifier of the site
	 * @param moduleId the identifier of the module
	 */
	public void clearModule(long siteId, long moduleId);
	
	/**
	 * Swaps two objects of the forum.
	 * @param object objects to swap
	 * @param newObject objects to swap
	 */
	public void moveForumObject(ForumObject object, ForumObject newObject);
	
}
