package net.fenlenex.cms.view.beans;

import java.io.Serializable;

/**
 * A module of a site by id, name and type, as the module tree of the template editor shows it.
 * Group nodes of the tree carry id 0 and the type's description as name.
 */
public class ModuleType implements Serializable {
	private long id;
	private String name;
	private String type = "";

	public ModuleType(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The tree shows a node by this text.
	 */
	public String toString() {
		return name;
	}
}
