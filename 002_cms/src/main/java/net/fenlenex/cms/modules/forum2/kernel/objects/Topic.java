package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the topic of the forum. Methods of this class are
 * working with the messages of the topic. The object of this class is
 * received by calls to method "getTopic()" and "getTopicsInterval()" class
 * Forum object.
 */
public class Topic extends ForumObject {
	/**
	 * The forum id is set by Forum.addTopic before storing. moveToForum does not change it here.
	 */
	private long forumId = 0;
	private String name = "Topic";
	/**
	 * The count and the last message date are plain fields. Adding or removing a message here does
	 * not update them.
	 */
	private long messageCount = 0;
	private long lastMessageDate = 0;

	public Topic(long moduleId, long siteId, ForumDataBase dataBase) {
		super(moduleId, siteId, dataBase);
	}

	/**
	 * Adds a message in the topic.
	 * 
	 * @param message
	 *            object class "Message"
	 * @return id new message
	 */
	public long addMessage(Message message) {
		// The message is tied to this topic before storing, so the stored record has this topic as
		// its parent.
		message.setTopicId(getId());
		return super.addForumObject(MESSAGE, message);
	}

	/**
	 * Moves the topic in another forum.
	 * 
	 * @param targetForum
	 *            object class "Forum"
	 */
	public void moveToForum(Forum targetForum) {
		if (targetForum != null) {
			// A null target is ignored. Only the two objects are passed to the database.
			super.moveForumObject(this, targetForum);
		}
	}

	/**
	 * Updates the message.
	 * 
	 * @param message
	 *            object class "Message"
	 */
	public void updateMessage(Message message) {
		// The message's topic id is not reset here, so the message keeps whatever topic id it
		// already has.
		super.updateForumObject(MESSAGE, message);
	}

	/**
	 * Removes the message.
	 * 
	 * @param id
	 *            key of message
	 */
	public void removeMessage(long id) {
		super.removeForumObject(MESSAGE, getId(), id);
	}

	/**
	 * Returns a message to the specified key.
	 * 
	 * @param id
	 *            key of message
	 * @return object class "Message" of the selected key
	 */
	public Message getMessage(long id) {
		// This topic's id is the parent key, so a message from another topic is looked up under
		// the wrong parent.
		return (Message) super.getForumObject(MESSAGE, getId(), id);
	}

	/**
	 * Returns the range of messages from the topic.
	 * 
	 * @param begin
	 *            specifies the first message to return
	 * @param end
	 *            specifies the last message to return
	 * @param desk
	 *            sort order flag
	 * @return array of messages in the selected range
	 */
	public Message[] getMessagesInterval(long begin, long end, boolean desk) {
		// This is the only interval call that lets the caller choose the sort flag. The others
		// always pass false.
		return (Message[]) super.getForumObjectsInterval(MESSAGE, getId(),
				begin, end, desk);
	}

	/**
	 * Returns count of answers for message
	 * 
	 * @param message
	 * @return count of answers for message
	 */
	public long getCountAnswersForMessage(Message message) {
		return super.getCountAnswersForMessage(message);
	}

	/**
	 * Sets key of forum.
	 * 
	 * @param forumId
	 *            key of forum
	 */
	public void setForumId(long forumId) {
		this.forumId = forumId;
	}

	/**
	 * Returns key of forum.
	 * 
	 * @return key of forum
	 */
	public long getForumId() {
		return forumId;
	}

	/**
	 * Sets the name of topic
	 * 
	 * @param name
	 *            the name of topic
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of topic.
	 * 
	 * @return the name of topic
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets count of messages in this topic.
	 * 
	 * @param messageCount
	 *            count of messages in this topic
	 */
	public void setMessageCount(long messageCount) {
		this.messageCount = messageCount;
	}

	/**
	 * Returns count of messages in this topic.
	 * 
	 * @return count of messages in this topic
	 */
	public long getMessageCount() {
		return messageCount;
	}

	/**
	 * Returns last date message in the topic in millisec.
	 * 
	 * @return last date message in the topic in millisec
	 */
	public long getLastMessageDate() {
		return this.lastMessageDate;
	}

	/**
	 * Sets last date message in the topic in millisec.
	 * 
	 * @param lastMessageDate
	 *            last date message in the topic
	 */
	public void setLastMessageDate(long lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}
}
