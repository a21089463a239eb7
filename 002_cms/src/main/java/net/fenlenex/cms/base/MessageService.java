package net.fenlenex.cms.base;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.for_.content.Content;

/**
 * MessageService provides management of Messages.
 */
public interface MessageService {
    // Sent Box
    /**
     * Returns messages which have been sent by the given author.
     * @param authorID Author identifier
     * @param siteID Current site identifier
     * @param order Code of the sort direction
     * @param sortBy Code of the sort column
     * @return An array of contents
     */
    Content[] listSent(long authorID, long siteID, int order, int sortBy) throws DatabaseException;

	/**
     * Gets a message from the inbox or the sent box by its identifier.
     * @param box "in" for the inbox, "out" for the sent box
     * @param siteID Current site identifier
     * @param messageID Identifier of the message
     * @return Requested content
     */
    Content getMessage(long siteID, long messageID, String box) throws DatabaseException;

    // Inbox
    /**
     * Returns messages which have been received by the user.
     * @param order Code of the sort direction
     * @param sortBy Code of the sort column
     * @param receiverID Receiver identifier
     * @param siteID Current site identifier
     * @return An array of contents
     */
    Content[] listInbox(long receiverID, long siteID, int order, int sortBy) throws DatabaseException;

    /**
     * Adds new message to the messages database.
     * @param authorID Logged user identifier
     * @param message Content to be stored
     * @param siteID Current site identifier
     * @param inboxOnly Whether the message goes to the inbox only, without a copy in the sent box
     * @return Saved content
     */
    Content saveMessage(long authorID, Content message, long siteID, boolean inboxOnly) throws DatabaseException;

    /**
     * Sets the read sign of a message in the inbox and the sent box from its published flag.
     * @param message Message to be updated
     * @param siteID Current site identifier
     * @return True
     */
    boolean setReadSign(Content message, long siteID) throws DatabaseException;

    /**
     * Tells whether the inbox of the recipient holds an unread message.
     * @param receiverID Receiver identifier
     * @param siteID Current site identifier
     */
    boolean hasUnreadMessages(long receiverID, long siteID) throws DatabaseException;

    /**
     * Deletes a message from the inbox or the sent box.
     * @param messageID Identifier of the message
     * @param siteID Current site ID
     * @param inbox True for the inbox, false for the sent box
     */
    boolean deleteMessage(long messageID, long siteID, boolean inbox) throws DatabaseException;

    //CONSTANTS
    /**
     * Sentbox.
     */
    public static class SentboxTable extends NameKeeper {
        /**
         * Column names of the sent box; InboxTable uses the same names.
         */
        public static final String ID = "ID";
        public static final String DATE = "date";
        public static final String AUTHOR_ID = "authorID";
        public static final String RECEIVER_ID = "receiverID";
        public static final String SUBJECT = "subject";
        public static final String STATUS = "status";
        public static final String MESSAGE = "message";
        /**
         * Read-from-inbox indicator that setReadSign changes.
         */
        public static final String READ_SIGN = "read_sign";

        /**
         * E.g. prefix "a_" gives table "a_sentbox".
         */
        public SentboxTable(String namePrefix) {
            super(namePrefix);
        }

        /**
         * Called from the NameKeeper constructor, so it must return a constant.
         */
        public String suffix() {
            return "sentbox";
        }

    }

    /**
     * Inbox.
     */
    public static class InboxTable extends NameKeeper {
        /**
         * Same columns as SentboxTable; only the table suffix differs.
         */
        public static final String ID = "ID";
        public static final String DATE = "date";
        public static final String AUTHOR_ID = "authorID";
        public static final String RECEIVER_ID = "receiverID";
        public static final String SUBJECT = "subject";
        public static final String STATUS = "status";
        public static final String MESSAGE = "message";
        public static final String READ_SIGN = "read_sign";

        /**
         * E.g. prefix "a_" gives table "a_inbox".
         */
        public InboxTable(String namePrefix) {
            super(namePrefix);
        }

        public String suffix() {
            return "inbox";
        }

    }

    /**
     * Creates the message tables under targetPrefix as copies of those under sourcePrefix, with ids
     * shifted by offset.
     */
    public long createMessageTable(String sourcePrefix, String targetPrefix, long offset);
}
