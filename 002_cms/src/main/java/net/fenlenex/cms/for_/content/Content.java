package net.fenlenex.cms.for_.content;

import net.fenlenex.cms.author.AuthoredItem;

/**
 * Holds common data for content objects.
 */
public class Content extends AuthoredItem {
	
	/**
	 * Content status one state.
	 */
	public static final int STATE_ONE = 1;
	/**
	 * Content status two state.
	 */
	public static final int STATE_TWO = 2;
	/**
	 * Content status ten state.
	 */
	public static final int STATE_TEN = 10;
	/**
	 * Content status eleven state.
	 */
	public static final int STATE_ELEVEN = 11;
	/**
	 * Content status twelve state.
	 */
	public static final int STATE_TWELVE = 12;
	/**
	 * Content status thirteen state.
	 */
	public static final int STATE_THIRTEEN = 13;
	/**
	 * Content status fourteen state.
	 */
	public static final int STATE_FOURTEEN = 14;
	/**
	 * Content status fifteen state.
	 */
	public static final int STATE_FIFTEEN = 15;
	/**
	 * Content status sixteen state.
	 */
	public static final int STATE_SIXTEEN = 16;
	/**
	 * Content status seventeen state.
	 */
	public static final int STATE_SEVENTEEN = 17;

	/**
	 * Content flag two state.
	 */
	static final int FLAG_TWO = 2;
	/**
	 * Content flag three state.
	 */
	static final int FLAG_THREE = 3;
	/**
	 * Content flag four state.
	 */
	static final int FLAG_FOUR = 4;
	
	/**
	 * Content's kind.
	 */
	private int kind;
	/**
	 * True if content is published.
	 */
	private boolean published = false;
	/**
	 * Content modification timestamp.
	 */
	private long timestamp;
	
	/**
	 * Content constructor.
	 */
	public Content() {
		super();
	}
	
	/**
	 * Content constructor.
	 * @param authorId content author id
	 * @param authorName content author name
	 */
	public Content (long authorId, String authorName) {
		this(authorId, authorName, null);
		// The three-argument constructor sets the author name to its third argument, which is null
		// here, so the name is set again afterwards.
		setAuthorName(authorName);
	}
	
	/**
	 * Content constructor.
	 * @param authorId content author id
	 * @param authorName content author name
	 * @param ignore value passed to <code>AuthoredItem</code> and then set as the author name
	 */
	public Content (long authorId, String authorName, String ignore) {
		super(authorId, authorName, ignore);
		// This replaces the name handed to the superclass with the third argument, so after this
		// constructor the author name is that argument and not authorName.
		this.setAuthorName(ignore);
		this.setAuthorId2(authorId);
	}
	
	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}
	
	/**
	 * @param kind the kind to set
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * @return the published
	 */
	public boolean isPublished() {
		return published;
	}

	/**
	 * @param published the published to set
	 */
	public void setPublished(boolean published) {
		this.published = published;
	}
	
	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
