package net.fenlenex.cms.modules.forum2.kernel.objects;

import java.util.ArrayList;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes forum. Methods of this class are working with the topic
 * of the forum or with the forum itself. The object of this class is obtained
 * by method calls "getFoum()" and "getForumsInterval()" class Category object.
 *
 */
public class Forum extends ForumObject {
    /**
     * The category id is set by Category.addForum just before the forum is stored.
     */
    private long categoryId = 0;
    private String name = "Forum";
    private String summary = "";
    private long topicCount = 0;
    private long messagesCount = 0;
    /**
     * Moderator ids are held as one comma-separated string, for example "3,7,12". getModeratorIds
     * turns it into a long array.
     */
    private String moderatorId = "";
    private long lastDateUpdate;

    public Forum(long moduleId, long siteId, ForumDataBase dataBase) {
        super(moduleId, siteId, dataBase);
    }

    /**
     * Adds a topic in the forum.
     *
     * @param topic object class "Topic"
     * @return id new topic
     */
    public long addTopic(Topic topic) {
        topic.setForumId(getId());
        return super.addForumObject(TOPIC, topic);
    }

    /**
     * Removes the topic.
     *
     * @param id identifier of topic
     */
    public void removeTopic(long id) {
        super.removeForumObject(TOPIC, getId(), id);
    }

    /**
     * Returns the topic in the forum with the selected key.
     *
     * @param id id key of topic
     * @return object class "Topic", the selected topic
     */
    public Topic getTopic(long id) {
        return (Topic) super.getForumObject(TOPIC, getId(), id);
    }

    /**
     * Returns the range of topics.
     *
     * @param begin specifies the first topic to return
     * @param end   specifies the last topic to return
     * @return array of topics in the selected range
     */
    public Topic[] getTopicsInterval(long begin, long end) {
        return (Topic[]) super.getForumObjectsInterval(TOPIC, getId(), begin,
                end, false);
    }

    /**
     * Sets the key of the category of the forum.
     *
     * @param categoryId id of category
     */
    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the key of the category of the forum.
     *
     * @return id of category
     */
    public long getCategoryId() {
        return categoryId;
    }

    /**
     * Set the name of forum.
     *
     * @param name the name of forum
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name of forum.
     *
     * @param elementsFilter if you want to sanitize the string
     * @return the name of forum
     */
    public String getName(boolean elementsFilter) {
        if (elementsFilter)
            return NameSanitizer.sanitize(this.name);

        return this.name;
    }

    /**
     * Sets count of topics in forum.
     *
     * @param topicCount count of topic in forum
     */
    public void setTopicCount(long topicCount) {
        this.topicCount = topicCount;
    }

    /**
     * Returns count of topic in forum.
     *
     * @return count of topic in forum
     */
    public long getTopicCount() {
        return topicCount;
    }

    /**
     * Sets count of messages in forum.
     *
     * @param messagesCount count of messages in forum
     */
    public void setMessagesCount(long messagesCount) {
        this.messagesCount = messagesCount;
    }

    /**
     * Returns count of messages in forum.
     *
     * @return count of messages in forum
     */
    public long getMessagesCount() {
        return messagesCount;
    }

    /**
     * Sets summary of forum.
     *
     * @param summary the summary of forum
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Returns summary forum.
     *
     * @param elementsFilter if you want to sanitize the string
     * @return summary forum
     */
    public String getSummary(boolean elementsFilter) {
        if (elementsFilter)
            return NameSanitizer.sanitize(this.summary);

        return this.summary;
    }

    /**
     * Moves the forum in another category.
     *
     * @param category to which will transferred the forum
     */
    public void moveToCategory(Category category) {
        if (category != null) {
            // A null category is ignored. Only the two objects are passed on, without this forum's
            // module or site id.
            super.moveForumObject(this, category);
        }
    }

    //Moderators

    public String getModeratorId() {
        return moderatorId;
    }

    /**
     * Sets ids of moderators.
     *
     * @param moderatorId ids of moderators
     */
    public void setModeratorId(String moderatorId) {
        this.moderatorId = moderatorId;
    }

    /**
     * Returns array of ids moderators in the forum.
     *
     * @return array of ids moderators in the forum
     */
    public long[] getModeratorIds() {
        return parseStringToMass(moderatorId);
    }

