/*
 * Builds a table name from a prefix and the subclass suffix, holding it softly and rebuilding it
 * from the same parts once cleared.
 */
package net.fenlenex.cms.base;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class NameKeeper {
	private String prefix;
	private Reference tableRef;

	public NameKeeper() {
		this("");
	}

	public NameKeeper(String prefix) {
		this.prefix = prefix;
		// suffix() runs inside this constructor, before subclass fields are set, so overrides must
		// not read them.
		this.tableRef = new SoftReference(new StringBuffer().append(prefix).append(suffix()).toString());
	}

	public abstract String suffix();

	public String getTableName() {
		String name = (String) tableRef.get();
		if (name == null) {
			name = new StringBuffer().append(prefix).append(suffix()).toString();
			tableRef = new SoftReference(name);
		}
		return name;
	}
}
