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
     * @param from Identifier of first entry to be returned
     * @param count Maximal length of returned array
     * @return An array of contents
     */
    Content[] listSent(long authorID, long siteID, int from, int count) throws DatabaseException;

	/**
     * Gets a message from the inbox or the sent box by its identifier.
     * @param subject "Subject" attribute of the required message
     * @param siteID Current site identifier
     * @param authorID Logged user identifier
     * @return Requested content
     */
    Content getMessage(long authorID, long siteID, String subject) throws DatabaseException;

    // Inbox
    /**
     * Returns messages which have been received by the user.
     * @param from Identifier of first entry to be returned
     * @param count Maximal length of returned array
     * @param authorID Author identifier
     * @param siteID Current site identifier
     * @return An array of contents
     */
    Content[] listInbox(long authorID, long siteID, int from, int count) throws DatabaseException;

    /**
     * Adds new message to the messages database.
     * @param authorID Logged user identifier
     * @param message Content to be stored
     * @param receiverID Receiver identifier
     * @param inbox Whether the message goes to the inbox
     * @return Saved content
     */
    Content saveMessage(long authorID, Content message, long receiverID, boolean inbox) throws DatabaseException;

    /**
     * Sets the read sign of a message in the inbox and the sent box from its published flag.
     * @param message Message to be updated
     * @param authorID Logged user identifier
     * @return True
     */
    boolean setReadSign(Content message, long authorID) throws DatabaseException;

    /**
     * Tells whether the inbox of the recipient holds an unread message.
     * @param message Identifier of message to be updated
     * @param siteID Current site identifier
     */
    boolean hasUnreadMessages(long siteID, long message) throws DatabaseException;

    /**
     * Deletes a message from the inbox or the sent box.
     * @param messageID Identifier of the message
     * @param siteID Current site ID
     * @param state State of indicator
     */
    boolean deleteMessage(long messageID, long siteID, boolean state) throws DatabaseException;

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
     * Creates the message tables of a site with the given database user and password.
     */
    public long createMessageTable(String user, String password, long siteId);
}
