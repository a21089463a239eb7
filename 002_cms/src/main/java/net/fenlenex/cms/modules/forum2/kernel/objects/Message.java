package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the message in the topic. The object of this class is
 * constructed by calling "getMessagesInterval()" and "getMessage()" objects of
 * class Topic. Method for saving messages are not present, and saving changes
 * to the message is performed by a call to the method Topic.updateMessage.
 */
public class Message extends ForumObject {
    /**
     * Topic.addMessage sets this to the topic's id just before storing the message.
     */
    private long topicId = 0;
    private String header = "subject";
    private long authorId = 0;
    private String content = "text of message";
    /**
     * The date is in milliseconds and stays 0 until setDate is called.
     */
    private long date = 0;
    /**
     * The id of the message being answered. It is 0 unless setReId is called.
     */
    private long reId = 0;
    /**
     * Both fields have no initializer, so they start at 0 and 0.0f until set.
     */
    private int deep;
    private float position;

    /**
     * The new message keeps id 0. Topic.addMessage returns the id it is stored under.
     */
    public Message(long moduleId, long siteId, ForumDataBase dataBase) {
        super(moduleId, siteId, dataBase);
    }

    /**
     * Sets key of topic.
     *
     * @param topicId key of topic
     */
    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    /**
     * Returns key of topic.
     *
     * @return key of topic
     */
    public long getTopicId() {
        return topicId;
    }

    /**
     * Sets the subject of message.
     *
     * @param header the subject of message
     */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Returns the subject of message.
     *
     * @return subject of message
     */
    public String getHeader() {
        return header;
    }

    /**
     * Sets author of message.
     *
     * @param author author of message
     */
    public void setAuthor(long author) {
        this.authorId = author;
    }

    /**
     * Returns author of message.
     *
     * @return author of message
     */
    public long getAuthor() {
        return authorId;
    }

    /**
     * Sets the text of message.
     *
     * @param text the text of message
     */
    public void setContent(String text) {
        this.content = text;
    }

    /**
     * Returns the text of message.
     *
     * @return text of message
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets creation date of message in mlsec.
     *
     * @param date creation date of message in mlsec
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns creation date of message in mlsec.
     *
     * @return creation date of message in mlsec
     */
    public long getDate() {
        return date;
    }

    /**
     * Sets the id of answered message.
     * For example, if you want to the answer to the message 85559400,
     * you must set the setReId(85559400);
     *
     * @param reId id of message
     */
    public void setReId(long reId) {
        this.reId = reId;
    }

    /**
     * Sets the number of added RE: from this message
     *
     * @param deep
     */
    public void setDeep(int deep) {
        this.deep = deep;
    }

    /**
     * Sets the reverse postion for sort
     *
     * @param position
     */
    public void setPosition(float position) {
        this.position = position;
    }

    /**
     * Returns id of message to which this message is answer.
     *
     * @return id of message
     */
    public long getReId() {
        return reId;
    }

    /**
     * Returns the number of added RE: from this message
     *
     * @return int number
     */
    public int getDeep() {
        return deep;
    }

    /**
     * Returns the position used for sorting
     *
     * @return float number
     */
    public float getPosition() {
        return position;
    }

}
