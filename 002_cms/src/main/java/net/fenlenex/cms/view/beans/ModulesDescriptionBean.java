/*
 * Holds the description of one installed module as plain properties. The no-argument constructor
 * sets nothing, so values come from the setters and are read back by the getters.
 */
package net.fenlenex.cms.view.beans;

/**
 * Структура описания модуля.
 */
public class ModulesDescriptionBean {
	private String className;
	private String name;
	private String fileSet[];
	private String version;
	private long dateInstall;
	private int messages[];

	public ModulesDescriptionBean() {
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getFileSet() {
		return fileSet;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getFileSet; setMessages does the same.
	 */
	public void setFileSet(String fileSet[]) {
		this.fileSet = fileSet;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getDateInstall() {
		return dateInstall;
	}

	public void setDateInstall(long dateInstall) {
		this.dateInstall = dateInstall;
	}

	public int[] getMessages() {
		return messages;
	}

	public void setMessages(int messages[]) {
		this.messages = messages;
	}
}
