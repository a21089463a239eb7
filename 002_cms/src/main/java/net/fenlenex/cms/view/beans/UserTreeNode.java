package net.fenlenex.cms.view.beans;

import java.io.Serializable;

/**
 * A node of the site tree that the editors load: a page, with the link to it, or a section or
 * site, with its id.
 */
public class UserTreeNode implements Serializable {
	private String name;
	private String link = "";
	private long id;
	private boolean page;

	public UserTreeNode(String name, String link, boolean page) {
		this.name = name;
		this.link = link;
		this.page = page;
	}

	public UserTreeNode(String name, long id, boolean page) {
		this.name = name;
		this.id = id;
		this.page = page;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}

	public long getId() {
		return id;
	}

	public boolean isPage() {
		return page;
	}

	/**
	 * The tree shows a node by this text.
	 */
	public String toString() {
		return name;
	}
}
