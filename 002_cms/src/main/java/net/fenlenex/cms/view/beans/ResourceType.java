package net.fenlenex.cms.view.beans;

import java.io.Serializable;

/**
 * A node of the resource tree that the editors load: a section (type "section") or a resource with
 * its content type and link.
 */
public class ResourceType implements Serializable {
	private long id;
	private String name = "";
	private String type = "";
	private String link = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * The tree shows a node by this text.
	 */
	public String toString() {
		return name;
	}
}
