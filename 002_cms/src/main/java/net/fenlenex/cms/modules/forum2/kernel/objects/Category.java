package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the category in forum. Methods of this class are
 * performed with forums, which is in the category. The object of this class is
 * received by calls to method "getCategory()" and "getCategorysInterval()" of
 * the object class Module.
 */
public class Category extends ForumObject {
	/**
	 * Defaults stay until setName and setForumCount are called; nothing here keeps forumCount in
	 * step with the forums actually stored.
	 */
	private String name = "Category";
	private long forumCount = 0;

	public Category(long moduleId, long siteId, ForumDataBase dataBase) {
		super(moduleId, siteId, dataBase);
	}

	/**
	 * Sets the name of category.
	 * 
	 * @param name
	 *            name of category
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of category.
	 * 
	 * @return name of category
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets count of forums in category.
	 * 
	 * @param forumCount
	 *            count of forums in category
	 */
	public void setForumCount(long forumCount) {
		this.forumCount = forumCount;
	}

	/**
	 * Returns count of the forums into category.
	 * 
	 * @return count of the forums into category
	 */
	public long getForumCount() {
		return forumCount;
	}

	/**
	 * Updates forum.
	 * 
	 * @param forum
	 *            object class "Forum"
	 */
	public void updateForum(Forum forum) {
		super.updateForumObject(FORUM, forum);
	}

	/**
	 * Adds a forum in the category.
	 * 
	 * @param forum
	 *            object class "Forum"
	 * @return id of new forum
	 */
	public long addForum(Forum forum) {
		// The forum is tied to this category before it is stored, so the new record gets this
		// category's id as its parent.
		forum.setCategoryId(getId());
		return super.addForumObject(FORUM, forum);
	}

	/**
	 * Removes the forum.
	 * 
	 * @param id
	 *            identifier of forum
	 */
	public void removeForum(long id) {
		super.removeForumObject(FORUM, getId(), id);
	}

	/**
	 * Returns the forum with the key.
	 * 
	 * @param id
	 *            id of forum
	 * @return forum with the key
	 */
	public Forum getFoum(long id) {
		// This category's id is the parent key, so a forum that belongs to another category is
		// looked up under the wrong parent.
		return (Forum) super.getForumObject(FORUM, getId(), id);
	}

	/**
	 * Returns the range of forum in the category.
	 * 
	 * @param begin
	 *            specifies the first forum to return
	 * @param end
	 *            specifies the last forum to return
	 * @return array of forums in the selected range
	 */
	public Forum[] getForumsInterval(long begin, long end) {
		// The sort flag is always false here, unlike Topic.getMessagesInterval, which lets the
		// caller choose it.
		return (Forum[]) super.getForumObjectsInterval(FORUM, getId(), begin,
				end, false);
	}

	/**
	 * Does nothing.
	 * 
	 * @param sourceId
	 *            key the selected forum
	 * @param targetId
	 *            key another forum
	 */
	public void moveForum(long sourceId, long targetId) {

	}

}
