package net.fenlenex.cms.base;

/**
 * IdNamePair holds an ID together with a name.
 */
public class IdNamePair {

	private long entryId = 0;
	private String entryName = null;

    public IdNamePair() {
    }

    public IdNamePair(long id, String name) {
    	setIdAndName(id, name);
    }

	/**
	 * Accessors are package-private, so only classes in net.fenlenex.cms.base use them.
	 */
	void setId(long id) {
		entryId = id;
	}

	void setName(String name) {
		entryName = name;
	}

	void setIdAndName(long id, String name) {
		setId(id);
		setName(name);
	}

	/**
	 * Takes both id and name from pair; pair must not be null.
	 */
	void copyFrom(IdNamePair pair) {
		setIdAndName(pair.getEntryId(), pair.getEntryName());
	}

	long getEntryId() {
		return entryId;
	}

	String getEntryName() {
		return entryName;
	}

}