    /**
     * Transformes string into array id's
     *
     * @param moderatorId creating string
     * @return array moderators id's in long type
     */
    private long[] parseStringToMass(String moderatorId) {
        // Handle the degenerate case of a null String
        String ModeratorId;
        String strings[] = new String[0];
        long Ids[] = new long[0];
        Long objectId;
        if (moderatorId == null)
            return Ids;
        ModeratorId = moderatorId;
        ArrayList<Long> Ids_temp = new ArrayList<Long>();
        objectId = null;
        // entries that are not numbers are skipped
        while (ModeratorId.indexOf(",") != -1) {
            try {
                objectId = new Long(ModeratorId.substring(0, ModeratorId.indexOf(",")));
                Ids_temp.add(objectId);
            }
            catch (Exception e) {
            }
            // The text up to and including the first comma is cut off, so each pass removes
            // exactly one entry.
            ModeratorId = ModeratorId.substring(ModeratorId.indexOf(",") + 1, ModeratorId.length());
        }
        // This handles the part after the last comma. An empty remainder from a trailing comma is
        // skipped.
        if (!ModeratorId.equals("")) {
            try {
                objectId = new Long(ModeratorId);
                Ids_temp.add(objectId);
            }
            catch (Exception e) {
            }

        }
        Long[] Arrayed_Ids = Ids_temp.toArray(new Long[0]);
        Ids = new long[Arrayed_Ids.length];
        for (int i = 0; i < Arrayed_Ids.length; i++)
            Ids[i] = Arrayed_Ids[i].longValue();
        return Ids;
    }

    /**
     * Transformes array mass into string
     *
     * @param moderatorId creating array
     * @return string contains comma-separated id's
     */
    private String parseMassToString(long[] moderatorId) {
        // {3, 7} becomes "3,7" and an empty array becomes "". This is the format that
        // parseStringToMass reads back.
        String temp = "";
        for (int i = 0; i < moderatorId.length; i++) {
            if (i != (moderatorId.length) - 1) {
                temp += moderatorId[i] + ",";
            } else {
                temp += moderatorId[i];
            }
        }
        return temp;
    }

    /**
     * Adds the moderator to the forum.
     *
     * @param id key the new moderator
     */
    public void addModerator(long id) {
        // Duplicates are never added, which keeps each id in the list at most once.
        if (isExistModerator(id))
            return;

        // An empty list gets the id with no leading comma, so "" becomes "5" and "5" becomes
        // "5,7".
        if (this.getModeratorId().equals(""))
            this.setModeratorId(this.getModeratorId() + id);
        else
            this.setModeratorId(this.getModeratorId() + "," + id);
    }

    /**
     * Updates topic.
     *
     * @param topic object class "Topic"
     */
    public void updateTopic(Topic topic) {
        super.updateForumObject(TOPIC, topic);
    }

    /**
     * Removes the moderator from the forum.
     *
     * @param id key to be removed moderator
     */
    public void removeModerator(long id) {
        if (isExistModerator(id)) {
            long[] Ids_temp = this.getModeratorIds();
            // The new array is one shorter, which holds while the id appears exactly once in the
            // list. addModerator keeps ids unique.
            long[] Ids = new long[Ids_temp.length - 1];
            int count = 0;

            for (int i = 0; i < Ids_temp.length; i++) {
                if (id == Ids_temp[i])
                    continue;
                Ids[count] = Ids_temp[i];
                count++;
            }

            this.setModeratorId(this.parseMassToString(Ids));
        }
    }

    /**
     * Checks whether the user is a moderator of the forum.
     *
     * @return true if the user is a moderator of the forum
     */
    public boolean isExistModerator(long id) {
        // The string is parsed again on every call. A null list gives an empty array and so
        // returns false.
        long[] Ids = this.getModeratorIds();
        for (int i = 0; i < Ids.length; i++) {
            if (id == Ids[i])
                return true;
        }
        return false;
    }

    public long getLastDateUpdate() {
        return lastDateUpdate;
    }

    public void setLastDateUpdate(long lastDateUpdate) {
        this.lastDateUpdate = lastDateUpdate;
    }
}
