package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the forum. The object of this class is received when
 * creating an object of class "Module".
 */
public class ForumObject {
	/**
	 * These type codes tell the database which kind of object a call concerns. Each subclass
	 * passes the code for its children.
	 */
	protected final int CATEGORY = 0;
	protected final int FORUM = 1;
	protected final int TOPIC = 2;
	protected final int MESSAGE = 3;
	protected final int USER = 4;

	/**
	 * Every database call is made within this module and site id, so objects from other modules or
	 * sites are never reached through this object.
	 */
	private long moduleId = 0;
	private long siteId = 0;
	/**
	 * The id stays 0 until setId is called. Module sets it to its module id in its constructor.
	 */
	private long id = 0;
	private ForumDataBase dataBase = null;

	/**
	 * The id is not set here. Callers set it after loading, or from the value that addForumObject
	 * returns.
	 */
	public ForumObject(long moduleId, long siteId, ForumDataBase dataBase) {
		this.moduleId = moduleId;
		this.siteId = siteId;
		this.dataBase = dataBase;
	}

	/**
	 * Sets the forum key.
	 * 
	 * @param id
	 *            identifier of the forum
	 */
	public void setModuleId(long id) {
		this.moduleId = id;

	}

	/**
	 * Returns the forum key.
	 * 
	 * @return key the forum
	 */
	public long getModuleId() {
		return this.moduleId;
	}

	/**
	 * Sets the Obj key.
	 * 
	 * @param id
	 *            identifier of Obj
	 */
	public void setId(long id) {
		this.id = id;

	}

	public long getId() {
		return this.id;
	}

	public void setSiteId(long id) {
		this.siteId = id;
	}

	public long getSiteId() {
		return this.siteId;
	}

	/**
	 * Returns the object to the key.
	 * 
	 * @param typeId
	 *            object type
	 * @param parentId
	 *            ID parent folder
	 * @param id
	 *            ID searched object
	 * @return questioned object
	 */
	protected Object getForumObject(int typeId, long parentId, long id) {
		return this.dataBase.getForumObject(this.moduleId, typeId, parentId,
				id, siteId);
	}

	/**
	 * Returns the interval of objects.
	 * 
	 * @param typeId
	 *            object type
	 * @param objectId
	 *            ID parent folder
	 * @param begin
	 *            specifies the first object to return
	 * @param end
	 *            specifies the last object to return
	 * @param desk
	 *            sort order flag
	 * @return assortment of objects which are in the interval
	 */
	protected Object[] getForumObjectsInterval(int typeId, long objectId,
			long begin, long end, boolean desk) {
		// The desk flag is passed through unchanged. How it orders results, and whether begin and
		// end are inclusive, is up to the database.
		return this.dataBase.getForumObjectsInterval(this.moduleId, typeId,
				objectId, begin, end, siteId, desk);
	}

	/**
	 * Removes the object from the specified key.
	 * 
	 * @param typeObject
	 *            object type
	 * @param parentId
	 *            ID parent folder
	 * @param id
	 *            ID searched object
	 */
	protected void removeForumObject(int typeObject, long parentId, long id) {
		this.dataBase.removeForumObject(this.moduleId, typeObject, parentId, id,
				siteId);
	}

	/**
	 * Adds a object.
	 * 
	 * @param typeForumObject
	 *            object type
	 * @param object
	 *            adding object
	 * @return identifier of the added object
	 */
	protected long addForumObject(int typeForumObject, ForumObject object) {
		return this.dataBase.addForumObject(this.moduleId, typeForumObject,
				object, siteId);
	}

	/**
	 * Moves the object in another object.
	 * 
	 * @param sourceObject
	 *            transmitted object
	 * @param targetObject
	 *            anoter object
	 */
	protected void moveForumObject(ForumObject sourceObject,
			ForumObject targetObject) {
		// Unlike the other calls, no module or site id is passed, so the database works only from
		// the two objects.
		this.dataBase.moveForumObject(sourceObject, targetObject);
	}

	/**
	 * Updates the object.
	 * 
	 * @param typeForumObject
	 *            object type
	 * @param object
	 *            updated object
	 * @return identifier of the updated object
	 */
	protected long updateForumObject(int typeForumObject, ForumObject object) {
		return this.dataBase.updateForumObject(this.moduleId, typeForumObject,
				object, siteId);
	}

	/**
	 * Returns the number of users
	 * 
	 * @return number of users
	 */
	protected long getUserCount() {
		// The count covers the whole module and site, whichever object makes the call.
		return this.dataBase.getUserCount(getModuleId(), getSiteId());
	}

	protected long getCategoryCount() {
		return this.dataBase.getCategoryCount(getModuleId(), getSiteId());
	}

	/**
	 * Returns array of users
	 * 
	 * @param role
	 *            users role
	 * @return array of users
	 */
	protected Object[] getUserByRole(int role) {
		return this.dataBase.getUsersByRole(role, getModuleId(), getSiteId());
	}

	/**
	 * Returns count of answers for message
	 * 
	 * @param message
	 *            message
	 * @return count of answers
	 */
	protected long getCountAnswersForMessage(Message message) {
		// Only the message is passed, so the count depends on the message's own fields, such as
		// its id and topic id.
		return this.dataBase.getCountAnswersForMessage(message);
	}
	
	protected void lockIp(String ip, boolean ban) {
		this.dataBase.lockIp(this.getSiteId(), this.getModuleId(), ip, ban);
	}
}
