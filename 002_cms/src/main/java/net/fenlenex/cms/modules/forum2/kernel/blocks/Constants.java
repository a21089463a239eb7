package net.fenlenex.cms.modules.forum2.kernel.blocks;

/**
 * The Constants class is the base class for all the constants of the framework.
 */
public interface Constants {
	/** Constant for a list of categories. */
	public static final String FORUMS_TAG = "<forums/>";
	
	/** Constant for the category name. */
	public static final String CATEGORY_TAG = "<category_name/>";
	
	/** Constant for the forum name. */
	public static final String FORUM_TAG = "<forum_name/>";
	
	/** Constant for the status of categories and forums. */
	public static final String STATUS_TAG = "<status/>";
	
	/** Constant for "add category" link. */
	public static final String ADD_CATEGORY_TAG = "<add_category_action/>";
	
	/** Constant for "add forum" link. */
	public static final String ADD_FORUM_TAG = "<add_forum_action/>";
	
	/** Constant for summary of forums. */
	public static final String FORUM_SUMMARY_TAG = "<forum_summary/>";
	
	/** Constant for quantity of messages. */
	public static final String MESSAGES_COUNT_TAG = "<messages_count/>";
	
	/** Constant for quantity of topics. */
	public static final String TOPICS_COUNT_TAG = "<topics_count/>";

	/** Constant for quantity of pages. */
	public static final String PAGE_COUNT_TAG = "<pages_count/>";
	
	/** Constant for name of topic. */
	public static final String TOPIC_TAG = "<topic_name/>";
	
	/** Constant for the name of users. */
	public static final String USER_NAME_TAG = "<user_name/>";
	
	/** Constant for the name of a latest user. */
	public static final String LAST_USER_NAME_TAG = "<last_user_name/>";
	
	/** Constant for replies. */
	public static final String REPLIES_TAG = "<replies/>";
	
	/** Constant for the date of a latest message. */
	public static final String LAST_DATE_TAG = "<last_date/>";
	
	/** Constant of link for pages. */
	public static final String LINKS_TAG = "<links/>";

	/** Constant of link for first page. */
	public static final String FIRST_LINK_TAG = "<first_link/>";

	/** Constant of link for last page. */
	public static final String LAST_LINK_TAG = "<last_link/>";

	/** Constant of link for previous page. */
	public static final String BACK_LINK_TAG = "<back_link/>";

	/** Constant of link for next page. */
	public static final String NEXT_LINK_TAG = "<next_link/>";

	
	/** Constant for the link "create new topic". */
	public static final String ADD_TOPIC_TAG = "<add_topic_action/>";
	
	/** Constant for the style of the title of the "create new topic" block. */
	public static final String ADD_MESSAGE_HEADER_STYLE_TAG = "<add_message_header/>";
	
	/** Constant for the header of the "create new topic" block. */
	public static final String ADD_MESSAGE_TOPIC_TAG = "<add_message_topic/>";
	
	/** Constant for the style of elements of the "create new topic" block. */
	public static final String ADD_MESSAGE_TITLE_TAG = "<add_message_title/>";
	
	/** Constant for the text of the "create new topic" block. */
	public static final String ADD_MESSAGE_TOPIC_TEXT_TAG = "<add_message_topic_text/>";
	
	/** Constant for the name of topic. */
	public static final String ADD_MESSAGE_TOPIC_NAME_TAG = "<add_message_topic_name/>";
	
	/** Constant for the "back" link of the "create new topic" block. */
	public static final String BACK_ACTION_TAG = "<back_action/>";
	
	/** Constant for the "submit" link of the "create new topic" block. */
	public static final String SUBMIT_ACTION_TAG = "<submit_action/>";
	
	/** Constant for the style of the "delete" link of the "create new topic" block. */
	public static final String DELETE_LINK_STYLE_TAG = "<delete_link/>";
	
	/** Constant for the style of the "move" link of the "create new topic" block. */
	public static final String MOVE_LINK_STYLE_TAG = "<move_link/>";
	
	/** Constant for the text of the "create new topic" block. */
	public static final String ADD_MESSAGE_TEXT_NAME_TAG = "<add_message_text_name/>";
	
	/** Constant for the date of a message publication. */
	public static final String PUBLISH_DATE_TAG = "<publish_date/>";
	
	/** Constant for text "reply to:". */
	public static final String REPLY_TO_TAG = "<reply_to/>";
	
	/** Constant for quantity of replies. */
	public static final String COUNT_REPLIES_TAG = "<count_replies/>";
	
	/** Constant for the link "reply". */
	public static final String REPLY_MESSAGE_TAG = "<reply_action/>";
	
	/** Constant for the message text. */
	public static final String MESSAGE_TEXT_TAG = "<message_text/>";
	
	/** Constant for the style of the "reply" link. */
	public static final String REPLY_LINK_STYLE_TAG = "<reply_link/>";
	
	/** Constant for the style of the "edit" link. */
	public static final String EDIT_LINK_STYLE_TAG = "<edit_link/>";
	
	/** Constant for link "delete message". */
	public static final String DELETE_MESSAGE_TAG = "<delete_action/>";
	
	/** Constant for link "move topic". */
	public static final String MOVE_TOPIC_TAG = "<move_action/>";
	
	/** Constant for link "edit message". */
	public static final String EDIT_MESSAGE_TAG = "<edit_action>";
}
