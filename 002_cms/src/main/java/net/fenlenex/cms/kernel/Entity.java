package net.fenlenex.cms.kernel;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base class of the entities.
 */
public abstract class Entity implements Comparable, Serializable {
	/**
	 * Changing this value makes previously serialized entities unreadable.
	 */
	public static final long serialVersionUID = -5075805982954994336L;

	/**
	 * Unique identifier of the object
	 */
	private long id = 0;

	/**
	 * Identifier of the parent object
	 */
	private long parentId = 0;
    
    /**
     * The name of the object.
     */
    private String name = "";
	
	/**
	 * Last time of entity's access.
	 */
	private long lastAccessTime;

	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	/**
	 * An entity cannot be its own parent. While the id is still 0, setting parent 0 returns false,
	 * though parentId already is 0.
	 */
	public boolean setParentId(long parentId) {
	    if(parentId != this.id) {
	        this.parentId = parentId;
	        return true;
	    }
	    else
	        return false;
	}

    public boolean isData() {
    	return false;
    }

	public boolean isElement() {
		return false;
	}

	/**
	 * Overridden by Data, and so by Section, the only entity for which it is true.
	 */
	public boolean isSection() {
		return false;
	}

	/**
	 * A Long argument is compared with the id. Any other non-null object is cast to Entity, so
	 * unrelated types throw ClassCastException.
	 */
	public boolean equals(Object obj){
		// if compare identifiers
		if(obj instanceof Long)
			return this.id == ((Long)obj).longValue();
		// if compare entities
		if(obj == null)
			return false;
	    return this.id == ((Entity)obj).getId();
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(long lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public int compareTo(Object element) {
		// Newer access sorts first. Equal times are ordered by id, and 0 means the same id. Example:
		// this at 100, other at 200 gives 1, so this sorts after the other.
		long otherTime = ((Entity)element).getLastAccessTime();
		if(otherTime != this.lastAccessTime)
			return otherTime > this.lastAccessTime ? 1 : -1;
		long otherId = ((Entity)element).getId();
		return this.id < otherId ? -1 : (this.id > otherId ? 1 : 0);
	}

	/**
	* Like toString method in Object class but it generate useful for debugging
	* information only about not static fields of class and it's parents.
	*
	* @return string The list of fields of this object.
	*/
	public String toString() {
		String result = new StringBuffer().append(this.getClass().toString()).append("\nFields:\n").toString();
		Class mainClass = this.getClass();
		boolean foundFields = false;
		// Walks the hierarchy up to Object, listing the non-static fields of every class.
		// Inaccessible fields are skipped.
		while(!mainClass.equals((new Object()).getClass())) {
			Field[] fields = mainClass.getDeclaredFields();
			for(int i=0; i < fields.length; i++)
				try {
					if (!Modifier.isStatic(fields[i].getModifiers())) {
						fields[i].setAccessible(true);
						result = new StringBuffer().append(result).append(fields[i].toString()).append("=<").append(fields[i].get(this)).append(">\n").toString();
						foundFields = true;
					}
				} catch(IllegalAccessException e) { continue; }
			mainClass = mainClass.getSuperclass();
		}
		if(!foundFields)
			result = new StringBuffer().append(result).append("<--none-->  ").toString();
		return result;
	}

	/**
	 * Shallow copy through reflection. Arrays and tables are shared with the original. A class
	 * without an accessible no-argument constructor makes this throw Error.
	 */
	public Object clone() {
		Class currentClass = this.getClass();
		Object ret = null;
		try {
			ret = currentClass.newInstance();
		} catch(Exception e) {
			Error error = new Error(new StringBuffer().append("Cannot create instance of").append(currentClass).toString());
			throw error;
		}
		while(!currentClass.equals((new Object()).getClass())) {
			Field[] fields = currentClass.getDeclaredFields();
			for(int i=0; i < fields.length; i++)
				try {
					if (!Modifier.isStatic(fields[i].getModifiers())) {
						fields[i].setAccessible(true);
						Object obj = fields[i].get(this);
						fields[i].set(ret, obj);
					}
				}catch(IllegalAccessException e) { continue; }
			currentClass = currentClass.getSuperclass();
		}
		return ret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
